package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

import mazz.i18n.annotation.I18NMessage;

/**
 * NTFS MFT record header.
 * This header begins an MFT record.
 *
 * This record header differs from NTFS Record Headers in the places that 
 * differences occur between file/attributes record headers vs. index buffer
 * record headers.
 * 
 */
public class NtfsMFTRecordHeader extends NtfsRecordHeader {

	//////////////////////////////
	//                          //
	//     EXCEPTION MESSAGES   //
	//                          //
	//////////////////////////////
	
	/**
	 * Invalid magic exception.
	 * This records header does not contain the proper magic to be an MFT
	 * record header.
	 */
	@I18NMessage("Invalid magic on MFT record (0x{0})")
	public static final String INVALID_MAGIC_ON_MFT_RECORD = "Errors.Blockstore.invalid-magic-on-mft-record";
	
	//////////////////////////////
	//                          //
	//       ATTRIBUTES         //
	//                          //
	//////////////////////////////
	
	/**
	 * Primary logging sequence.
	 * This value is typically used to synchronize this MFT record
	 * with information in the $LogFile metadata file.
	 */
	protected long logSequence;
	
	/**
	 * Sequence number. 
	 * Number of times this MFT record has been reused by the file management
	 * software.
	 */
	protected int sequence;
	
	/**
	 * File link count.
	 * Number of hard links in the system to this inode.
	 */
	protected int numLinks;
	
	/**
	 * Offset to first attribute of the MFT record.
	 */
	protected int attrOffset;

	/**
	 * MFT record flags.
	 * Indicates whether this MFT record is in use and whether the MFT record
	 * represents a directory.
	 */
	protected int flags;
	
	/**
	 * Actual (real) size of the MFT record.
	 */
	protected long realDataSize;
	
	/**
	 * Allocated size of the MFT record.
	 */
	protected long allocatedDataSize;
	
	/**
	 * Base MFT record.
	 * Reference to the base MFT record associated with this one
	 * (lower 48 bits of the stored value).
	 */
	protected long baseMFTRecord;

	/**
	 * Next attribute instance.
	 * Monotonically incrementing number of attributes used for generating 
	 * unique attribute IDs. 
	 */
	protected int nextInstance;
	
	//////////////////////////////
	//                          //
	//       CONSTANTS          //
	//                          //
	//////////////////////////////
	
	/**
	 * Flag representing whether the MFT record is in use or not. 
	 */
	public static final int MFT_RECORD_IN_USE = 0x0001;
	
	/**
	 * Flag representing that the inode represents a directory.
	 */
	public static final int MFT_RECORD_IS_DIRECTORY = 0x0002;

	//////////////////////////////
	//                          //
	//      IMPLEMENTATION      //
	//                          //
	//////////////////////////////
	
	/**
	 * Gets the total data size in bytes of the NTFS MFT Record Header.
	 * 
	 * @return Returns the total data size of the MFT Record Header, in bytes (42). 
	 * 
	 */
	public int getDataSize() {
		// 42 bytes is the last field read (offset 40) plus its 2-byte width.
		return 42;
	}
	
	//////////////////////////////
	//                          //
	//       ACCESSORS          //
	//                          //
	//////////////////////////////
	
	/**
	 * Gets the primary logging sequence.
	 * This is used to synchronize this specific MFT record to
	 * log entities in the $LogFile metadata file.
	 * 
	 * @return Primary logging sequence.
	 */
	public long getLogSequence() {
		return logSequence;
	}

	/**
	 * Sets the primary logging sequence.
	 * @param logSequence New primary logging sequence.
	 */
	public void setLogSequence(long logSequence) {
		this.logSequence = logSequence;
	}

	/**
	 * Gets the sequence number of this MFT record.
	 * @return Sequence number of this MFT record.
	 */
	public int getSequence() {
		return sequence;
	}

	/**
	 * Sets the sequence number of this MFT record.
	 * @param sequence Sequence number of this MFT record.
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	/**
	 * Gets the number of links this MFT record has.
	 * @return Number of links for this MFT record.
	 */
	public int getNumLinks() {
		return numLinks;
	}

	/**
	 * Sets the number of links this MFT record has.
	 * @param numLinks Number of links for this MFT record.
	 */
	public void setNumLinks(int numLinks) {
		this.numLinks = numLinks;
	}

	/**
	 * Gets the offset of the first attribute.
	 * @return Offset in bytes of the first attribute on this MFT record.
	 */
	public int getAttrOffset() {
		return attrOffset;
	}

