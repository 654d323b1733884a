/*
 * Pairs a RecoveryPointReader with the BlockStore3 and id it reads from, so that both can be
 * released by one call. close shuts the reader and then, even if that throws, hands the store back
 * to the BlockStoreManager singleton under the same id.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.BlockStoreId;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreManager;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStore3;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;

public class BlockReader {
    private RecoveryPointReader recoveryPointReader = null;
    private BlockStore3 blockStore = null;
    private BlockStoreId bsID = null;
    
    public BlockReader(BlockStoreId bsID, BlockStore3 blockStore, RecoveryPointReader recoveryPointReader) {
        this.bsID = bsID;
        this.blockStore = blockStore;
        this.recoveryPointReader = recoveryPointReader;
    }

    public RecoveryPointReader getRecoveryPointReader() {
        return recoveryPointReader;
    }

    /**
     * Nothing here marks the reader as closed, so a second call repeats both steps.
     */
    public void close() throws BlockStoreException {
        try {
            recoveryPointReader.close();
        } finally {
            // This runs in finally, so the store goes back to the pool even when closing the
            // reader fails; if both calls throw, the caller sees the exception from
            // returnBlockStore.
            BlockStoreManager.getInstance().returnBlockStore(bsID, blockStore);
        }
    }
}
