/*
 * Keeps one VolumeCacheEntry per Volume in the shared cacheMap, through a single instance returned
 * by getInstance. start() fills the map from all persisted volumes and then subscribes to the
 * volume event queue. Created or updated volumes get an entry if they lack one and are refreshed
 * through updateCacheEntry. Deleted or removed volumes lose their entry, and a removal event fires
 * only if an entry existed. update(stop) and shutdown() do nothing, so the map changes only
 * through start() and events.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.event.Event;
import com.dalralin.backup.server.event.EventListener;
import com.dalralin.backup.server.event.EventQueues;
import com.dalralin.backup.server.event.VolumeEvent;
import com.dalralin.backup.server.facade.EventFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.pojo.Volume;

import java.util.concurrent.atomic.AtomicBoolean;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class VolumeCache extends BaseCache<Volume> {
	protected static final Logger logger = LoggerFactory.getLogger(VolumeCache.class);
	protected static final VolumeCache instance = new VolumeCache();
	
	@I18NMessage("Failed to initialize cache for volume ''{0}''")
	public static final String FAILED_TO_INIT_CACHE_FOR_VOLUME = "Errors.Main.failed-to-init-cache-for-volume";
	
	@I18NMessage("Failed to update cache for volume ''{0}''")
	public static final String FAILED_TO_UPDATE_CACHE_FOR_VOLUME = "Errors.Main.failed-to-update-cache-for-volume";
	
	
	/**
	 * This does nothing: volume entries are refreshed by events, not by the periodic pass.
	 */
	@Override
	public void update(AtomicBoolean stop) {
	}


	@Override
	protected CacheEntry<Volume> getNewCacheEntry(Volume key) {
		return new VolumeCacheEntry(key);
	}

	protected VolumeCache () {
	}

	public static VolumeCache getInstance () {
		return instance;
	}

	@Override
	public void shutdown () {
		// nothing to do here
	}

	@Override
	public void start () {
		// Existing volumes are loaded before the listener is attached, and the listener handles
		// later changes.
		initCache();

		// subscribe to Volume events
		EventQueues.lookup("volumeEventQueue", true).subscribe(new EventListener() {

			@Override
			public void onEvent (Event event) {
				String type = event.getName();

				// Event names other than these four are ignored.
				if (type.equals("volumeCreated") || type.equals("volumeUpdated")) {
					Volume volume = ((VolumeEvent) event).getVolume();
					
					// see if we already have an existing cache entry for the given volume
					if (!cacheMap.containsKey(volume)) {
						// it doesn't, put one in
						cacheMap.put(volume, new VolumeCacheEntry(volume));
					}
					// update the VolumeCacheEntry
					try {
						// A failed refresh is logged with the volume's description, and the entry
						// stays in the map.
						updateCacheEntry(volume);
					} catch (CacheUpdateException e) {
						logger.error(e, FAILED_TO_UPDATE_CACHE_FOR_VOLUME, volume.getDescription());
					}
				} else if (type.equals("volumeDeleted") || type.equals("volumeRemoved")) {
					// get the VolumeCacheEntry for this Volume and
					// remove it from the cacheMap
					Volume volume = ((VolumeEvent) event).getVolume();
					// remove returns the old entry, or null if none was cached, which prevents a
					// removal event for an unknown volume.
					VolumeCacheEntry volumeCacheEntry = (VolumeCacheEntry) cacheMap.remove(volume);

					if (volumeCacheEntry != null) {
						EventFacade.fireVolumeCacheEntryRemoved(volumeCacheEntry);
					}
				}
			}
		});
	}

	protected void initCache () {
		// for each of the volumes
		for (Volume volume : EntityManagerFacade.findAllPOJO(Volume.class)) {
			// An entry that is already present, for example if start() runs twice, is kept and
			// only refreshed.
			if (cacheMap.get(volume) == null) {
				// create a new cache entry
				cacheMap.put(volume, new VolumeCacheEntry(volume));
			}

			// update the VolumeCacheEntry
			try {
				// Each failure is logged and skipped, so one bad volume does not stop the rest
				// from loading.
				updateCacheEntry(volume);
			} catch (CacheUpdateException e) {
				logger.error(e, FAILED_TO_INIT_CACHE_FOR_VOLUME, volume.getDescription());
			}
		}
	}
}
