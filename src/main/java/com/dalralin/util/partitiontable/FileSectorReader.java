/*
 * Reads fixed-size sectors from a RandomAccessFile, sector n starting at byte n times sectorSize
 * plus offset.
 */
package com.dalralin.util.partitiontable;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSectorReader implements ISectorReader {
	protected RandomAccessFile file;
	protected int sectorSize = 512;
	protected long offset;
	
	public FileSectorReader( RandomAccessFile file, int sectorSize) {
		this(file, sectorSize, 0);
	}
	
	public FileSectorReader( RandomAccessFile file, int sectorSize, long offset) {
		this.file = file;
		this.sectorSize = sectorSize;
		this.offset = offset;
	}
	
	@Override
	public int getSectorSize() {
		return sectorSize;
	}
	
	public synchronized void setSectorSize(int x){
		this.sectorSize = x;
	}
	
	private byte[] getSectorFromDisk(long sectorNum) throws IOException{
		byte[] data = new byte[sectorSize];
		// Sector 3 at size 512 with offset 1024 seeks to byte 2560; readFully throws rather than
		// returning a short array.
		file.seek(sectorNum*sectorSize+offset);
		file.readFully(data);
		return data;
	}

	@Override
	public synchronized byte[] getSector(long sectorNum) throws IOException{
		return getSectorFromDisk(sectorNum);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}

}
