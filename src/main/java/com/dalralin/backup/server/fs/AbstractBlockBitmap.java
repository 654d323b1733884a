/*
 * Default allocation searches built on next and isAllocated. The scan steps forward with next
 * until it reaches a block in the wanted state, and returns -1 once next returns -1.
 */
package com.dalralin.backup.server.fs;

import java.io.IOException;

public abstract class AbstractBlockBitmap implements BlockBitmap {
	@Override
	public long nextAllocated(long blockNumber) throws FsException, IOException {
		// The starting block itself is never tested; the search begins at next(blockNumber).
		long nextAllocated = next(blockNumber);
		while (nextAllocated != -1) {
			if (isAllocated(nextAllocated)) {
				return nextAllocated;
			}
			nextAllocated = next(nextAllocated);
		}
		return -1;
	}


	@Override
	public long nextUnAllocated(long blockNumber) throws FsException, IOException {
		long nextUnAllocated = next(blockNumber);
		while (nextUnAllocated != -1) {
			if (!isAllocated(nextUnAllocated)) {
				return nextUnAllocated;
			}
			nextUnAllocated = next(nextUnAllocated);
		}
		return -1;
	}
	
	@Override
	public long getFirstBlock() throws FsException, IOException {
		return 0;
	}

}
