/*
 * Holds a RecoveryPointWriter together with the block store, store id, recovery point, membership
 * record and database context it was opened with. close(commit) passes the flag to
 * finishedInsertingBlocks and then returns the store to the BlockStoreManager singleton in a
 * finally block. The store therefore goes back whether finishing succeeds or throws.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreId;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreManager;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStore3;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointWriter;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;

public class BlockWriter {

    private RecoveryPointWriter recoveryPointWriter;
    private RecoveryPoint recoveryPoint;
    private BlockStore3 blockStore;
    private BlockStoreId bsID;
    private RecoveryPointMembership rpm;
    private DBContext dbContext;

    public BlockWriter(RecoveryPoint recoveryPoint, BlockStoreId bsID, BlockStore3 blockStore,
            RecoveryPointWriter recoveryPointWriter,
            RecoveryPointMembership rpm, DBContext dbContext) {
        this.recoveryPoint = recoveryPoint;
        this.bsID = bsID;
        this.blockStore = blockStore;
        this.recoveryPointWriter = recoveryPointWriter;
        this.rpm = rpm;
        this.dbContext = dbContext;
    }

    public RecoveryPointWriter getRecoveryPointWriter() {
        return recoveryPointWriter;
    }

    /**
     * The commit flag is forwarded unchanged, so the caller decides how the written blocks are
     * finished.
     */
    public void close(boolean commit) throws BlockStoreException {
        try {
            recoveryPointWriter.finishedInsertingBlocks(commit);
        } finally {
			// If both calls throw, the exception from returnBlockStore replaces the one from
			// finishedInsertingBlocks.
			BlockStoreManager.getInstance().returnBlockStore(bsID, blockStore);
        }
    }
}
