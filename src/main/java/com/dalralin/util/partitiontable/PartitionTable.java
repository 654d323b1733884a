/*
 * Chooses between GPT and MBR parsing from the four primary slots in sector 0, then hands off to
 * the chosen parser, which reads sector 0 again.
 */
package com.dalralin.util.partitiontable;

import com.dalralin.util.ByteUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class PartitionTable {

	private PartitionTable(){}

	public static IPartitionTable parsePartitionTable(ISectorReader diskSectorReader) throws IOException {
		byte[] mbr = diskSectorReader.getSector(0);
		// Returns null when sector 0 is missing or lacks the MBR signature.
		if( mbr == null ){
			return null;
		}
		ByteUtil byteUtil = new ByteUtil();
		
		byteUtil.setBigEndian(false);
		
		MbrPartitionTableStruct mbrParser  = MbrPartitionTableStruct.parseStruct(mbr);
		
		if( mbrParser == null ){
			return null;
		}

		Collection<MbrPartitionEntry> primary_entries = new ArrayList<MbrPartitionEntry>();
		primary_entries.addAll(mbrParser.getPrimaryEntries());
		int count_partition_entries_with_gpt_types = 0;
		int count_partition_entries_empty =0;
		for( MbrPartitionEntry pe : mbrParser.getPrimaryEntries() ){
			if( pe.getType() == MbrPartitionEntry.PART_TYPE_GPT ){
				count_partition_entries_with_gpt_types++;
			}
			if( pe.getType() == MbrPartitionEntry.PART_TYPE_EMPTY ){
				count_partition_entries_empty++;
			}
		}
		// a protective MBR holds one GPT entry and three empty ones
		if( count_partition_entries_with_gpt_types == 1 && count_partition_entries_empty==3  ){
			// The GPT result can itself be null when sector 1 lacks the GPT signature.
			return GptPartitionTable.parsePartitionTable(diskSectorReader);
		}
		
		return MbrPartitionTable.parsePartitionTable(diskSectorReader);

	}
	
}
