/*
 * Declares reads of one block and of its checksum bytes, each by recovery point id and block
 * number, along with the block size.
 */
package com.dalralin.backup.server.disksafe.blockstore;

public interface BlockDataSource {

    public IncrementalBlock readBlock( long rpid, long blockNum )
            throws BlockStoreException;

    public int getBlockSize();

    public byte[] readBlockSum( long rpid, long blockNum )
            throws BlockStoreException;
}
