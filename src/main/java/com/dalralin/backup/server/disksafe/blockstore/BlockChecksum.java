/*
 * Pairs a block number with its checksum bytes; the array is kept exactly as it was passed in.
 */
package com.dalralin.backup.server.disksafe.blockstore;

public class BlockChecksum {
    private final long blockNum;
    private final byte[] checkSum;

    public BlockChecksum(long blockNum, byte[] checkSum) {
        this.blockNum = blockNum;
        this.checkSum = checkSum;
    }

    public long getBlockNum() {
        return blockNum;
    }

    public byte[] getCheckSum() {
        return checkSum;
    }
}
