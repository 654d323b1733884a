/*
 * Directory object that maps each entry name to an inode pointer.
 */
package com.dalralin.backup.server.fs;

import java.util.Map;

public interface Directory extends FsObject {
	public Map<String,InodePtr> getInodePtrMap();
}
