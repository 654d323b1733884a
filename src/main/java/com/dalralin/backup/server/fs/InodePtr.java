/*
 * Reference to an inode that exposes a numeric value.
 */
package com.dalralin.backup.server.fs;

public interface InodePtr {
	public long getNumber();
}
