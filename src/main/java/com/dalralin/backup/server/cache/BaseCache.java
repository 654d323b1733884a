/*
 * Keeps cache entries in a concurrent map keyed by K. getCacheEntry builds and loads an entry the
 * first time a key is read, while updateCacheEntry builds one if needed and reloads it on every
 * call. start launches a daemon thread that calls the subclass's update and then waits on the stop
 * flag for updateInterval milliseconds. shutdown sets the flag and notifies while holding the
 * flag's monitor, so a waiting thread wakes at once, and then joins that thread. start and
 * shutdown are synchronized on the cache, and a second start while a thread exists has no effect.
 */
package com.dalralin.backup.server.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * A cache whose entries are kept in {@link #cacheMap}. {@link #start()} runs
 * {@link #update(AtomicBoolean)} in a background thread every
 * {@link #updateInterval} milliseconds until {@link #shutdown()}.
 */
public abstract class BaseCache<K> implements Cache<K> {
	private static final Logger logger = LoggerFactory.getLogger(BaseCache.class);

	@I18NMessage("Failed to update cache entry ''{0}''")
	public static final String FAILED_TO_UPDATE_CACHE_ENTRY = "Errors.Main.failed-to-update-cache-entry";

	/**
	 * ConcurrentHashMap lets the update thread and callers read and replace entries at the same
	 * time; it accepts no null keys or values.
	 */
	protected Map<K, CacheEntry<K>> cacheMap = new ConcurrentHashMap<K, CacheEntry<K>>();

	/**
	 * Sixty seconds (60 * 1000 = 60000 ms) pass between the end of one update run and the start of
	 * the next.
	 */
	protected long updateInterval = 60 * 1000L;

	/**
	 * The flag is both the loop condition and the monitor the update thread waits on; shutdown
	 * sets it inside synchronized(stop) before notifyAll, so the wakeup cannot slip past a thread
	 * that is about to wait.
	 */
	protected final AtomicBoolean stop = new AtomicBoolean(false);

	protected Thread updateThread = null;

	/**
	 * Updates the cache; returns early once stop is set.
	 */
	public abstract void update(AtomicBoolean stop);

	protected abstract CacheEntry<K> getNewCacheEntry(K key);

	@Override
	public CacheEntry<K> getCacheEntry(K key) {
		CacheEntry<K> entry = cacheMap.get(key);
		// If two callers miss the same key at the same moment, each builds and loads an entry, and
		// the later put replaces the earlier one.
		if (entry == null) {
			entry = getNewCacheEntry(key);
			try {
				entry.update();
			} catch (CacheUpdateException e) {
				// A failed first load is only logged, and the entry is still stored and returned,
				// so callers can get an entry whose update failed.
				logger.error(e, FAILED_TO_UPDATE_CACHE_ENTRY, key);
			}
			cacheMap.put(key, entry);
		}
		return entry;
	}

	@Override
	public void updateCacheEntry(K key) throws CacheUpdateException {
		CacheEntry<K> entry = cacheMap.get(key);
		if (entry == null) {
			entry = getNewCacheEntry(key);
			cacheMap.put(key, entry);
		}
		// Unlike getCacheEntry, a failure here reaches the caller, and the new entry is already in
		// the map by then.
		entry.update();
	}

	@Override
	public synchronized void start() {
		// Only one update thread runs at a time, so a repeated start is ignored.
		if (updateThread != null) {
			return;
		}
		// Cleared so that a cache that was shut down can be started again.
		stop.set(false);
		updateThread = new Thread(getClass().getSimpleName()) {
			@Override
			public void run() {
				while (!stop.get()) {
					update(stop);
					synchronized (stop) {
						// The flag is checked again under the monitor, so a shutdown that set it
						// during update is seen here and the thread does not wait for the full
						// interval.
						if (stop.get()) {
							break;
						}
						try {
							stop.wait(updateInterval);
						} catch (InterruptedException e) {
							// An interrupt ends the loop even if stop was never set.
							break;
						}
					}
				}
			}
		};
		// As a daemon, the thread does not keep the JVM alive if shutdown is never called.
		updateThread.setDaemon(true);
		updateThread.start();
	}

	@Override
	public synchronized void shutdown() {
		if (updateThread == null) {
			return;
		}
		synchronized (stop) {
			stop.set(true);
			stop.notifyAll();
		}
		try {
			// Waits for the current update run to see stop and return, so a long update delays
			// shutdown until it checks the flag.
			updateThread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller; updateThread is still cleared below.
			Thread.currentThread().interrupt();
		}
		updateThread = null;
	}
}
