package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Walks the block MD5 sums of a recovery point in block order.
 * {@linkplain #next_block} is the block number of the sum last returned.
 */
public class ChecksumIterator {
    private final BlockSumCursor cursor;
    private long nextBlock = -1;

    public ChecksumIterator(Md5ChecksumReader reader) throws BlockStoreException {
        this.cursor = reader.getBlockSumIterator();
    }

    /**
     * Returns the next sum, or null (and finished) when there are no more.
     */
    public BlockChecksum next() throws BlockStoreException {
        BlockChecksum sum = cursor.next();
        if (sum != null) {
            nextBlock = sum.getBlockNum();
        }
        return sum;
    }

    public long next_block() {
        return nextBlock;
    }

    public boolean finished() {
        return cursor.isFinished();
    }
}
