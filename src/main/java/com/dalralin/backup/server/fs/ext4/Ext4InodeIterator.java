/*
 * Yields inode pointers in ascending order from 1 up to and including the superblock's inode
 * count, whether or not each inode is in use.
 */
package com.dalralin.backup.server.fs.ext4;

import java.util.Iterator;

public class Ext4InodeIterator implements Iterator<Ext4InodePtr> {

	private Ext4SuperBlock sb;
	private long nextInode;

	public Ext4InodeIterator(Ext4SuperBlock sb) {
		this.sb = sb;
		nextInode = 1L; // inodes start at 1
	}

	public boolean hasNext() {
		return nextInode <= sb.getInodeCount();
	}

	public Ext4InodePtr next() {
		return new Ext4InodePtr(nextInode++);
	}

	/**
	 * The iteration is read-only, so removal always throws.
	 */
	public void remove() {
		throw new UnsupportedOperationException("Remove not supported.");
	}

}
