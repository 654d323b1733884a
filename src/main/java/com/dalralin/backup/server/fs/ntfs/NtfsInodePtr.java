package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.InodePtr;

/**
 * NTFS Inode pointer implmementation.
 * Identifies an inode by its MFT entry number.
 * 
 */
public class NtfsInodePtr implements InodePtr {

	/**
	 * Inode/MFT entry for this inode pointer.
	 */
	private long inodeNumber;
	
	/**
	 * NTFS Inode Pointer.
	 * @param inodeNumber MFT entry for this inode pointer.
	 */
	public NtfsInodePtr(long inodeNumber) {
		this.inodeNumber = inodeNumber;
	}
	
	/**
	 * Gets the MFT entry number for this Inode Pointer.
	 * @return MFT entry number for the Inode Pointer.
	 */
	public long getNumber() {
		return inodeNumber;
	}

	/**
	 * Test equality of this object with another InodePtr object.
	 * InodePtr objects are equal if their numbers are the same.
	 * 
	 * @return Returns <code>true</code> if the object is an NtfsInodePtr with the same
	 * number. Otherwise, <code>false</code>. 
	 */
	public boolean equals(Object obj) {
		if(!(obj instanceof NtfsInodePtr)) {
			return false;
		} else {
			// Only the MFT entry number takes part in equality. A subclass instance with the same
			// number also compares equal.
			return (((NtfsInodePtr) obj).getNumber() == getNumber());
		}
	}

	/**
	 * Generates a hash code for this NTFS Inode Pointer.
	 * Simple hash code generation in order to make non-equal 
	 * objects different.
	 *
	 * @return Returns a simple hash code representing this object.
	 */
	public int hashCode() {
		// The cast keeps the low 32 bits, so numbers 2^32 apart collide. For example, 1 and
		// 4294967297 both hash to 1. Equal pointers still always hash alike.
		return (int) getNumber();
	}

	/**
	 * String representation of this NTFS Inode Pointer.
	 * 
	 * @return String representation of this NTFS Inode Pointer.
	 */
	public String toString() {
		return Long.toString(inodeNumber);
	}
	
}
