/*
 * Source of raw sectors by number, together with its sector size in bytes.
 */
package com.dalralin.util.partitiontable;

import java.io.IOException;

public interface ISectorReader {

	public abstract byte[] getSector(long sectorNum) throws IOException;

	public abstract int getSectorSize();

	
	public abstract void close() throws IOException;

}
