package com.dalralin.backup.server.disksafe.blockstore;

/**
 * Writes one recovery point. BlockWriter.close passes its commit flag to finishedInsertingBlocks.
 */
public interface RecoveryPointWriter {
    public long getRecoveryPointID();

    public void insertChangedBlock(Block block) throws BlockStoreException;

    public void insertAllocatedExtent(long offset, long length)
            throws BlockStoreException;

    /**
     * This is called after the client is finished writing.
     */
    public void finishedInsertingBlocks(boolean commit)
            throws BlockStoreException;
}
