/*
 * Decodes one MBR-style sector of at least 512 bytes: the 16-bit value at 510 must be 0xAA55, the
 * 32-bit disk signature sits at 440, and four 16-byte slots follow from 446. It is used for sector
 * 0 and for each extended boot record.
 */
package com.dalralin.util.partitiontable;

import com.dalralin.util.ByteUtil;

import java.util.ArrayList;
import java.util.Collection;

public class MbrPartitionTableStruct {
	public static final int MBR_SIGNATURE_OFFSET = 510;
	public static final int DISK_SIGNATURE_OFFSET = 440;
	public static final int TABLE_OFFSET = 446;
	public static final int PARTITION_ENTRY_SIZE = 16;
	public static final int NUM_PHYSICAL_PARTITION_ENTRIES = 4;
	private Collection<MbrPartitionEntry> primaryEntries;
	long diskSignature;
	
	public static MbrPartitionTableStruct parseStruct(byte[] mbr)
	{
		ByteUtil byteUtil = new ByteUtil();
		
		byteUtil.setBigEndian(false);
		
		// A null result tells callers the sector carries no MBR signature.
		if(byteUtil.getU16(mbr, MBR_SIGNATURE_OFFSET) != 0xAA55) {
			return null;
		}

		long diskSignature = byteUtil.getU32(mbr, DISK_SIGNATURE_OFFSET);
		
		
		Collection<MbrPartitionEntry> physical_entries = new ArrayList<MbrPartitionEntry>();
		
		// Slots start at 446, 462, 478 and 494; all four are kept, empty ones included.
		for(int i=0;i<NUM_PHYSICAL_PARTITION_ENTRIES;i++) {
			MbrPartitionEntry mbrPartitionEntry = MbrPartitionEntry.parsePartitionEntry(mbr,  TABLE_OFFSET + i*PARTITION_ENTRY_SIZE);
			physical_entries.add(mbrPartitionEntry);
		}
		MbrPartitionTableStruct r = new MbrPartitionTableStruct();
		r.diskSignature = diskSignature;
		r.primaryEntries = physical_entries;
		return r;
	}
	public Collection<MbrPartitionEntry> getPrimaryEntries() {
		return primaryEntries;
	}
	public long getDiskSignature() {
		return diskSignature;
	}
	
}
