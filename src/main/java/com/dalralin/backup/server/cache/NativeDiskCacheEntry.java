/*
 * Caches one NativeDisk for NativeDiskCache, using the path taken from the disk at construction.
 * update() re-reads the disk through ServerFacade.getStorageDisk(path) and stores read failures as
 * a CacheUpdateException in loadException instead of throwing. It replaces the held disk when the
 * read failed or when the capacity, free or usage bytes differ. Whatever the outcome, it marks the
 * entry loaded and stamps lastCheck.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;
import com.dalralin.util.LocalizedException;

import java.util.Date;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Entry in the {@link NativeDiskCache}.
 */
public class NativeDiskCacheEntry implements CacheEntry<NativeDisk> {
	static final long serialVersionUID = 1L;
	static final Logger logger = LoggerFactory.getLogger(NativeDiskCacheEntry.class);
	
	@I18NMessage("Could not read native disk ''{0}''")
	public static final String COULD_NOT_READ_NATIVE_DISK = "Errors.Main.could-not-read-native-disk";
	
	@I18NMessage("Could not find native disk ''{0}''")
	public static final String COULD_NOT_FIND_NATIVE_DISK = "Errors.Main.could-not-find-native-disk";

	protected NativeDisk nativeDisk;
	protected Date lastCheck;
	protected boolean loaded;
	protected LocalizedException loadException;
	/**
	 * This is the key update() reads by. It is reassigned only when a read succeeds while the held
	 * disk is null.
	 */
	protected String path;

	@SuppressWarnings("unused")
	private NativeDiskCacheEntry () {
	}

	public NativeDiskCacheEntry (NativeDisk nativeDisk) {
		this();
		this.nativeDisk = nativeDisk;
		this.path = nativeDisk.getPath();
	}

	public boolean getLoaded () {
		return loaded;
	}

	public boolean hasLoadException () {
		return loadException != null;
	}

	public LocalizedException getLoadException () {
		return loadException;
	}

	@Override
	public boolean update () throws CacheUpdateException {
		NativeDisk newNativeDisk = null;
		boolean rval = false;

		try {
			newNativeDisk = ServerFacade.getStorageDisk(path);
			loadException = null;
		} catch (NativeException e) {
			logger.error(e, COULD_NOT_READ_NATIVE_DISK, path);
			loadException = new CacheUpdateException(e, COULD_NOT_READ_NATIVE_DISK, path);
		} catch (VolumeNotFoundException e) {
			logger.error(e, COULD_NOT_FIND_NATIVE_DISK, path);
			loadException = new CacheUpdateException(e, COULD_NOT_FIND_NATIVE_DISK, path);
		}

		// For example, if capacity is unchanged but free bytes drop from 100 to 80, the disk is
		// replaced and update() returns true. A failed read sets the held disk to null. The next
		// successful read then takes the second branch and also refreshes the path.
		if (nativeDisk != null && (newNativeDisk == null || nativeDisk.getCapacityBytes() != newNativeDisk.getCapacityBytes() || nativeDisk.getFreeBytes() != newNativeDisk.getFreeBytes() || nativeDisk.getUsageBytes() != newNativeDisk.getUsageBytes())) {
			this.nativeDisk = newNativeDisk;
			rval = true;
		} else if (nativeDisk == null && newNativeDisk != null) {
			this.path = newNativeDisk.getPath();
			this.nativeDisk = newNativeDisk;
			rval = true;
		}

		lastCheck = new Date();
		// The entry is marked loaded even when the read failed, so callers must check
		// hasLoadException as well.
		loaded = true;

		return rval;
	}

	@Override
	public Date getLastCheck () {
		return lastCheck;
	}

	public void setLastCheck (Date lastCheck) {
		this.lastCheck = lastCheck;
	}

	public NativeDisk getNativeDisk () {
		return nativeDisk;
	}

	/**
	 * This stamps lastCheck without a read and leaves path unchanged. NativeDiskCache calls it
	 * when another path resolves to a disk that is already cached.
	 */
	public void setNativeDisk (NativeDisk nativeDisk) {
		this.nativeDisk = nativeDisk;
		lastCheck = new Date();
	}
}
