package com.dalralin.backup.server.fs;

/**
 * Marker type with nothing beyond FsObject.
 */
public interface Socket extends FsObject {
	// no additional unix socket specific data
}
