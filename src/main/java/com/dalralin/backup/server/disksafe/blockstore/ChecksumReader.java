/*
 * Passes reading, the finished check and closing straight to a BlockSumCursor; subclasses such as
 * ExtentChecksumReader filter what the same cursor yields.
 */
package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Reads the checksums of a recovery point in block order.
 */
public class ChecksumReader implements CloseableIterator<BlockChecksum> {
    protected final BlockSumCursor cursor;

    public ChecksumReader(BlockSumCursor cursor) {
        this.cursor = cursor;
    }

    public BlockChecksum next() throws BlockStoreException {
        return cursor.next();
    }

    public boolean isFinished() {
        return cursor.isFinished();
    }

    public void close() {
        cursor.close();
    }
}
