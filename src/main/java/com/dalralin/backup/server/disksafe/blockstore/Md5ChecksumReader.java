/*
 * Gives read access to one recovery point of a BlockStore2: blocks, block sums and allocated
 * extents come from the store's calls for this rpid, and readBlock passes the given cipher along
 * to the store. The constructor takes the recovery point's read lock and close releases it, so
 * callers must close the reader; closes after the first do nothing.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.util.Extent;
import com.dalralin.util.ExtentTree;

import java.util.concurrent.locks.Lock;

import javax.crypto.Cipher;

import mazz.i18n.annotation.I18NMessage;

/**
 * Reads a recovery point of a block store: its blocks, their MD5 sums and
 * its allocated extents. Holds the recovery point's read lock until closed.
 */
public class Md5ChecksumReader implements RecoveryPointReader {
    @I18NMessage("Recovery point {0} can not be opened as a file system")
    public static final String NO_FILE_SYSTEM = "Errors.Main.blockstore-no-file-system";

    private final BlockStore2 store;
    private final long rpid;
    private final long totalBlockCount;
    private final Cipher cipher;
    private Lock lock;

    Md5ChecksumReader(BlockStore2 store, long rpid, long totalBlockCount, Cipher cipher) {
        this.store = store;
        this.rpid = rpid;
        this.totalBlockCount = totalBlockCount;
        this.cipher = cipher;
        // Taking the lock here means holding the reader alone keeps the recovery point read-locked
        // until close.
        this.lock = store.getRecoveryPointRWLock(rpid).readLock();
        this.lock.lock();
    }

    public IncrementalBlock readBlock(long rdaBlock) throws BlockStoreException {
        return store.readBlock(rpid, rdaBlock, cipher);
    }

    public byte[] readCheckSum(long rdaBlock) throws BlockStoreException {
        return store.readBlockSum(rpid, rdaBlock);
    }

    public BlockSumCursor getBlockSumIterator() throws BlockStoreException {
        return store.readAllBlockSums(rpid);
    }

    public ExtentIterator getExtentIterator() throws BlockStoreException {
        return store.readAllocationExtents(rpid);
    }

    public ExtentTree getExtentTree() throws BlockStoreException {
        // Spans blocks 0 up to totalBlockCount; each allocated extent is marked in it, and the
        // iterator is closed even if a read fails.
        ExtentTree tree = new ExtentTree(0, totalBlockCount);
        ExtentIterator extents = getExtentIterator();
        try {
            for (Extent extent = extents.next(); extent != null; extent = extents.next()) {
                tree.set(extent.start, extent.length);
            }
        } finally {
            extents.close();
        }
        return tree;
    }

    public ChecksumReader getOrderedChecksumReader() throws BlockStoreException {
        return new ChecksumReader(getBlockSumIterator());
    }

    public ExtentChecksumReader getOrderedAllocatedChecksumReader() throws BlockStoreException {
        // Builds the extent tree first, reading all extents, then filters the sum cursor to the
        // blocks that tree marks as set.
        return new ExtentChecksumReader(getBlockSumIterator(), getExtentTree());
    }

    public int getBlockSize() {
        return store.getBlockSize();
    }

    public long getTotalBlockCount() {
        return totalBlockCount;
    }

    public long getRecoveryPointID() {
        return rpid;
    }

    public void close() {
        // Clearing the lock makes a second close a no-op instead of unlocking twice.
        if (lock != null) {
            lock.unlock();
            lock = null;
        }
    }

    /**
     * The blocks of a recovery point carry no file system type to open them with.
     */
    public FileSystem openAsFileSystem() throws FsException {
        throw new FsException(NO_FILE_SYSTEM, rpid);
    }
}
