/*
 * Declares writes of changed blocks and allocated extents, each keyed by recovery point id, plus
 * begin, commit and rollback calls that bracket them; every method may throw BlockStoreException.
 */
package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Inserts blocks and allocated extents within a transaction.
 */
public interface BlockStoreTransaction {
    public void insertChangedBlock(long rpid, Block block)
            throws BlockStoreException;

    public void insertAllocatedExtent(long rpid, long start, long length)
            throws BlockStoreException;

    public void beginTransaction() throws BlockStoreException;

    public void commitChanges() throws BlockStoreException;

    public void rollbackChanges() throws BlockStoreException;
}
