/*
 * Parses one GPT partition entry from a byte array: the type GUID becomes an uppercase text
 * string, and the first and last LBAs are read as little-endian longs. That text form is what
 * isEmpty compares to TYPE_UNUSED and what getFriendlyType looks up in typeTable.
 */
package com.dalralin.util.partitiontable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class GptPartitionEntry implements IPartitionEntry {
	public static final int TYPE_GUID_OFFSET = 0;
	public static final int FIRST_LBA_OFFSET = 32;
	public static final int LAST_LBA_OFFSET = 40;
	public static final String TYPE_UNUSED = "00000000-0000-0000-0000-000000000000";

	/**
	 * Keys are uppercase GUID strings in the same form parseGuid produces, so a lookup matches
	 * only that form.
	 */
	public static final Map<String, String> typeTable = new HashMap<String, String>();
	static{
		typeTable.put("C12A7328-F81F-11D2-BA4B-00A0C93EC93B", "EFI System");
		typeTable.put("024DEE41-33E7-11D3-9D69-0008C781F39F", "MBR partition scheme");
		typeTable.put("21686148-6449-6E6F-744E-656564454649", "BIOS boot");
		typeTable.put("E3C9E316-0B5C-4DB8-817D-F92DF00215AE", "Microsoft reserved");
		typeTable.put("EBD0A0A2-B9E5-4433-87C0-68B6B72699C7", "Microsoft basic data");
		typeTable.put("5808C8AA-7E8F-42E0-85D2-E1E90434CFB3", "Microsoft LDM metadata");
		typeTable.put("AF9B60A0-1431-4F62-BC68-3311714A69AD", "Microsoft LDM data");
		typeTable.put("DE94BBA4-06D1-4D40-A16A-BFD50179D6AC", "Windows recovery");
		typeTable.put("0FC63DAF-8483-4772-8E79-3D69D8477DE4", "Linux filesystem");
		typeTable.put("0657FD6D-A4AB-43C4-84E5-0933C84B4F4F", "Linux swap");
		typeTable.put("E6D6D379-F507-44C2-A23C-238F2A3DF928", "Linux LVM");
		typeTable.put("A19D880F-05FC-4D3B-A006-743F0F84911E", "Linux RAID");
		typeTable.put("933AC7E1-2EB4-4F13-B844-0E14E2AEF915", "Linux /home");
		typeTable.put("3B8F8425-20E0-4F3B-907F-1A25A76F98E8", "Linux /srv");
		typeTable.put("8DA63339-0007-60C0-C436-083AC8230908", "Linux reserved");
		typeTable.put("48465300-0000-11AA-AA11-00306543ECAC", "Apple HFS+");
		typeTable.put("516E7CB4-6ECF-11D6-8FF8-00022D09712B", "FreeBSD");
		typeTable.put("6A898CC3-1DD2-11B2-99A6-080020736631", "Solaris /usr");
	}

	String typeGuid;
	long lbaStart;
	long lbaEnd;
	private GptPartitionEntry(){}

	/**
	 * Positions are absolute in table: offset picks the entry's first byte and the fixed offsets
	 * are added to it, while bytes between the GUID and the first LBA, and after the last LBA, are
	 * not read. Example: offset 128 reads the LBAs at 160 and 168.
	 */
	static GptPartitionEntry parsePartitionEntry(byte[] table,int offset){
		ByteBuffer bb = ByteBuffer.wrap(table);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		GptPartitionEntry entry = new GptPartitionEntry();

		entry.typeGuid = parseGuid(table, offset+TYPE_GUID_OFFSET);
		bb.position(offset+FIRST_LBA_OFFSET);
		entry.lbaStart = bb.getLong();
		bb.position(offset+LAST_LBA_OFFSET);
		entry.lbaEnd = bb.getLong();
		return entry;
	}

	// a GUID is stored with its first three fields little endian and the last two as bytes
	static String parseGuid(byte[] buf,int offset){
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.position(offset);
		StringBuffer tmp = new StringBuffer();
		// For 'X', Formatter prints a negative int or short as an unsigned value of its own width,
		// so each field keeps its digit count.
		tmp.append(String.format("%08X-%04X-%04X-", bb.getInt(), bb.getShort(), bb.getShort()));
		// Bytes 8 to 15 are printed in stored order, with a dash after the first two, giving the
		// 4-digit and 12-digit tail groups.
		for(int i=8;i<16;i++){
			if( i == 10 ){
				tmp.append('-');
			}
			tmp.append(String.format("%02X", buf[offset+i]));
		}
		return tmp.toString();
	}

	public boolean isEmpty() {
		return TYPE_UNUSED.equals(typeGuid);
	}

	@Override
	public String toString(){
		StringBuffer tmp = new StringBuffer();
		tmp.append('(')
		.append(typeGuid)
		.append(',')
		.append(lbaStart)
		.append(',')
		.append(lbaEnd)
		.append(')');
		return tmp.toString();
	}

	@Override
	public String getFriendlyType() {
		// Returns null for any GUID not in typeTable.
		return typeTable.get(typeGuid);
	}

	@Override
	public long getLbaEnd() {
		return lbaEnd;
	}

	@Override
	public long getLbaLength() {
		// Both LBAs are inclusive: start 2048 and end 4095 give 2048 sectors.
		return lbaEnd-lbaStart+1;
	}

	@Override
	public long getLbaStart() {
		return lbaStart;
	}

	@Override
	public PartitionFormat getPartitionFormat() {
		return PartitionFormat.GPT;
	}

	@Override
	public String getTypeNumber() {
		return typeGuid;
	}

}
