/*
 * Keeps, for each disk safe directory, a reference count of open handles and a set of lazily
 * created locks: a read-write lock per recovery point, a single-writer lock, and a read-write lock
 * over the whole safe. Creating or opening a safe raises its count and returnDiskSafe lowers it.
 * closeDiskSafe and destroyDiskSafe refuse while the count is above zero. An open that finds the
 * count at zero also cleans up recovery points left running. Count changes synchronize on the
 * manager, while each lock map is guarded by its own monitor.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.EncryptionType;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.nat.fs.Link;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class DiskSafeManager implements IDiskSafeLockHolder {
    private static final Logger logger = LoggerFactory.getLogger(DiskSafeManager.class);

    /**
     * Map key that joins a disk safe path and a recovery point number; equals compares both
     * fields, and hashCode adds the path hash to the number truncated to int.
     */
    private class RecoveryPointKey {
        RecoveryPointKey(File diskSafePath, long recoveryPointNum) {
            this.diskSafePath = diskSafePath;
            this.recoveryPointNum = recoveryPointNum;
        }

        @Override
        public int hashCode() {
            // Numbers 5 and 4294967301 both cast to 5 and share a bucket, but equals still tells
            // the two keys apart.
            return diskSafePath.hashCode() + (int) recoveryPointNum;
        }
        
        @Override
        public boolean equals(Object obj) {
            if(this == obj) return true;
            if(obj == null || obj.getClass() != getClass()) return false;
            RecoveryPointKey rpk = (RecoveryPointKey) obj;
            return 
            rpk.diskSafePath.equals(diskSafePath) &&
            rpk.recoveryPointNum == recoveryPointNum;
        }

        public File diskSafePath;
        public long recoveryPointNum;
    }
    
    /**
     * Created lazily by getInstance, but the public constructor also lets callers build separate
     * managers with their own counts and locks.
     */
    private static DiskSafeManager singleton = null;
    /**
     * Count of open handles per disk safe path; a missing entry means zero.
     */
    private HashMap<File, Integer> diskSafeCounts;
    
    /**
     * Each constant is a message key, and its annotation holds the English text; placeholders such
     * as {0} are filled from the parameters passed with the key.
     */
    @I18NMessage("Cannot delete disk safe because it is currently in use.")
    public final static String CANT_DELETE_WHILE_IN_USE = "Errors.Metadata.cannot-delete-disk-safe-because-it-is-currently-in-use";
    
    @I18NMessage("Cannot close disk safe because it is currently in use.")
    public final static String CANT_CLOSE_WHILE_IN_USE = "Errors.Metadata.cannot-close-disk-safe-because-it-is-currently-in-use";
    
    @I18NMessage("Unable to delete {0}")
    public final static String UNABLE_TO_DELETE = "Errors.Metadata.unable-to-delete";

    @I18NMessage("Could not acquire write lock")
    public static final String COULD_NOT_ACQUIRE_WRITE_LOCK = "Errors.Metadata.could-not-acquire-write-lock";
    
    @I18NMessage("Disk Safe at path {0} had {1} in process recovery points")
    public static final String FOUND_IN_PROCESS_RECOVERY_POINTS = "Messages.Main.found-in-process-recovery-points";

    @I18NMessage("Deleting disk and path {0} does not exist")
    public static final String DELETE_DISK_SAFE_PATH_DOES_NOT_EXIST = "Messages.Main.delete-disk-safe-path-does-not-exist";
    
    /**
     * Synchronized on the class, so concurrent first calls create only one instance.
     */
    public static synchronized DiskSafeManager getInstance() {
        if (singleton == null) {
            singleton = new DiskSafeManager();
        }
        return singleton;
    }
    
    public DiskSafeManager() {
        diskSafeCounts = new HashMap<File, Integer>();
        recoveryPointLocks = new HashMap<RecoveryPointKey, ReadWriteLock>();
        diskSafeWriteLocks = new HashMap<File, Lock>();
        diskSafeBigReadWriteLocks = new HashMap<File, ReadWriteLock>();
    }

    /**
     * Entries in these maps are created on first request and never removed here, so every caller
     * asking for the same key gets the same lock object.
     */
    private Map<RecoveryPointKey, ReadWriteLock> recoveryPointLocks;
    private Map<File, Lock> diskSafeWriteLocks;
    private Map<File, ReadWriteLock> diskSafeBigReadWriteLocks;

    @Override
    public ReadWriteLock getRPLock(File diskSafePath, long recoveryPointID) {
        RecoveryPointKey key = new RecoveryPointKey(diskSafePath, recoveryPointID);
        // The lookup and the insert happen under the map's monitor, so two threads cannot each
        // create a different lock for the same key.
        synchronized (recoveryPointLocks) {
            ReadWriteLock result = recoveryPointLocks.get(key);
            if (result == null) {
                result = new ReentrantReadWriteLock();
                recoveryPointLocks.put(key, result);
            }
            return result;
        }
    }
    
    @Override
    public Lock getDiskSafeOneWriterLock(File diskSafePath) {
        synchronized (diskSafeWriteLocks) {
            Lock result = diskSafeWriteLocks.get(diskSafePath);
            if (result == null) {
                result = new ReentrantLock();
                diskSafeWriteLocks.put(diskSafePath, result);
            }
            return result;
        }
    }
    
    @Override
    public ReadWriteLock getDiskSafeBigReadWriteLock(File diskSafePath) {
        synchronized (diskSafeBigReadWriteLocks) {
            ReadWriteLock result = diskSafeBigReadWriteLocks.get(diskSafePath);
            if (result == null) {
                result = new ReentrantReadWriteLock();
                diskSafeBigReadWriteLocks.put(diskSafePath, result);
            }
            return result;
        }
    }

    /**
     * Creation counts as an open: the new safe starts with one reference, which returnDiskSafe
     * must release.
     */
    public synchronized DiskSafeMetaData createDiskSafe(File diskSafeFile, EncryptionType encType) throws MetaDataException {
        DiskSafeMetaData diskSafeMD = DiskSafeMetaData.create(diskSafeFile, encType, this);
        Integer count = getReferenceCount(diskSafeFile);
        count = new Integer(count.intValue() + 1);
        diskSafeCounts.put(diskSafeFile, count);
        return diskSafeMD;
    }

    public synchronized DiskSafeMetaData openDiskSafe(File diskSafeFile) throws MetaDataException {
        DiskSafeMetaData diskSafeMD = DiskSafeMetaData.open(diskSafeFile, this);
        Integer count = getReferenceCount(diskSafeFile);
        // Leftover running recovery points are cleaned up only when no other handle holds the
        // safe; with a count of one or more, this step is skipped.
        if (count.intValue() <= 0) {
            int runningPoints = diskSafeMD.cleanupRunningRecoveryPoints();
            if (runningPoints > 0)
                logger.warn(FOUND_IN_PROCESS_RECOVERY_POINTS, new Object[] {diskSafeFile, runningPoints});
        }
        count = new Integer(count.intValue() + 1);
        diskSafeCounts.put(diskSafeFile, count);
        return diskSafeMD;
    }

    /**
     * Closes the metadata if it is still open, then lowers the count. For example, after two
     * opens, two returns leave the count at 0 and a third return throws Error instead of going
     * negative.
     */
    public synchronized void returnDiskSafe(File diskSafeFile, DiskSafeMetaData data) {
        if(data.isOpen()) {
            data.close();
        }
        
        Integer count = getReferenceCount(diskSafeFile);
        if (count == null || count.intValue() <= 0)
            throw new Error("Disk safe returned with no outstanding references");
        count = new Integer(count.intValue() - 1);
        diskSafeCounts.put(diskSafeFile, count);
    }

    public synchronized void closeDiskSafe(File diskSafeFile)
            throws MetaDataException {
        // At zero the safe is closed by path through DiskSafeMetaData.close; any outstanding
        // handle makes the call throw CANT_CLOSE_WHILE_IN_USE.
        Integer count = getReferenceCount(diskSafeFile);
        if (count.intValue() > 0)
            throw new MetaDataException(CANT_CLOSE_WHILE_IN_USE);
        DiskSafeMetaData.close(diskSafeFile);
    }

    /**
     * Returns 0 for a path that has never been opened.
     */
    public synchronized int getReferenceCount(File diskSafeFile) {
        Integer count = diskSafeCounts.get(diskSafeFile);
        if (count == null)
            count = new Integer(0);
        return count.intValue();
    }

    /**
     * Requires a zero count, closes the safe, then deletes its directory tree; a path that does
     * not exist is only logged, since deleteDir then returns at once.
     */
    public synchronized void destroyDiskSafe(File diskSafeFile) throws MetaDataException {
        Integer count = Integer.valueOf(getReferenceCount(diskSafeFile));
        if (count.intValue() > 0) 
            throw new MetaDataException(CANT_DELETE_WHILE_IN_USE);
        closeDiskSafe(diskSafeFile);
        if (!diskSafeFile.exists())
            logger.warn(DELETE_DISK_SAFE_PATH_DOES_NOT_EXIST, new Object[] {diskSafeFile});
        deleteDir(diskSafeFile);
    }
    
    /**
     * Works depth first, deleting children before their parent. The first entry that File.delete
     * cannot remove throws UNABLE_TO_DELETE with that path, and entries deleted before it stay
     * deleted.
     */
    private static void deleteDir(File dir) throws MetaDataException {
        if (!dir.exists())
            return;
        // Links are deleted themselves, their targets are not descended into
        if (dir.isDirectory() && Link.isLink(dir.getPath()) == 0) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                deleteDir(new File(dir, children[i]));
            }
        }
        if (!dir.delete())
            throw new MetaDataException(UNABLE_TO_DELETE, dir.toString());
    }
}
