package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Maps storage disk paths to their resolved NativeDisk and caches one entry per NativeDisk.
 * Several paths on the same volume share one entry.
 */
public class NativeDiskCache extends BaseCache<NativeDisk> {
	/**
	 * Matches only a lowercase drive letter followed by ":\". For example "c:\data" becomes
	 * "C:\data", and uppercase paths pass unchanged.
	 */
	protected static final Pattern WINDOWS_DRIVE_LETTER_REGEX = Pattern.compile("^([a-z])(:\\\\.*)$");

	protected static final Logger logger = LoggerFactory.getLogger(NativeDiskCache.class);
	protected static final NativeDiskCache instance = new NativeDiskCache();

	/**
	 * Path to resolved volume. Several paths may map to an equal NativeDisk.
	 */
	protected Map<String, NativeDisk> pathMap = new HashMap<String, NativeDisk>();
	
	@I18NMessage("Failed to update cache for native disk ''{0}''")
	public static final String FAILED_TO_UPDATE_CACHE_FOR_NATIVE_DISK = "Errors.Main.failed-to-update-cache-for-native-disk";
	
	@I18NMessage("Failed to find native disk for path ''{0}''")
	public static final String FAILED_TO_FIND_NATIVE_DISK_FOR_PATH = "Errors.Main.failed-to-find-native-disk-for-path";
	
	@I18NMessage("Failed to read native disk for path ''{0}''")
	public static final String FAILED_TO_READ_NATIVE_DISK_FOR_PATH = "Errors.Main.failed-to-read-native-disk-for-path";

	public static NativeDiskCache getInstance() {
		return instance;
	}

	/**
	 * The stop flag is checked before each path, so a pass can end part-way. A path that fails to
	 * resolve is logged and left out of pathMap, so it is retried next pass.
	 */
	@Override
	public void update(final AtomicBoolean stop) {
		// lookup all StorageDisk paths so we know what we're looking for
		Set<String> nativeDiskPaths = ServerFacade.getStorageDiskPaths();

		// store a list of NativeDisks that we've checked during this pass
		Set<NativeDisk> updatedDisks = new HashSet<NativeDisk>();

		for (String path : nativeDiskPaths) {
			if (stop.get()) {
				break;
			}

			// if this pathMap doesn't have this path, we need to resolve it
			if (!pathMap.containsKey(path)) {
				try {
					final NativeDisk nativeDisk = NativeDisk.getVolume(path);
					pathMap.put(path, nativeDisk);
					// Entries are keyed by NativeDisk equality, so a disk reached through another
					// path reuses the existing entry.
					if (!cacheMap.containsKey(nativeDisk)) {
						cacheMap.put(nativeDisk, getNewCacheEntry(nativeDisk));
					} else {
						// the disk is already cached under another path,
						// refresh the entry with the instance resolved here
						NativeDiskCacheEntry cacheEntry = (NativeDiskCacheEntry) cacheMap.get(nativeDisk);
						cacheEntry.setNativeDisk(nativeDisk);
					}
					updatedDisks.add(nativeDisk);
				} catch (NativeException e) {
					logger.error(e, FAILED_TO_READ_NATIVE_DISK_FOR_PATH, path);
				} catch (VolumeNotFoundException e) {
					logger.error(e, FAILED_TO_FIND_NATIVE_DISK_FOR_PATH, path);
				}
			} else {
				// the NativeDisk for this path already exists, invoke a
				// NativeDiskCacheEntry.update() so that the information gets
				// updated.

				NativeDisk nativeDisk = pathMap.get(path);

				// An entry removed for another path gets a fresh entry here without update().
				if (!cacheMap.containsKey(nativeDisk)) {
					cacheMap.put(nativeDisk, getNewCacheEntry(nativeDisk));
				} else if (!updatedDisks.contains(nativeDisk)) {
					try {
						cacheMap.get(nativeDisk).update();
						updatedDisks.add(nativeDisk);
					} catch (CacheUpdateException e) {
						logger.error(e, FAILED_TO_UPDATE_CACHE_FOR_NATIVE_DISK, nativeDisk.getDevice());
					}
				}
			}
		}
	}

	/**
	 * Drops the cache entry only when no other path maps to the same disk. An unknown path is a
	 * no-op.
	 */
	public void removeCacheEntry(String path) {
		NativeDisk nativeDisk = pathMap.get(path);
		if (nativeDisk != null) {
			boolean usedByOtherPath = false;

			for (String existingPath : pathMap.keySet()) {
				if (!existingPath.equals(path) && pathMap.get(existingPath).equals(nativeDisk)) {
					usedByOtherPath = true;
					break;
				}
			}

			if (!usedByOtherPath) {
				cacheMap.remove(nativeDisk);
			}
			pathMap.remove(path);
		}
	}

	public NativeDiskCacheEntry getCacheEntry(String path) throws CacheUpdateException {
		return getCacheEntry(path, false);
	}

	/**
	 * Resolution failures are thrown as CacheUpdateException. A failed refresh of a known path is
	 * only logged, and the existing entry is returned. The update flag applies only to paths
	 * already in pathMap.
	 */
	public NativeDiskCacheEntry getCacheEntry(String path, boolean update) throws CacheUpdateException {
		// if the path is on a windows system, uppercase that drive letter
		Matcher matcher = WINDOWS_DRIVE_LETTER_REGEX.matcher(path);
		if (matcher.matches()) {
			path = matcher.group(1).toUpperCase() + matcher.group(2);
		}

		// if this pathMap doesn't have this path, we need to resolve it
		if (!pathMap.containsKey(path)) {
			try {
				final NativeDisk nativeDisk = NativeDisk.getVolume(path);
				pathMap.put(path, nativeDisk);
				if (!cacheMap.containsKey(nativeDisk)) {
					cacheMap.put(nativeDisk, getNewCacheEntry(nativeDisk));
				} else {
					// the disk is already cached under another path,
					// refresh the entry with the instance resolved here
					NativeDiskCacheEntry cacheEntry = (NativeDiskCacheEntry) cacheMap.get(nativeDisk);
					cacheEntry.setNativeDisk(nativeDisk);
				}
			} catch (NativeException e) {
				throw new CacheUpdateException(e, FAILED_TO_READ_NATIVE_DISK_FOR_PATH, path);
			} catch (VolumeNotFoundException e) {
				throw new CacheUpdateException(e, FAILED_TO_FIND_NATIVE_DISK_FOR_PATH, path);
			}
		} else {
			// the NativeDisk for this path already exists, invoke a
			// NativeDiskCacheEntry.update() if requested so that the
			// information gets updated.

			final NativeDisk nativeDisk = pathMap.get(path);

			if (!cacheMap.containsKey(nativeDisk)) {
				cacheMap.put(nativeDisk, getNewCacheEntry(nativeDisk));
			} else if (update) {
				try {
					cacheMap.get(nativeDisk).update();
				} catch (CacheUpdateException e) {
					logger.error(e, FAILED_TO_UPDATE_CACHE_FOR_NATIVE_DISK, nativeDisk.getDevice());
				}
			}
		}
		return (NativeDiskCacheEntry) cacheMap.get(pathMap.get(path));
	}

	@Override
	protected CacheEntry<NativeDisk> getNewCacheEntry(NativeDisk key) {
		return new NativeDiskCacheEntry(key);
	}
}
