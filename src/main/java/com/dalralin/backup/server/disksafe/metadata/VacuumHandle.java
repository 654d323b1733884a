/*
 * Runs vacuum passes over one device's block store, which it holds from construction, and reports
 * how many free pages the store has; every BlockStoreException comes back as a MetaDataException
 * with COULD_NOT_VACUUM and the store's id. Starting a pass first ends any earlier one, so at most
 * one VacuumHandle2 is open at a time. continueVacuum drives that pass and returns false when none
 * has been started or after close. close ends the pass and then hands the block store back to
 * BlockStoreManager.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore3;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreId;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreManager;
import com.dalralin.backup.server.disksafe.blockstore.VacuumHandle2;

import java.io.File;

import mazz.i18n.annotation.I18NMessage;

/**
 * Vacuums the block store of a device: each pass started with
 * {@link #startVacuum(int)} frees pages while {@link #continueVacuum()}
 * returns true. Holds the block store until closed.
 */
public class VacuumHandle {
    @I18NMessage("Could not vacuum block store {0}")
    public static final String COULD_NOT_VACUUM = "Errors.Metadata.could-not-vacuum-block-store";

    private BlockStoreId bsID;
    private BlockStore3 blockStore;
    private VacuumHandle2 handle;

    public VacuumHandle(BlockStoreId bsID, BlockStore3 blockStore) {
        this.bsID = bsID;
        this.blockStore = blockStore;
    }

    public File getFile() {
        return bsID.getFile();
    }

    public long getFreePageCount() throws MetaDataException {
        try {
            return blockStore.getFreeListCount();
        } catch (BlockStoreException e) {
            throw new MetaDataException(e, COULD_NOT_VACUUM, bsID.toString());
        }
    }

    public void startVacuum(int pages) throws MetaDataException {
        try {
            // The earlier pass is closed before a new one opens; if that close fails, no new pass
            // is started.
            endPass();
            handle = blockStore.startVacuum(pages);
        } catch (BlockStoreException e) {
            throw new MetaDataException(e, COULD_NOT_VACUUM, bsID.toString());
        }
    }

    public boolean continueVacuum() throws MetaDataException {
        if (handle == null) {
            return false;
        }
        try {
            return handle.continueVacuum();
        } catch (BlockStoreException e) {
            throw new MetaDataException(e, COULD_NOT_VACUUM, bsID.toString());
        }
    }

    private void endPass() throws BlockStoreException {
        if (handle != null) {
            VacuumHandle2 h = handle;
            // The field is cleared before close is called, so a close that throws leaves no pass
            // behind to be closed again.
            handle = null;
            h.close();
        }
    }

    public void close() throws MetaDataException {
        try {
            endPass();
        } catch (BlockStoreException e) {
            throw new MetaDataException(e, COULD_NOT_VACUUM, bsID.toString());
        } finally {
            try {
                BlockStoreManager.getInstance().returnBlockStore(bsID, blockStore);
            } catch (BlockStoreException e) {
                throw new MetaDataException(e, COULD_NOT_VACUUM, bsID.toString());
            }
        }
    }
}
