package com.dalralin.util.partitiontable;

import com.dalralin.util.ByteUtil;

import java.io.IOException;
import java.util.Collection;

public class GptPartitionTable implements IPartitionTable {

	public static GptPartitionTable parsePartitionTable(ISectorReader diskSectorReader) throws IOException {
		byte[] mbr = diskSectorReader.getSector(0);
		if( mbr == null ){
			return null;
		}
		ByteUtil byteUtil = new ByteUtil();
		
		byteUtil.setBigEndian(false);
		
		return new GptPartitionTable();
	}
	
	@Override
	public Collection<? extends IPartitionEntry> getAllValidEntries() {
		return null;
	}

	@Override
	public PartitionFormat getPartitionFormat() {
		return PartitionFormat.GPT;
	}

}
