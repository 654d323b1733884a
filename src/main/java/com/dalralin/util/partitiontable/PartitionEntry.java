/*
 * Decodes the same 16-byte MBR slot layout as MbrPartitionEntry into status, type, start sector
 * and sector count, without the IPartitionEntry view or the type lookups.
 */
package com.dalralin.util.partitiontable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PartitionEntry {
	
    short status;
    short partitionType;
    long lbaStartSector;
    long lbaNumSectors;
    private PartitionEntry(){}
    
    static PartitionEntry parsePartitionEntry(byte[] mbr,int offset){
    	ByteBuffer bb = ByteBuffer.wrap(mbr);
    	bb.order(ByteOrder.LITTLE_ENDIAN);
    	PartitionEntry entry = new PartitionEntry();
    	
    	bb.position(offset);
    	// Byte fields are masked to 0 to 255 and the 32-bit fields to unsigned longs, so
    	// 0xFFFFFFFF reads as 4294967295.
    	entry.status = (short)(bb.get()&0xff);
    	bb.position(offset+4);
    	entry.partitionType = (short)(bb.get()&0xff);
    	bb.position(offset+8);
    	entry.lbaStartSector = bb.getInt()&0xffffffffl;
    	bb.position(offset+12);
    	entry.lbaNumSectors = bb.getInt()&0xffffffffl;
    	return entry;
    	
    }

	public short getStatus() {
		return status;
	}

	public short getType() {
		return partitionType;
	}

	public long getLbaStartSector() {
		return lbaStartSector;
	}

	public long getLbaNumSectors() {
		return lbaNumSectors;
	}

	@Override
	public String toString(){
		StringBuffer tmp = new StringBuffer();
		tmp.append('(')
		.append("0x")
		.append(Integer.toHexString(status))
		.append(',')
		.append("0x")
		.append(Integer.toHexString(partitionType))
		.append(',')
		.append(lbaStartSector)
		.append(',')
		.append(lbaNumSectors)
		.append(')');
		return tmp.toString();
	}
}
