/*
 * Keeps a cached copy of one disk safe's data, keyed by a DiskSafePointer, and refreshes it on
 * demand. The constructors read the data with DiskSafeFacade.getDiskSafeData(pointer, false) and
 * ignore failures, so the empty DiskSafeData from the field initializer stays in place. update()
 * reloads the pointer through EntityManagerFacade and reads the data with the single-argument
 * call, falling back to the false read if that fails. It then compares the result with dataEqual
 * and sizeEqual, marks the entry loaded and stamps lastCheck. It fires a cache-entry-updated event
 * only when the data or the loaded flag changed.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.facade.DiskSafeData;
import com.dalralin.backup.server.facade.DiskSafeException;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.EventFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;

import java.io.Serializable;
import java.util.Date;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class DiskSafeCacheEntry implements Serializable, CacheEntry<DiskSafePointer> {
	/**
	 * update() logs this message with the pointer's disk safe path as the argument when the
	 * single-argument read fails.
	 */
	@I18NMessage("Could not update cache for disk safe ''{0}''")
	public static final String COULD_NOT_UPDATE_CACHE_FOR_DISK_SAFE = "Errors.Main.could-not-update-cache-for-disk-safe";

	static final Logger logger = LoggerFactory.getLogger(DiskSafeCacheEntry.class);

	static final long serialVersionUID = 1L;

	/**
	 * update() replaces this with a fresh lookup by its id, so the pointer and its id must be
	 * non-null before update() is called.
	 */
	protected DiskSafePointer diskSafePointer;

	/**
	 * This starts as an empty DiskSafeData so the getters return an object even when the
	 * constructor's read fails. update() can set it to null when both of its reads fail.
	 */
	protected DiskSafeData diskSafeData = new DiskSafeData();


	/**
	 * This is false until the first update(). update() unboxes it with !loaded, so setting it to
	 * null makes update() throw a NullPointerException.
	 */
	protected Boolean loaded = false;

	/**
	 * This stays null until update() runs or setLastCheck is called.
	 */
	protected Date lastCheck;

	/**
	 * Holds the exception from the last failed single-argument read in update() and is reset to
	 * null after a successful one. The constructors never set it.
	 */
	protected DiskSafeException loadException = null;

	/**
	 * The public constructor calls this through this(), so the field initializers run before the
	 * pointer is assigned.
	 */
	@SuppressWarnings("unused")
	private DiskSafeCacheEntry () {
	}

	public DiskSafeCacheEntry (DiskSafePointer diskSafePointer) {
		this();
		this.diskSafePointer = diskSafePointer;
		try {
			// This read passes false. On a DiskSafeException the empty DiskSafeData stays and no
			// load exception is recorded.
			diskSafeData = DiskSafeFacade.getDiskSafeData(diskSafePointer, false);
		} catch (DiskSafeException e) {
		}
	}

	/**
	 * The facade read still happens through this(diskSafePointer). Its result is then overwritten
	 * by the supplied data, which may be null.
	 */
	public DiskSafeCacheEntry (DiskSafePointer diskSafePointer, DiskSafeData diskSafeData) {
		this(diskSafePointer);
		this.diskSafeData = diskSafeData;
	}

	public DiskSafePointer getDiskSafePointer () {
		return diskSafePointer;
	}

	public void setDiskSafePointer (DiskSafePointer diskSafePointer) {
		this.diskSafePointer = diskSafePointer;
	}

	public DiskSafeData getDiskSafeData () {
		return diskSafeData;
	}

	public void setDiskSafeData (DiskSafeData diskSafeData) {
		this.diskSafeData = diskSafeData;
	}

	public DiskSafeSizeStats getDiskSafeSizeStats () {
		// Returns null when there is no data, for example after update() stored null because both
		// reads failed.
		return diskSafeData != null ? diskSafeData.getDiskSafeSizeStats() : null;
	}

	public void setDiskSafeSizeStats (DiskSafeSizeStats stats) {
		// Recreates a holder if update() left the data null, so the stats always have an object to
		// live on.
		if (diskSafeData == null) {
			diskSafeData = new DiskSafeData();
		}
		diskSafeData.setDiskSafeSizeStats(stats);
	}

	@Override
	public Date getLastCheck () {
		return lastCheck;
	}

	public void setLastCheck (Date lastCheck) {
		this.lastCheck = lastCheck;
	}

	public Boolean getLoaded () {
		return loaded;
	}

	public void setLoaded (Boolean loaded) {
		this.loaded = loaded;
	}

	public Boolean hasLoadException () {
		return loadException != null;
	}
	
	public DiskSafeException getLoadException() {
		return loadException;
	}

	public void setLoadException(DiskSafeException loadException) {
		this.loadException = loadException;
	}

	/**
	 * @return true if the data or the loaded state changed
	 */
	@Override
	public boolean update () throws CacheUpdateException {
		// get new diskSafePointer
		diskSafePointer = EntityManagerFacade.findPOJO(DiskSafePointer.class, diskSafePointer.getId());
		
		DiskSafeData dsd = null;
		boolean retval = false;
		
		try {
			// A success here clears any exception recorded by an earlier update().
			dsd = DiskSafeFacade.getDiskSafeData(diskSafePointer);
			loadException = null;
		} catch (DiskSafeException e) {
			// The exception is kept so callers can read it through getLoadException even after the
			// fallback read below succeeds.
			loadException = e;
			logger.error(e, COULD_NOT_UPDATE_CACHE_FOR_DISK_SAFE, diskSafePointer.getDiskSafePath());
			// open diskSafe just to get update basic info
			try {
				// If this read also fails, dsd stays null. A non-null cached value then counts as
				// changed and is replaced by null.
				dsd = DiskSafeFacade.getDiskSafeData(diskSafePointer, false);
			} catch (DiskSafeException e1) {
			}
		}

		// see if the disksafe data has changed
		if (!dataEqual(diskSafeData, dsd)) {
			// yes
			diskSafeData = dsd;
			// For example, cached and new data that differ only in description make dataEqual
			// return false, so the new object replaces the old one and the event fires.
			retval = true;
		}

		// see if 'loaded' boolean has changed
		if (!loaded) {
			// yes
			loaded = true;
			// Because loaded starts false, the first update() always returns true and fires the
			// event, even when the data did not change.
			retval = true;
		}

		// update timestamp
		lastCheck = new Date();

		// fire event if anything changed.
		if (retval) {
			// The timestamp is set before the event fires, so listeners given this entry see the
			// new lastCheck.
			EventFacade.fireDiskSafeCacheEntryUpdated(this);
		}

		return retval;
	}

	/**
	 * Both null counts as equal and exactly one null as unequal. Open, id and location are
	 * compared with equals directly, so a null value in obj1 throws. Agent and description are
	 * null-checked and always compared. When obj1 is closed, the method returns true before the
	 * device, compression, encryption, count, size and size-stats fields are checked.
	 */
	protected boolean dataEqual (DiskSafeData obj1, DiskSafeData obj2) {
		if (obj1 == null && obj2 == null) {
			return true;
		} else if (obj1 != null && obj2 != null) {
			if (!obj1.getOpen().equals(obj2.getOpen())) {
				return false;
			}


			// Every nullable field uses this pattern: null against non-null is a difference, two
			// nulls are equal, and two non-nulls are compared with equals.
			if ((obj1 != null && obj1.getAgent() == null) && (obj2 != null && obj2.getAgent() != null)) {
				return false;
			} else if ((obj1 != null && obj1.getAgent() != null) && (obj2 != null && obj2.getAgent() == null)) {
				return false;
			} else if (obj1 != null && obj1.getAgent() != null && obj2 != null && obj2.getAgent() != null) {
				if (!obj1.getAgent().equals(obj2.getAgent())) {
					return false;
				}
			}

			if ((obj1 != null && obj1.getDescription() == null) && (obj2 != null && obj2.getDescription() != null)) {
				return false;
			} else if ((obj1 != null && obj1.getDescription() != null) && (obj2 != null && obj2.getDescription() == null)) {
				return false;
			} else if (obj1 != null && obj1.getDescription() != null && obj2 != null && obj2.getDescription() != null) {
				if (!obj1.getDescription().equals(obj2.getDescription())) {
					return false;
				}
			}


			if (!obj1.getId().equals(obj2.getId())) {
				return false;
			}

			if (!obj1.getLocation().equals(obj2.getLocation())) {
				return false;
			}

			// For example, two closed disk safes with the same id, location, agent and description
			// but device counts 2 and 3 still compare as equal, so update() keeps the old data and
			// reports no data change.
			if (!obj1.getOpen()) {
				return true;
			}

			if ((obj1 != null && obj1.getBackupAllDevices() == null) && (obj2 != null && obj2.getBackupAllDevices() != null)) {
				return false;
			} else if ((obj1 != null && obj1.getBackupAllDevices() != null) && (obj2 != null && obj2.getBackupAllDevices() == null)) {
				return false;
			} else if (obj1 != null && obj1.getBackupAllDevices() != null && obj2 != null && obj2.getBackupAllDevices() != null) {
				if (!obj1.getBackupAllDevices().equals(obj2.getBackupAllDevices())) {
					return false;
				}
			}


			if ((obj1 != null && obj1.getBackupPartitionTables() == null) && (obj2 != null && obj2.getBackupPartitionTables() != null)) {
				return false;
			} else if ((obj1 != null && obj1.getBackupPartitionTables() != null) && (obj2 != null && obj2.getBackupPartitionTables() == null)) {
				return false;
			} else if (obj1 != null && obj1.getBackupPartitionTables() != null && obj2 != null && obj2.getBackupPartitionTables() != null) {
				if (!obj1.getBackupPartitionTables().equals(obj2.getBackupPartitionTables())) {
					return false;
				}
			}


			if ((obj1 != null && obj1.getBackupUnmountedDevices() == null) && (obj2 != null && obj2.getBackupUnmountedDevices() != null)) {
				return false;
			} else if ((obj1 != null && obj1.getBackupUnmountedDevices() != null) && (obj2 != null && obj2.getBackupUnmountedDevices() == null)) {
				return false;
			} else if (obj1 != null && obj1.getBackupUnmountedDevices() != null && obj2 != null && obj2.getBackupUnmountedDevices() != null) {
				if (!obj1.getBackupUnmountedDevices().equals(obj2.getBackupUnmountedDevices())) {
					return false;
				}
			}

			if ((obj1 != null && obj1.getCompressionType() == null) && (obj2 != null && obj2.getCompressionType() != null)) {
				return false;
			} else if ((obj1 != null && obj1.getCompressionType() != null) && (obj2 != null && obj2.getCompressionType() == null)) {
				return false;
			} else if (obj1 != null && obj1.getCompressionType() != null && obj2 != null && obj2.getCompressionType() != null) {
				if (!obj1.getCompressionType().equals(obj2.getCompressionType())) {
					return false;
				}
			}

			if ((obj1 != null && obj1.getCompressionLevel() == null) && (obj2 != null && obj2.getCompressionLevel() != null)) {
				return false;
			} else if ((obj1 != null && obj1.getCompressionLevel() != null) && (obj2 != null && obj2.getCompressionLevel() == null)) {
				return false;
			} else if (obj1 != null && obj1.getCompressionLevel() != null && obj2 != null && obj2.getCompressionLevel() != null) {
				if (!obj1.getCompressionLevel().equals(obj2.getCompressionLevel())) {
					return false;
				}
			}

			if ((obj1 != null && obj1.getDeviceCount() == null) && (obj2 != null && obj2.getDeviceCount() != null)) {
				return false;
			} else if ((obj1 != null && obj1.getDeviceCount() != null) && (obj2 != null && obj2.getDeviceCount() == null)) {
				return false;
			} else if (obj1 != null && obj1.getDeviceCount() != null && obj2 != null && obj2.getDeviceCount() != null) {
				if (!obj1.getDeviceCount().equals(obj2.getDeviceCount())) {
					return false;
				}
			}

			if ((obj1 != null && obj1.getEncryptedKey() == null) && (obj2 != null && obj2.getEncryptedKey() != null)) {
				return false;
			} else if ((obj1 != null && obj1.getEncryptedKey() != null) && (obj2 != null && obj2.getEncryptedKey() == null)) {
				return false;
			} else if (obj1 != null && obj1.getEncryptedKey() != null && obj2 != null && obj2.getEncryptedKey() != null) {
				if (!obj1.getEncryptedKey().equals(obj2.getEncryptedKey())) {
					return false;
				}
			}

			if ((obj1 != null && obj1.getEncryptionType() == null) && (obj2 != null && obj2.getEncryptionType() != null)) {
				return false;
			} else if ((obj1 != null && obj1.getEncryptionType() != null) && (obj2 != null && obj2.getEncryptionType() == null)) {
				return false;
			} else if (obj1 != null && obj1.getEncryptionType() != null && obj2 != null && obj2.getEncryptionType() != null) {
				if (!obj1.getEncryptionType().equals(obj2.getEncryptionType())) {
					return false;
				}
			}

			if ((obj1 != null && obj1.getRecoveryPointCount() == null) && (obj2 != null && obj2.getRecoveryPointCount() != null)) {
				return false;
			} else if ((obj1 != null && obj1.getRecoveryPointCount() != null) && (obj2 != null && obj2.getRecoveryPointCount() == null)) {
				return false;
			} else if (obj1 != null && obj1.getRecoveryPointCount() != null && obj2 != null && obj2.getRecoveryPointCount() != null) {
				if (!obj1.getRecoveryPointCount().equals(obj2.getRecoveryPointCount())) {
					return false;
				}
			}

			if ((obj1 != null && obj1.getSize() == null) && (obj2 != null && obj2.getSize() != null)) {
				return false;
			} else if ((obj1 != null && obj1.getSize() != null) && (obj2 != null && obj2.getSize() == null)) {
				return false;
			} else if (obj1 != null && obj1.getSize() != null && obj2 != null && obj2.getSize() != null) {
				if (!obj1.getSize().equals(obj2.getSize())) {
					return false;
				}
			}

			if ((obj1 != null && obj1.getStoredDevices() == null) && (obj2 != null && obj2.getStoredDevices() != null)) {
				return false;
			} else if ((obj1 != null && obj1.getStoredDevices() != null) && (obj2 != null && obj2.getStoredDevices() == null)) {
				return false;
			} else if (obj1 != null && obj1.getStoredDevices() != null && obj2 != null && obj2.getStoredDevices() != null) {
				if (!obj1.getStoredDevices().equals(obj2.getStoredDevices())) {
					return false;
				}
			}

			// The size stats are checked last and only for open disk safes, so size changes alone
			// are enough to trigger an update event.
			return sizeEqual(obj1.getDiskSafeSizeStats(), obj2.getDiskSafeSizeStats());
		} else {
			return false;
		}
	}

	/**
	 * Two nulls count as equal and exactly one null as unequal. The seven counters are then
	 * compared with equals, and obj1's getters must return non-null values or the call throws.
	 */
	protected boolean sizeEqual (DiskSafeSizeStats obj1, DiskSafeSizeStats obj2) {
		if (obj1 == null && obj2 == null) {
			return true;
		} else if (obj1 != null && obj2 != null) {
			if (!obj1.getBlockBytesInDiskSafe().equals(obj2.getBlockBytesInDiskSafe())) {
				return false;
			}
			if (!obj1.getBlocksInDiskSafe().equals(obj2.getBlocksInDiskSafe())) {
				return false;
			}
			if (!obj1.getBytesOnDisk().equals(obj2.getBytesOnDisk())) {
				return false;
			}
			if (!obj1.getTotalFreePages().equals(obj2.getTotalFreePages())) {
				return false;
			}
			if (!obj1.getTotalFreePagesBytes().equals(obj2.getTotalFreePagesBytes())) {
				return false;
			}
			if (!obj1.getTotalPageBytes().equals(obj2.getTotalPageBytes())) {
				return false;
			}
			if (!obj1.getTotalPageCount().equals(obj2.getTotalPageCount())) {
				return false;
			}
			return true;
		}
		// This is reached only when exactly one side is null.
		return false;
	}
}
