/*
 * A directory whose entries are a name to inode pointer map; callers add or remove entries by
 * editing the returned map itself.
 */
package com.dalralin.backup.server.fs.fakefs;

import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.InodePtr;

import java.util.HashMap;
import java.util.Map;

public class FakeDirectory implements Directory {
	Map<String,InodePtr> inodePtrMap = new HashMap<String,InodePtr>();

	@Override
	public Map<String, InodePtr> getInodePtrMap() {
		return inodePtrMap;
	}

}
