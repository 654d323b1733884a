package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Inserts blocks and allocated extents within a transaction.
 */
public interface BlockStoreTransaction {
    public void insertChangedBlock(long rdaBlock, Block block)
            throws BlockStoreException;

    public void insertAllocatedExtent(long rdaBlock, long bsBlock, long extentSize)
            throws BlockStoreException;

    public void beginTransaction() throws BlockStoreException;

    public void commitChanges() throws BlockStoreException;

    public void rollbackChanges() throws BlockStoreException;
}
