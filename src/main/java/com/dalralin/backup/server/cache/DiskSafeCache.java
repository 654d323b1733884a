/*
 * Caches one DiskSafeCacheEntry per disk safe pointer in a single shared instance. Each background
 * run reloads the entry of every pointer found in the database, then drops the entries whose
 * pointer was not found and fires a removal event for each one. start also subscribes to the disk
 * safe event queue: an event naming a deleted or removed disk safe drops that entry at once, and
 * any other disk safe event reloads that one entry.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.event.DiskSafeEvent;
import com.dalralin.backup.server.event.Event;
import com.dalralin.backup.server.event.EventListener;
import com.dalralin.backup.server.event.EventQueues;
import com.dalralin.backup.server.facade.EventFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * The data and size of every disk safe, refreshed in the background and when
 * a disk safe event says one changed.
 */
public class DiskSafeCache extends BaseCache<DiskSafePointer> {
	protected static final Logger logger = LoggerFactory.getLogger(DiskSafeCache.class);
	protected static final DiskSafeCache instance = new DiskSafeCache();

	@I18NMessage("Failed to update cache for disk safe ''{0}''")
	public static final String FAILED_TO_UPDATE_CACHE_FOR_DISK_SAFE = "Errors.Main.failed-to-update-cache-for-disk-safe";

	protected DiskSafeCache() {
	}

	public static DiskSafeCache getInstance() {
		return instance;
	}

	@Override
	protected CacheEntry<DiskSafePointer> getNewCacheEntry(DiskSafePointer key) {
		return new DiskSafeCacheEntry(key);
	}

	@Override
	public void update(AtomicBoolean stop) {
		List<DiskSafePointer> pointers = EntityManagerFacade.findAllPOJO(DiskSafePointer.class);
		Set<DiskSafePointer> found = new HashSet<DiskSafePointer>();
		for (DiskSafePointer pointer : pointers) {
			// Returning early on stop also skips the removal pass, so an interrupted run drops no
			// entries.
			if (stop.get()) {
				return;
			}
			found.add(pointer);
			try {
				// A failure on one disk safe is logged and does not stop the others from being
				// updated.
				updateCacheEntry(pointer);
			} catch (CacheUpdateException e) {
				logger.error(e, FAILED_TO_UPDATE_CACHE_FOR_DISK_SAFE, pointer.getDiskSafePath());
			}
		}
		// The key set is copied first so entries can be removed from cacheMap during the loop;
		// pointers are matched through their equals and hashCode.
		for (DiskSafePointer pointer : new HashSet<DiskSafePointer>(cacheMap.keySet())) {
			if (!found.contains(pointer)) {
				removeCacheEntry(pointer);
			}
		}
	}

	protected void removeCacheEntry(DiskSafePointer pointer) {
		// The removal event fires only when an entry was actually there, so removing the same
		// pointer a second time fires nothing.
		DiskSafeCacheEntry entry = (DiskSafeCacheEntry) cacheMap.remove(pointer);
		if (entry != null) {
			EventFacade.fireDiskSafeCacheEntryRemoved(entry);
		}
	}

	@Override
	public void start() {
		// A listener is subscribed on each call to start, including a repeated call that
		// super.start then ignores.
		EventQueues.lookup("diskSafeEventQueue", true).subscribe(new EventListener() {
			@Override
			public void onEvent(Event event) {
				if (!(event instanceof DiskSafeEvent)) {
					return;
				}
				String type = event.getName();
				DiskSafePointer pointer = ((DiskSafeEvent) event).getDiskSafePointer();
				// Names are compared exactly, and any other name, even an unknown one, leads to a
				// reload.
				if (type.equals("diskSafeDeleted") || type.equals("diskSafeRemoved")) {
					removeCacheEntry(pointer);
				} else {
					try {
						updateCacheEntry(pointer);
					} catch (CacheUpdateException e) {
						logger.error(e, FAILED_TO_UPDATE_CACHE_FOR_DISK_SAFE, pointer.getDiskSafePath());
					}
				}
			}
		});
		super.start();
	}
}
