/*
 * Allocation map over a file system's blocks. It reports whether a block is in use and steps from
 * one block number to the next.
 */
package com.dalralin.backup.server.fs;

import java.io.IOException;

public interface BlockBitmap {
	public boolean isAllocated(long blockNumber) throws FsException, IOException;
	public long next(long lastBlockAllocated) throws FsException, IOException;
	public long nextAllocated(long lastBlockAllocated) throws FsException, IOException;
	public long nextUnAllocated(long lastBlockAllocated) throws FsException, IOException;
	public long getFirstBlock() throws FsException, IOException;
	public long getNumBlocks() throws FsException, IOException;
	
}
