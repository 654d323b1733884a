/*
 * Declares a single pull call that yields the next Block.
 */
package com.dalralin.backup.server.disksafe.blockstore;

public interface BlockStream {
    public Block nextBlock() throws BlockStoreException;
}
