/*
 * Checked exception raised when a cache entry cannot be reloaded; each constructor passes its
 * message key or template, an optional cause and Serializable parameters straight to
 * LocalizedException.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.util.LocalizedException;

import java.io.Serializable;

public class CacheUpdateException extends LocalizedException {

	private static final long serialVersionUID = 1L;

	public CacheUpdateException(String msg) {
		super(msg);
	}

	public CacheUpdateException(Throwable r, String msg) {
		super(r, msg);
	}

	public CacheUpdateException(String msgTemplate, Serializable ... params) {
		super(msgTemplate, params);
	}

	public CacheUpdateException(Throwable r, String msgTemplate, Serializable ... params) {
		super(r, msgTemplate, params);
	}
}
