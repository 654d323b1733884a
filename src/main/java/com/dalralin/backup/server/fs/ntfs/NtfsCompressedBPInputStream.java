/*
 * Presents an NTFS compressed non-resident attribute as a byte stream by loading one compression
 * unit at a time into a buffer and serving reads from it. decompressBuffer positions the parent
 * block stream at a unit, then either decompresses it or copies it raw, as checkCompressedRun
 * decides. read and seek keep their own filePointer, separate from the parent's position. read
 * loads a unit only at a unit boundary, so seek preloads the unit when it lands mid-unit.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.FSBlockReader;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;

public class NtfsCompressedBPInputStream extends RandomAccessBPInputStream {

  private int comprUnit;
  private long fileSize;
  private byte[] deCompressedData;
  private byte[] compressedData;
  private long filePointer;
  private FsUtils fsUtils;
  
  public NtfsCompressedBPInputStream(FsUtils fsUtils,
                                     FSBlockReader reader,
      List<BlockPointer> blocks,
      NtfsSuperBlock superBlock, NtfsNonResidentAttributeHeader header) {
    super(reader, blocks);
    int unit = superBlock.getSectorsPerCluster() * superBlock.getSectorSize();
    // Example: 512-byte sectors, 8 sectors per cluster and a compression shift of 4 give 16 * 4096
    // = 65536 bytes.
    this.comprUnit = (1 << header.getCompressionUnit()) * unit;
    this.fileSize = header.getRealDataSize();
    this.deCompressedData = new byte[comprUnit];
    this.compressedData = new byte[comprUnit];
    this.fsUtils = fsUtils;
  }

  protected void decompressBuffer(long currentVCN) throws IOException {
    int unitSize = comprUnit;
    super.seek(currentVCN * comprUnit);
    if (checkCompressedRun()) {
      int pos = 0;
      while (pos < compressedData.length) {
        pos += super.read(compressedData, pos, compressedData.length - pos);
      }
      // Are we decompressing the last compression unit?
      if (currentVCN == (fileSize / comprUnit)) {
        // Example: fileSize 70000 with a 65536-byte unit makes unit 1 the tail, so unitSize is
        // 4464.
        unitSize = (int) (fileSize % comprUnit);
      }
      new NtfsDeCompressor(fsUtils,
                           compressedData, deCompressedData).decompress(unitSize);
    } else {
      int pos = 0;
      while (pos < deCompressedData.length) {
        pos += super.read(deCompressedData, pos, deCompressedData.length - pos);

      }
    }
  }

  /**
   * Walks block pointers from the parent's current block, starting at minus the offset already
   * consumed in it, and sums non-zero lengths until one unit is covered; runs with block size 0
   * are counted apart from the others.
   */
  protected boolean checkCompressedRun() {
    int dataRuns = 0;
    int sparseRuns = 0;
    int currentBlock = this.currentBlock;
    long currentOffset = -this.currentOffset;

    while (currentOffset < comprUnit) {
      BlockPointer block = blocks.get(currentBlock);
      if (block.getLength() != 0) {
        currentOffset += block.getLength();
        if (block.getBlockSize() == 0)
          sparseRuns++;
        else
          dataRuns++;
      }
      currentBlock++;
    }
    // The product is non-zero only when both kinds of run occur in the unit.
    return (sparseRuns * dataRuns != 0);
  }

  @Override
  public synchronized int read(byte[] buf, int off, int len) throws IOException {
    if (isEOF)
      throw new EOFException();
    if (filePointer == fileSize) {
      isEOF = true;
      return -1;
    }

    if ((filePointer % comprUnit) == 0) {
      decompressBuffer(filePointer / comprUnit);
    }

    int availBytes = len;
    // Clamps the copy to the rest of the unit and of the file; e.g., pointer 65000, unit 65536,
    // len 4096 gives 536.
    if (availBytes > comprUnit - (filePointer % comprUnit)) {
      availBytes = (int) (comprUnit - (filePointer % comprUnit));
    }
    if (availBytes > fileSize - filePointer) {
      availBytes = (int) (fileSize - filePointer);
    }
    System.arraycopy(deCompressedData, (int) (filePointer % comprUnit),
                     buf, off, availBytes);
    filePointer += availBytes;
    return availBytes;
  }

  @Override
  public long tell() {
    return filePointer;
  }

  @Override
  public void seek(long off) throws IOException {
    // Decompress when off lies inside a unit that is not loaded (read() loads a unit at its start)
    if ((off % comprUnit) != 0 && ((off / comprUnit) != (filePointer / comprUnit)
        || (filePointer % comprUnit) == 0)) {
      decompressBuffer(off / comprUnit);
    }
    // Clears EOF so reading resumes after seeking back from the end.
    isEOF = false;
    filePointer = off;
  }

}
