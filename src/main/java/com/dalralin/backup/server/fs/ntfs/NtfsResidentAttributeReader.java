package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.io.FSBlockReader;

import java.io.IOException;

/**
 * A FS data reader which can be used by a RandomAccessBPInputStream.
 */
public class NtfsResidentAttributeReader implements FSBlockReader {
    /**
     * The NTFS MFT record
     */
    protected NtfsRecord record;

    /**
     * The block size
     */
    protected int blockSize;

    /**
     * Constructor
     * 
     * @param record
     *            the NTFS MFT record
     */
    public NtfsResidentAttributeReader(NtfsRecord record) {
        NtfsSuperBlock sb;

        this.record = record;

        sb = record.getSuperBlock();
        // One block is one cluster, for example 8 sectors * 512 bytes = 4096.
        blockSize = sb.getSectorsPerCluster() * sb.getSectorSize();
    }

    /**
     * Get the block with the specified block number
     * 
     * @param blockNum
     *            the block number
     * @return the block of bytes
     * @throws IOException
     */
    @Override
    public byte[] getBlock(long blockNum) throws IOException {
        // Bytes that the record does not cover stay zero.
        byte[] block = new byte[blockSize];

        //
        // Copy the data into the returned block's buffer.
        //
        int offset = (int) record.getBlockPointer().getOffset();
        // Index of the requested block relative to the record's first block
        int blockIndexInRecord = (int) (blockNum - record.getBlockPointer().getBlockNum()); 
        // At most one block's worth of the record is copied per call.
        int bufferSizeLeft = record.getUpdatedBuffer().length;
        if (blockSize < bufferSizeLeft) {
            bufferSizeLeft = blockSize;
        }

        System.arraycopy(record.getUpdatedBuffer(), blockIndexInRecord * blockSize, block, offset, bufferSizeLeft);

        return block;
    }

    /**
     * Does nothing.
     */
    @Override
    public void close() throws IOException {
        // Do nothing
    }

    /**
     * @return the block size
     */
    @Override
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * @param blockSize
     *            the blockSize to set
     */
    @Override
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }
}
