/*
 * Parses one 16-byte MBR or extended-boot-record partition slot into a status byte, a type byte
 * and an unsigned 32-bit start and length. lbaStart is package-visible, and MbrPartitionTable
 * rewrites it on logical entries to an absolute sector after parsing. The type byte drives
 * isEmpty, isExtended, getFriendlyType and getTypeNumber, and the end LBA is derived from start
 * and length rather than stored.
 */
package com.dalralin.util.partitiontable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class MbrPartitionEntry implements IPartitionEntry {
	/**
	 * Type codes are kept as short so unsigned byte values up to 0xFF stay positive and compare
	 * directly with the type field.
	 */
	public static final short PART_TYPE_EMPTY		=0x00;
    public static final short PART_TYPE_LINUX		=0x83;
	public static final short PART_TYPE_NTFS		=0x07;
  	public static final short PART_TYPE_EXTENDED	=0x05;
  	public static final short PART_TYPE_WIN98_EXTENDED	=0x0f;
  	public static final short PART_TYPE_LINUX_EXTENDED	=0x85;
  	public static final short PART_TYPE_GPT = 0xEE;
    
    /**
     * Keys are cast to short so they box to Short, the same key type getFriendlyType passes; codes
     * not listed give null.
     */
    public static final Map<Short, String> typeTable = new HashMap<Short, String>();
  	static{
        typeTable.put((short)0x00, "Empty");
		typeTable.put((short)0x01, "FAT12");
		typeTable.put((short)0x02, "XENIX root");
		typeTable.put((short)0x03, "XENIX usr");
		typeTable.put((short)0x04, "Small FAT16");
        typeTable.put((short)0x05,"Extended");
		typeTable.put((short)0x06, "FAT16");
        typeTable.put((short)0x07, "HPFS/NTFS");
		typeTable.put((short)0x08, "AIX");
		typeTable.put((short)0x09, "AIX bootable");
		typeTable.put((short)0x0A, "OS/2 boot mgr");
		typeTable.put((short)0x0B, "FAT32");
		typeTable.put((short)0x0C, "FAT32 LBA");
		typeTable.put((short)0x0E, "FAT16 LBA");
		typeTable.put((short)0x0F, "Extended LBA");
		typeTable.put((short)0x10, "OPUS");
		typeTable.put((short)0x11, "Hidden FAT12");
		typeTable.put((short)0x12, "Compaq diag");
		typeTable.put((short)0x14, "Hidd Sm FAT16");
		typeTable.put((short)0x16, "Hidd FAT16");
		typeTable.put((short)0x17, "Hidd HPFS/NTFS");
		typeTable.put((short)0x18, "AST SmartSleep");
		typeTable.put((short)0x1B, "Hidd FAT32");
		typeTable.put((short)0x1C, "Hidd FAT32 LBA");
		typeTable.put((short)0x1E, "Hidd FAT16 LBA");
		typeTable.put((short)0x24, "NEC DOS");
		typeTable.put((short)0x39, "Plan 9");
		typeTable.put((short)0x3C, "PMagic recovery");
		typeTable.put((short)0x40, "Venix 80286");
		typeTable.put((short)0x41, "PPC PReP Boot");
		typeTable.put((short)0x42, "SFS");
		typeTable.put((short)0x4D, "QNX4.x");
		typeTable.put((short)0x4E, "QNX4.x 2nd part");
		typeTable.put((short)0x4F, "QNX4.x 3rd part");
		typeTable.put((short)0x50, "OnTrack DM");
		typeTable.put((short)0x51, "OnTrackDM6 Aux1");
		typeTable.put((short)0x52, "CP/M");
		typeTable.put((short)0x53, "OnTrackDM6 Aux3");
		typeTable.put((short)0x54, "OnTrack DM6");
		typeTable.put((short)0x55, "EZ Drive");
		typeTable.put((short)0x56, "Golden Bow");
		typeTable.put((short)0x5C, "Priam Edisk");
		typeTable.put((short)0x61, "SpeedStor");
		typeTable.put((short)0x63, "GNU HURD/SysV");
		typeTable.put((short)0x64, "Netware 286");
		typeTable.put((short)0x65, "Netware 386");
		typeTable.put((short)0x70, "DiskSec MltBoot");
		typeTable.put((short)0x75, "PC/IX");
		typeTable.put((short)0x80, "Minix <1.4a");
		typeTable.put((short)0x81, "Minix >1.4b");
		typeTable.put((short)0x82, "Linux swap");
        typeTable.put((short)0x83, "Linux");
		typeTable.put((short)0x84, "OS/2 hidden C:");
        typeTable.put((short)0x85, "Linux extended");
		typeTable.put((short)0x86, "NTFS volume set");
		typeTable.put((short)0x87, "NTFS volume set");
		typeTable.put((short)0x88, "Linux plaintext");
		typeTable.put((short)0x8E, "Linux LVM");
		typeTable.put((short)0x93, "Amoeba");
		typeTable.put((short)0x94, "Amoeba BBT");
		typeTable.put((short)0x9F, "BSD/OS");
		typeTable.put((short)0xA0, "Thinkpad hib");
		typeTable.put((short)0xA5, "FreeBSD");
		typeTable.put((short)0xA6, "OpenBSD");
		typeTable.put((short)0xA7, "NeXTSTEP");
		typeTable.put((short)0xA8, "Darwin UFS");
		typeTable.put((short)0xA9, "NetBSD");
		typeTable.put((short)0xAB, "Darwin boot");
		typeTable.put((short)0xB7, "BSDI fs");
		typeTable.put((short)0xB8, "BSDI swap");
		typeTable.put((short)0xBB, "Boot Wizard Hid");
		typeTable.put((short)0xBE, "Solaris boot");
		typeTable.put((short)0xBF, "Solaris");
		typeTable.put((short)0xC1, "DRDOS/2 FAT12");
		typeTable.put((short)0xC4, "DRDOS/2 smFAT16");
		typeTable.put((short)0xC6, "DRDOS/2 FAT16");
		typeTable.put((short)0xC7, "Syrinx");
		typeTable.put((short)0xDA, "Non-FS data");
		typeTable.put((short)0xDB, "CP/M / CTOS");
		typeTable.put((short)0xDE, "Dell Utility");
		typeTable.put((short)0xDF, "BootIt");
		typeTable.put((short)0xE1, "DOS access");
		typeTable.put((short)0xE3, "DOS R/O");
		typeTable.put((short)0xE4, "SpeedStor");
		typeTable.put((short)0xEB, "BeOS fs");
        typeTable.put((short)0xEE, "GPT");
		typeTable.put((short)0xEF, "EFI FAT");
		typeTable.put((short)0xF0, "Lnx/PA-RISC bt");
		typeTable.put((short)0xF1, "SpeedStor");
		typeTable.put((short)0xF2, "DOS secondary");
		typeTable.put((short)0xF4, "SpeedStor");
		typeTable.put((short)0xFD, "Lnx RAID auto");
		typeTable.put((short)0xFE, "LANstep");
		typeTable.put((short)0xFF, "XENIX BBT");
	}
    
    /**
     * Status and type each hold one unsigned byte, 0 to 255.
     */
    short status;
    short type;
    long lbaStart;
    long lbaLength;
    /**
     * Instances come only from parsePartitionEntry.
     */
    private MbrPartitionEntry(){}
    
    /**
     * Reads from the absolute positions offset, offset+4, offset+8 and offset+12, skipping slot
     * bytes 1 to 3 and 5 to 7.
     */
    static MbrPartitionEntry parsePartitionEntry(byte[] mbr,int offset){
    	ByteBuffer bb = ByteBuffer.wrap(mbr);
    	bb.order(ByteOrder.LITTLE_ENDIAN);
    	MbrPartitionEntry entry = new MbrPartitionEntry();
    	
    	bb.position(offset);
    	// Masking with 0xff turns a signed byte such as -125 back into 131, which is 0x83.
    	entry.status = (short)(bb.get()&0xff);
    	bb.position(offset+4);
    	entry.type = (short)(bb.get()&0xff);
    	bb.position(offset+8);
    	// The long mask keeps the 32-bit value unsigned: a stored 0xFFFFFFFF becomes 4294967295,
    	// not -1.
    	entry.lbaStart = bb.getInt()&0xffffffffl;
    	bb.position(offset+12);
    	entry.lbaLength = bb.getInt()&0xffffffffl;
    	return entry;
    	
    }

	public short getStatus() {
		return status;
	}

	/**
	 * PartitionTable compares this raw code against PART_TYPE_GPT and PART_TYPE_EMPTY to decide
	 * between GPT and MBR parsing.
	 */
	public short getType() {
		return type;
	}
	@Override
	public long getLbaStart() {
		return lbaStart;
	}

	@Override
	public long getLbaLength() {
		return lbaLength;
	}
	@Override
	public String toString(){
		StringBuffer tmp = new StringBuffer();
		tmp.append('(')
		.append("0x")
		.append(Integer.toHexString(status))
		.append(',')
		.append("0x")
		.append(Integer.toHexString(type))
		.append(',')
		.append(lbaStart)
		.append(',')
		.append(lbaLength)
		.append(')');
		return tmp.toString();
	}
	@Override
	public String getFriendlyType() {
		// Returns null for codes missing from typeTable.
		return typeTable.get(type);
	}
	@Override
	public long getLbaEnd() {
		// The end is inclusive: start 2048 with length 1000 ends at 3047, and a length of 0 gives
		// start minus 1.
		return lbaStart+lbaLength-1;
	}
	@Override
	public PartitionFormat getPartitionFormat() {
		return PartitionFormat.MBR;
	}
	/**
	 * MbrPartitionTable follows slots with these three codes as chains of extended boot records
	 * instead of listing them as logical partitions.
	 */
	public boolean isExtended() {
		return type == PART_TYPE_EXTENDED
		||type == PART_TYPE_WIN98_EXTENDED 
		|| type == PART_TYPE_LINUX_EXTENDED ;
	}
	public boolean isEmpty() {
		// Only type 0 counts as empty; a nonzero type with zero length is not empty.
		return this.type == PART_TYPE_EMPTY;
	}
	@Override
	public String getTypeNumber() {
		// Gives two lowercase hex digits for any byte value: 7 becomes "07" and 0x83 stays "83",
		// unlike the unpadded toString.
		StringBuffer tmp = new StringBuffer();
		
		tmp.append(Integer.toHexString(type));
		if( tmp.length() == 1){
			tmp.insert(0, '0');
		}
		return tmp.toString();
	}
	
}
