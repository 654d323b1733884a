/*
 * Reads an MBR disk: sector 0 is parsed into four primary slots, and each slot of an extended type
 * is followed through its chain of extended boot records to collect logical partitions with
 * absolute start sectors. Primary slots are kept as parsed, empty ones included; allEntries lists
 * primaries then logicals, and allValidEntries drops those of type 0. Returns null when sector 0
 * is missing or lacks the MBR signature.
 */
package com.dalralin.util.partitiontable;

import com.dalralin.util.ByteUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class MbrPartitionTable implements IPartitionTable {

	private long diskSignature;
	private Collection<MbrPartitionEntry> primaryEntries;
	private Collection<MbrPartitionEntry> logicalEntries;
	private Collection<MbrPartitionEntry> allEntries;
	private Collection<MbrPartitionEntry> allValidEntries;
	
	private MbrPartitionTable(){
	}
	public static MbrPartitionTable parsePartitionTable(ISectorReader diskSectorReader) throws IOException {
		byte[] mbr = diskSectorReader.getSector(0);
		if( mbr == null ){
			return null;
		}
		ByteUtil byteUtil = new ByteUtil();
		
		byteUtil.setBigEndian(false);
		
		MbrPartitionTableStruct mbrParser  = MbrPartitionTableStruct.parseStruct(mbr);
		
		// no MBR signature on sector 0
		if( mbrParser == null ){
			return null;
		}
		
		long diskSignature = mbrParser.getDiskSignature();
		Collection<MbrPartitionEntry> primary_entries = new ArrayList<MbrPartitionEntry>();
		primary_entries.addAll(mbrParser.getPrimaryEntries());
		Collection<MbrPartitionEntry> logical_entries = new ArrayList<MbrPartitionEntry>();
		for( MbrPartitionEntry pe : mbrParser.getPrimaryEntries() ){
			if( pe.isExtended() ){
				// Each extended primary starts its own walk with a fresh visited set, its start
				// sector serving as the base for every link in its chain.
				logical_entries.addAll(getExtendedPartitionEntries(diskSectorReader, pe.getLbaStart()));
			}
		}
		Collection<MbrPartitionEntry> all_entries = new ArrayList<MbrPartitionEntry>();
		all_entries.addAll(primary_entries);
		all_entries.addAll(logical_entries);
		
		Collection<MbrPartitionEntry> all_valid_entries = new ArrayList<MbrPartitionEntry>();
		for( MbrPartitionEntry mpe : all_entries ){
			if( !mpe.isEmpty()  ){
				all_valid_entries.add(mpe);
			}
		}
		MbrPartitionTable x = new MbrPartitionTable();

		x.diskSignature = diskSignature;
		x.primaryEntries = primary_entries;
		x.logicalEntries = logical_entries;
		x.allEntries = all_entries;
		x.allValidEntries = all_valid_entries;
		return x;
	}
	
	private static Collection<MbrPartitionEntry> getExtendedPartitionEntries(ISectorReader diskSectorReader, long lbaStart) throws IOException {
		
		return getLogicalPartitions(diskSectorReader, lbaStart, 0);
	}
	
	private static Collection<MbrPartitionEntry> getLogicalPartitions(ISectorReader diskSectorReader,long virtualBaseSector,long physicalOffsetSectors) throws IOException{
		return getLogicalPartitions(diskSectorReader, virtualBaseSector, physicalOffsetSectors, new HashSet<Long>());
	}

	/**
	 * Reads the record at base plus offset and returns an empty list if that sector was already
	 * visited, is missing or lacks the signature, which ends a looping chain. A nested extended
	 * slot's start is relative to base, so it becomes the next offset; other slots are relative to
	 * this record. Example: with base 1000, a link with start 5000 reads sector 6000, and a slot
	 * there starting at 63 becomes 6063.
	 */
	private static Collection<MbrPartitionEntry> getLogicalPartitions(ISectorReader diskSectorReader,long virtualBaseSector,long physicalOffsetSectors,Set<Long> visitedSectors) throws IOException{

		Collection<MbrPartitionEntry> extended = new ArrayList<MbrPartitionEntry>();
		long sector = virtualBaseSector+physicalOffsetSectors;
		if( !visitedSectors.add(sector) ){
			return extended;
		}
		byte[] ebr = diskSectorReader.getSector(sector);
		if( ebr == null ){
			return extended;
		}
		MbrPartitionTableStruct ebrParser  = MbrPartitionTableStruct.parseStruct(ebr);
		if( ebrParser == null ){
			return extended;
		}
		for( MbrPartitionEntry pe : ebrParser.getPrimaryEntries() ){
			if( pe.isExtended() ){
				extended.addAll(getLogicalPartitions(diskSectorReader, virtualBaseSector, pe.lbaStart, visitedSectors));
			}else{
				// Empty slots inside records are dropped, so logicalEntries never holds type-0
				// entries.
				if( !pe.isEmpty() ){
					// Each pe is freshly parsed from this record, so rewriting its start in place
					// changes no other list.
					pe.lbaStart += (physicalOffsetSectors+virtualBaseSector);
					extended.add(pe);
				}
			}
		}
		return extended;
	}

	public long getDiskSignature() {
		return diskSignature;
	}

	public Collection<MbrPartitionEntry> getPrimaryEntries() {
		return primaryEntries;
	}

	public Collection<MbrPartitionEntry> getLogicalEntries() {
		return logicalEntries;
	}

	public Collection<MbrPartitionEntry> getAllEntries() {
		return allEntries;
	}

	@Override
	public Collection<MbrPartitionEntry> getAllValidEntries() {
		return allValidEntries;
	}
	@Override
	public PartitionFormat getPartitionFormat() {
		return PartitionFormat.MBR;
	}

	
}
