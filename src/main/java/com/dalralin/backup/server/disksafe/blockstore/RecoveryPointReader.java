/*
 * Declares read access to one recovery point. It offers single blocks and their checksums by block
 * number, cursors and readers over checksums and extents, the whole extent tree, block size and
 * count, the point's id, and a view of the point as a FileSystem. Most calls may throw
 * BlockStoreException, openAsFileSystem throws FsException instead, and close declares no checked
 * exception.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.util.ExtentTree;

public interface RecoveryPointReader {
    IncrementalBlock readBlock(long rdaBlock) throws BlockStoreException;

    /**
     * This returns the sum of a specific block.
     */
    public byte[] readCheckSum(long rdaBlock) throws BlockStoreException;

    public BlockSumCursor getBlockSumIterator() throws BlockStoreException;

    public ExtentIterator getExtentIterator() throws BlockStoreException;

    /**
     * This holds all entries in the recovery point.
     */
    public ExtentTree getExtentTree() throws BlockStoreException;

    public ChecksumReader getOrderedChecksumReader() throws BlockStoreException;

    public ExtentChecksumReader getOrderedAllocatedChecksumReader() throws BlockStoreException;

    public int getBlockSize();

    public long getTotalBlockCount();

    public long getRecoveryPointID();

    /**
     * Declares no checked exception, so BlockReader.close can call it first and still reach its
     * finally step.
     */
    public void close();

    FileSystem openAsFileSystem() throws FsException;
}
