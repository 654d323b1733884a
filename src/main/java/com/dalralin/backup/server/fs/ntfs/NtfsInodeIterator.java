package com.dalralin.backup.server.fs.ntfs;

import java.util.Iterator;

/**
 * NTFS Inode iterator class.
 * This iterator generates NTFS Inode Pointers for each Inode to be iterated through,
 * from zero up to the given number of inodes.
 *
 */
public class NtfsInodeIterator implements Iterator<NtfsInodePtr> {

	/**
	 * Number of inodes to iterate.
	 */
	private long numInodes;
	
	/**
	 * Next inode number.
	 */
	private long nextInode;
	
	/**
	 * Constructs a new Inode Iterator.
	 * Sets the number of total possible inodes to iterate.
	 * 
	 * @param numInodes Number of possible total inodes to iterate
	 */
	public NtfsInodeIterator(long numInodes) {
		this.numInodes = numInodes;
		this.nextInode = 0;
	}

	/**
	 * Check if this iterator has more inodes.
	 * 
	 * @return Returns <code>true</code> if the iterator has more inode numbers. Otherwise, <code>false</code>.
	 */
	public boolean hasNext()
	{
		// Produces numbers 0 through numInodes - 1. A numInodes of zero or less yields nothing.
		return (nextInode < numInodes);
	}
	
	/**
	 * Gets the next inode from the iterator.
	 * 
	 * @return Returns a NTFS Inode Pointer for the next iterated inode number.
	 */
	public NtfsInodePtr next() {
		// This does not check hasNext(), so callers must. Past the end it keeps returning higher
		// numbers.
		return new NtfsInodePtr(nextInode++);
	}

	/**
	 * Remove not supported. Throws an UnsupportedOperationException.
	 */
	public void remove() {
		throw new UnsupportedOperationException("Remove not supported.");
	}

	
	
}
