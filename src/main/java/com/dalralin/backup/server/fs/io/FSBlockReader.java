/*
 * Reads numbered fixed-size blocks, exposes and changes the block size, and releases the source on
 * close.
 */
package com.dalralin.backup.server.fs.io;

import java.io.IOException;

public interface FSBlockReader {
	
	public byte[] getBlock(long blockNum) throws IOException;

	public int getBlockSize();
	
	public void setBlockSize(int size);
	
	public void close() throws IOException;
}
