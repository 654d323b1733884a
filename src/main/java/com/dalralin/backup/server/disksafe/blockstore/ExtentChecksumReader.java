package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.util.ExtentTree;

/**
 * Reads the checksums of the allocated blocks of a recovery point in block
 * order.
 */
public class ExtentChecksumReader extends ChecksumReader {
    private final ExtentTree allocated;

    public ExtentChecksumReader(BlockSumCursor cursor, ExtentTree allocated) {
        super(cursor);
        this.allocated = allocated;
    }

    @Override
    public BlockChecksum next() throws BlockStoreException {
        BlockChecksum sum = cursor.next();
        while (sum != null && !(allocated.isRepresented(sum.getBlockNum()) && allocated.isSet(sum.getBlockNum()))) {
            sum = cursor.next();
        }
        return sum;
    }
}