	/**
	 * Sets the offset of the first attribute.
	 * @param attrOffset Offset in bytes of the first attribute on this MFT record.
	 */
	public void setAttrOffset(int attrOffset) {
		this.attrOffset = attrOffset;
	}

	/**
	 * Gets the flags for this MFT record.
	 * @return Flags for this MFT record.
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * Sets the flags for this MFT record.
	 * @param flags Flags for this MFT record.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * Gets the actual (real) data size of the MFT record.
	 * @return Actual data size of the MFT record.
	 */
	public long getRealDataSize() {
		return realDataSize;
	}

	/**
	 * Sets the actual (real) data size of the MFT record.
	 * @param realDataSize Actual data size of the MFT record.
	 */	
	public void setRealDataSize(long realDataSize) {
		this.realDataSize = realDataSize;
	}

	/**
	 * Gets the allocated data size of the MFT record. 
	 * @return Allocated data size of the MFT record.
	 */
	public long getAllocatedDataSize() {
		return allocatedDataSize;
	}

	/**
	 * Sets the allocated data size of the MFT record.
	 * @param allocatedDataSize Allocated data size of the MFT record.
	 */
	public void setAllocatedDataSize(long allocatedDataSize) {
		this.allocatedDataSize = allocatedDataSize;
	}

	/**
	 * Gets the base MFT record of this MFT record.
	 * @return Base MFT record of this MFT record.
	 */
	public long getBaseMFTRecord() {
		return baseMFTRecord;
	}

	/**
	 * Sets the base MFT record of this MFT record.
	 * @param baseMFTRecord Base MFT record of this MFT record.
	 */
	public void setBaseMFTRecord(long baseMFTRecord) {
		this.baseMFTRecord = baseMFTRecord;
	}

	/**
	 * Gets the next free attribute instance number.
	 * @return Next free attribute instance number.
	 */
	public int getNextInstance() {
		return nextInstance;
	}

	/**
	 * Sets the next free attribute instance number.
	 * @param nextInstance Next free attribute instance number.
	 */
	public void setNextInstance(int nextInstance) {
		this.nextInstance = nextInstance;
	}


	/**
	 * Load the NTFS MFT Record Header from a buffered pointer of bytes.
	 * 
	 * Loads the information from a buffered array of bytes.
	 * 
	 * @param buffer Byte array to read MFT Record Header from.
	 * @param offset Offset within the byte array to begin reading.
	 * @throws FsException Throw if a filesystem error occurs.
	 */
	public void loadFromBuffer(byte[] buffer, int offset) throws FsException {

		// Load the MFT record header magic and usa data
		super.loadFromBuffer(buffer, offset);		
		
		// "FILE" signature
		if(getMagic() != MFT_MAGIC) {
			// Records without the "FILE" magic are rejected. The message carries the magic found,
			// in hexadecimal.
			throw new FsException(INVALID_MAGIC_ON_MFT_RECORD, Long.toString(getMagic(), 16));
		}
		
		// Offsets are from the record start. Log sequence is 8 bytes at 8. Sequence, link count,
		// attribute offset and flags are 2 bytes each at 16 to 22. Real and allocated size are 4
		// bytes each at 24 and 28. Base reference is 8 bytes at 32. Next instance is 2 bytes at
		// 40.
		setLogSequence(FsUtils.getU64(buffer, offset+8));
		setSequence(FsUtils.getU16(buffer, offset+16));
		// The 16-bit link count fits in an int without going negative.
		setNumLinks(FsUtils.getU16(buffer, offset+18));
		setAttrOffset(FsUtils.getU16(buffer, offset+20));
		setFlags(FsUtils.getU16(buffer, offset+22));
		// These unsigned 32-bit sizes are kept in long fields, so values of 2^31 and above stay
		// positive.
		setRealDataSize(FsUtils.getU32(buffer, offset+24));
		setAllocatedDataSize(FsUtils.getU32(buffer, offset+28));
		// Only the low 48 bits, the record number, are kept. The upper 16 bits of an NTFS file
		// reference hold a sequence number and are dropped. For example, 0x0005000000001234
		// becomes 0x1234.
		setBaseMFTRecord(FsUtils.getU64(buffer, offset+32) & 0x0000ffffffffffffL);
		setNextInstance(FsUtils.getU16(buffer, offset+40));
	}

}
