/*
 * Answers block-allocation queries from a bitmap stream holding one bit per block, and steps
 * through block numbers in order.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.AbstractBlockBitmap;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

import java.io.IOException;

public class NtfsBlockBitmap extends AbstractBlockBitmap {

  private RandomAccessBPInputStream bitmapStream;
  private long totalBlocks;
  
  public NtfsBlockBitmap(RandomAccessBPInputStream bitmapStream, 
      long totalBlocks) {
    this.bitmapStream = bitmapStream;
    this.totalBlocks = totalBlocks;
  }
  
  @Override
  public boolean isAllocated(long blockNum) throws FsException, IOException {
    // Block i's flag is bit i&7 of byte i>>3, lowest bit first; block 13 checks bit 5 of byte 1.
    bitmapStream.seek(blockNum >> 3);
    return (bitmapStream.read() & (1 << (blockNum & 0x07))) != 0;
  }

  @Override
  public long next(long blockNum) throws FsException, IOException {
    // Steps to the next block whether or not it is allocated, and returns -1 after the last one:
    // next(99) with 100 blocks gives -1.
    if (blockNum + 1 == this.totalBlocks)
      blockNum = -1;
    else
      blockNum++;
    return blockNum;
  }

  @Override
  public long getNumBlocks() {
    return totalBlocks;
  }

}
