/*
 * Pairs a sector number with its bytes as given; getData returns that same array, so edits to it
 * are shared.
 */
package com.dalralin.util.partitiontable;

public class DiskSector implements IDiskSector{
	private long sectorNumber;
	private byte[] data;
	public DiskSector(long sectorNumber,byte[] data){
		this.sectorNumber = sectorNumber;
		this.data = data;
	}
	@Override
	public byte[] getData() {
		return this.data;
	}

	@Override
	public long getSectorNum() {
		return this.sectorNumber;
	}

}
