/*
 * On-disk record with a byte size, loaded from a buffer offset.
 */
package com.dalralin.backup.server.fs;

public interface DiskStructure {

	public int getDataSize();

	public void loadFromBuffer(byte[] bytes, int offset) throws FsException;
}
