/*
 * Keeps one shared, reference-counted instance of each open block store, keyed by BlockStoreId.
 * getBlockStore opens an existing file on first use and createBlockStore makes a new one; both run
 * initialize and then hold, which records the store and raises its holder count. returnBlockStore
 * counts down and closes the store when the last holder gives it back. Every public method but
 * createBlockStoreWithDefaults is synchronized on the singleton, and that one only delegates to a
 * synchronized method.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import mazz.i18n.annotation.I18NMessage;

/**
 * Keeps the open block stores: a store is opened on its first get, shared
 * by the callers that hold it and closed when the last gives it back.
 */
public class BlockStoreManager implements BlockStoreManager2 {
    @I18NMessage("Block store {0} does not exist")
    public static final String NO_BLOCK_STORE = "Errors.Main.blockstore-does-not-exist";

    private static final BlockStoreManager instance = new BlockStoreManager();

    private final Map<BlockStoreId, BlockStore3> stores = new HashMap<BlockStoreId, BlockStore3>();
    /**
     * Number of callers holding each store; its keys are the same as those of stores.
     */
    private final Map<BlockStoreId, Integer> holders = new HashMap<BlockStoreId, Integer>();

    public static BlockStoreManager getInstance() {
        return instance;
    }

    public synchronized BlockStore3 getBlockStore(BlockStoreId bsid) throws BlockStoreException {
        BlockStore3 store = stores.get(bsid);
        if (store == null) {
            File file = bsid.getFile();
            if (!file.exists()) {
                throw new BlockStoreException(NO_BLOCK_STORE, file.getPath());
            }
            store = new BlockStore3(file, new BlockBitmapFactory());
            initialize(store);
        }
        return hold(bsid, store);
    }

    public synchronized BlockStore3 createBlockStore(BlockStoreId bsid, int blockBits,
            BlockStoreConfig.VacuumMode vacuumMode, EncryptionType encType, int compressionLevel)
            throws BlockStoreException {
        // Maps the config enum onto SqliteBlockStore's by ordinal, so both enums must list their
        // modes in the same order.
        SqliteBlockStore.VacuumMode mode = SqliteBlockStore.VacuumMode.values()[vacuumMode.ordinal()];
        BlockStore3 store = new BlockStore3(bsid.getFile(), BlockStoreConfig.PAGE_SIZE, mode,
                new BlockBitmapFactory(), bsid.getDeviceId(), 1 << blockBits, encType);
        initialize(store);
        return hold(bsid, store);
    }

    public BlockStore3 createBlockStoreWithDefaults(BlockStoreId bsid, EncryptionType encType,
            int compressionLevel) throws BlockStoreException {
        return createBlockStore(bsid, BlockStoreConfig.DEFAULT_BLOCK_BITS,
                BlockStoreConfig.DEFAULT_VACUUM_MODE, encType, compressionLevel);
    }

    public synchronized void returnBlockStore(BlockStoreId bsid, BlockStore3 blockStore)
            throws BlockStoreException {
        Integer count = holders.get(bsid);
        // A bsid no one holds, or a store other than the one registered for bsid, is closed at
        // once without touching the counts.
        if (count == null || stores.get(bsid) != blockStore) {
            blockStore.close();
        } else if (count > 1) {
            holders.put(bsid, count - 1);
        } else {
            holders.remove(bsid);
            stores.remove(bsid);
            blockStore.close();
        }
    }

    /**
     * Opens the store; a store that fails to open is closed again.
     */
    private void initialize(BlockStore3 store) throws BlockStoreException {
        try {
            store.initialize();
        } catch (BlockStoreException e) {
            store.close();
            throw e;
        }
    }

    /**
     * Registers store under bsid and raises its holder count from none to 1, or by one.
     */
    private BlockStore3 hold(BlockStoreId bsid, BlockStore3 store) {
        Integer count = holders.get(bsid);
        stores.put(bsid, store);
        holders.put(bsid, count == null ? 1 : count + 1);
        return store;
    }
}
