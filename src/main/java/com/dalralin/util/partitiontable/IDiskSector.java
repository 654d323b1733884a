/*
 * Contract for a sector's number and its raw bytes.
 */
package com.dalralin.util.partitiontable;

public interface IDiskSector {
	public byte[] getData();
	public long getSectorNum();
}
