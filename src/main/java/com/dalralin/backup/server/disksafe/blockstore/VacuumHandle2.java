package com.dalralin.backup.server.disksafe.blockstore;

/**
 * A running incremental vacuum: each {@linkplain #continueVacuum} frees a
 * page and returns false when there is nothing more to free.
 */
public interface VacuumHandle2 {
    public boolean continueVacuum() throws BlockStoreException;

    public void close() throws BlockStoreException;
}
