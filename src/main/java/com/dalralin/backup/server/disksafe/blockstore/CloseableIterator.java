/*
 * Declares a pull-style iterator with an explicit close and a finished check in place of hasNext.
 */
package com.dalralin.backup.server.disksafe.blockstore;

public interface CloseableIterator<E> {
    public E next() throws BlockStoreException;

    public void close();

    public boolean isFinished();
}
