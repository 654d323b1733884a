package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.AbstractBlockBitmap;
import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.util.ExtentTree;

/**
 * Makes the block bitmap of a recovery point from its allocated extents.
 */
public class BlockBitmapFactory {
    /**
     * The bitmap reads the given extent tree on each call rather than copying it, so later changes
     * to the tree show through.
     */
    public BlockBitmap createBlockBitmap(final ExtentTree allocated, final long numBlocks) {
        return new AbstractBlockBitmap() {
            public boolean isAllocated(long blockNumber) {
                // Block numbers at or beyond numBlocks count as free, whatever the tree holds.
                return blockNumber < numBlocks && allocated.isSet(blockNumber);
            }

            public long next(long lastBlock) {
                // Steps through every block number in order, allocated or not; with numBlocks 3,
                // next(1) gives 2 and next(2) gives -1.
                return lastBlock + 1 < numBlocks ? lastBlock + 1 : -1;
            }

            public long getNumBlocks() {
                return numBlocks;
            }
        };
    }
}
