package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Manages a pool of block stores. Block stores are obtained with
 * {@linkplain #getBlockStore} and given back with
 * {@linkplain #returnBlockStore}.
 */
public interface BlockStoreManager2 {
    /**
     * Gets the block store with the given id.
     */
    public BlockStore3 getBlockStore( BlockStoreId bsid ) throws BlockStoreException;

    /**
     * Creates a store with explicit block bits, vacuum mode, encryption type and compression
     * level.
     */
    public BlockStore3 createBlockStore( BlockStoreId bsid, int blockBits,
            BlockStoreConfig.VacuumMode vacuumMode, EncryptionType encType, int compressionLevel )
            throws BlockStoreException;

    /**
     * Takes no block bits or vacuum mode, unlike createBlockStore.
     */
    public BlockStore3 createBlockStoreWithDefaults( BlockStoreId bsid,
            EncryptionType encType, int compressionLevel )
            throws BlockStoreException;

    /**
     * Returns the block store back to the pool.
     */
    public void returnBlockStore( BlockStoreId bsid, BlockStore3 blockStore )
            throws BlockStoreException;
}
