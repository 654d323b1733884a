package com.dalralin.backup.server.cache;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of a {@link Cache}.
 */
public interface CacheEntry<K> extends Serializable {
	/**
	 * Reloads the entry.
	 *
	 * @return true if what the entry holds changed
	 */
	public boolean update() throws CacheUpdateException;

	public Date getLastCheck();
}
