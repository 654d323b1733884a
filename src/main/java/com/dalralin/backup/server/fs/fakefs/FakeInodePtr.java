/*
 * An inode pointer holding just a number; equals matches only other FakeInodePtr instances with
 * the same number.
 */
package com.dalralin.backup.server.fs.fakefs;

import com.dalralin.backup.server.fs.InodePtr;

public class FakeInodePtr implements InodePtr {
	private long inodeNumber;
	
	public FakeInodePtr(long inodeNum) {
		this.inodeNumber = inodeNum;
	}
	@Override
	public long getNumber() {
		return this.inodeNumber;
	}

	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof FakeInodePtr)){
			return false;
		}
		
		return ((FakeInodePtr)obj).getNumber() == this.getNumber();
	}
	
	@Override
	public int hashCode(){
		// The cast keeps the low 32 bits, so 1 and 2^32+1 hash alike.
		return (int)this.getNumber();
	}
}
