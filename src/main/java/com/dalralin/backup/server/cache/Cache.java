package com.dalralin.backup.server.cache;

/**
 * A cache of storage information kept up to date in the background, started
 * and shut down by the StorageCacheWrapper.
 */
public interface Cache<K> {
	public void start();

	public void shutdown();

	public CacheEntry<K> getCacheEntry(K key);

	public void updateCacheEntry(K key) throws CacheUpdateException;
}
