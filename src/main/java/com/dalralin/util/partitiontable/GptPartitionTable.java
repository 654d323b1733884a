/*
 * Reads a GPT: sector 1 must start with the signature, and the header then gives the first sector
 * of the entry array, the number of entries and the size of each. The loop walks the entries in
 * order, reading a new sector only when an entry falls in one not yet loaded, and keeps those
 * whose type is not TYPE_UNUSED. Returns null when sector 0 or the header is missing or the
 * signature differs.
 */
package com.dalralin.util.partitiontable;

import com.dalralin.util.ByteUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class GptPartitionTable implements IPartitionTable {
	public static final long GPT_HEADER_SECTOR = 1;
	public static final long GPT_SIGNATURE = 0x5452415020494645L; // "EFI PART"
	public static final int ENTRY_LBA_OFFSET = 72;
	public static final int NUM_ENTRIES_OFFSET = 80;
	public static final int ENTRY_SIZE_OFFSET = 84;

	private Collection<GptPartitionEntry> allValidEntries;

	private GptPartitionTable(){
	}

	public static GptPartitionTable parsePartitionTable(ISectorReader diskSectorReader) throws IOException {
		// Sector 0 is only checked for presence here.
		byte[] mbr = diskSectorReader.getSector(0);
		if( mbr == null ){
			return null;
		}
		ByteUtil byteUtil = new ByteUtil();
		
		byteUtil.setBigEndian(false);

		byte[] header = diskSectorReader.getSector(GPT_HEADER_SECTOR);
		// no GPT header on sector 1
		if( header == null || byteUtil.getU64(header, 0) != GPT_SIGNATURE ){
			return null;
		}
		long entryLba = byteUtil.getU64(header, ENTRY_LBA_OFFSET);
		long numEntries = byteUtil.getU32(header, NUM_ENTRIES_OFFSET);
		long entrySize = byteUtil.getU32(header, ENTRY_SIZE_OFFSET);
		int sectorSize = diskSectorReader.getSectorSize();

		Collection<GptPartitionEntry> all_valid_entries = new ArrayList<GptPartitionEntry>();
		long sectorNum = -1;
		byte[] sector = null;
		for( long i=0; i<numEntries; i++ ){
			long pos = i*entrySize;
			// With entryLba 2, entry size 128 and 512-byte sectors, entry 5 sits at byte 640, so
			// it is read from sector 3 at offset 128.
			if( entryLba+pos/sectorSize != sectorNum ){
				sectorNum = entryLba+pos/sectorSize;
				sector = diskSectorReader.getSector(sectorNum);
				// the entry array ends with the sectors that were read
				if( sector == null ){
					break;
				}
			}
			GptPartitionEntry gpe = GptPartitionEntry.parsePartitionEntry(sector, (int)(pos%sectorSize));
			if( !gpe.isEmpty() ){
				all_valid_entries.add(gpe);
			}
		}
		GptPartitionTable x = new GptPartitionTable();
		x.allValidEntries = all_valid_entries;
		return x;
	}
	
	@Override
	public Collection<GptPartitionEntry> getAllValidEntries() {
		return allValidEntries;
	}

	@Override
	public PartitionFormat getPartitionFormat() {
		return PartitionFormat.GPT;
	}

}
