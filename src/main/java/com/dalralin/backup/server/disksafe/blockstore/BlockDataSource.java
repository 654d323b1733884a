package com.dalralin.backup.server.disksafe.blockstore;

public interface BlockDataSource {

    public IncrementalBlock readBlock( long rdaBlock, long bsBlockNum )
            throws BlockStoreException;

    public int getBlockSize();

    public byte[] readBlockSum( long rdaBlock, long bsBlockNum )
            throws BlockStoreException;
}
