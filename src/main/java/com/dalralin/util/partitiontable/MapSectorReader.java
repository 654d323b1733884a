/*
 * Serves sectors from a map keyed by sector number; an absent key yields null, which the table
 * parsers treat as a missing sector and either stop or return null.
 */
package com.dalralin.util.partitiontable;

import java.io.IOException;
import java.util.Map;

public class MapSectorReader implements ISectorReader {
	Map<Long, byte[]> sectorMap;
	
	int sectorSize;

	public MapSectorReader(Map<Long, byte[]> sectorMap, int sectorSize) {
		super();
		this.sectorMap = sectorMap;
		this.sectorSize = sectorSize;
	}

	@Override
	public void close() throws IOException{
		//no-op
	}
	@Override
	public byte[] getSector(long sectorNum) throws IOException{
		return sectorMap.get(sectorNum);
	}

	@Override
	public int getSectorSize() {
		return this.sectorSize;
	}

}
