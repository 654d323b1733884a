/*
 * Collects a directory's entries from its directory items into a name-keyed TreeMap that uses the
 * inherited comparator. It also keeps each item's block pointer so the raw directory data can be
 * streamed. add is called once per item, and the getters reflect everything added so far.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.BaseDirectory;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.BlockPointerInputStream;
import com.dalralin.backup.server.fs.io.FSBlockReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReiserDirectory extends BaseDirectory {

	// contains reference to inodes, but does not contain slack space
	private TreeMap<String, InodePtr> dirMap = new TreeMap<String, InodePtr>(DEFAULT_INODE_PTR_MAP_SORT);
	private List<BlockPointer> blkPointerList = new ArrayList<BlockPointer>();
	private List<BlockPointer> slackList = new ArrayList<BlockPointer>();

	private FSBlockReader reader;

	public ReiserDirectory(FSBlockReader reader_) {
		reader = reader_;
	}

	/**
	 * Each entry becomes a KeyV2 that points at the entry's stat data, with offset 0 and
	 * TYPE_STAT_DATA. A repeated name replaces the earlier mapping.
	 */
	public void add(DirectoryItem item) {
		DirEntry entries[] = item.getEntries();
		for (int i = 0; i < entries.length; ++i) {
			Key key = new KeyV2();
			key.setParentDirId(entries[i].getParentDirId());
			key.setObjectId(entries[i].getObjectId());
			key.setOffset(0);
			key.setType(Key.TYPE_STAT_DATA);
			dirMap.put(entries[i].getName(), key);
		}
		// One pointer per item, kept in add order, so getData streams the items in that order.
		blkPointerList.add(item.getBlockPointer());
	}

	/**
	 * Returns the live map, so later add calls are visible through it.
	 */
	public Map<String, InodePtr> getInodePtrMap() {
		return dirMap;
	}

	public int getStreamType() {
		return 1;
	}

	public String getStreamName() {
		return "";
	}

	/**
	 * Each call builds a new stream over the current pointer list.
	 */
	public BlockPointerInputStream getData() {
		return new BlockPointerInputStream(reader, blkPointerList);
	}

	public BlockPointerInputStream getSlack() {
		return new BlockPointerInputStream(reader, slackList);
	}
}
