package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

/**
 * NTFS Non-resident attribute header.
 * This header types is specific to non-resident attributes, which are stored in
 * data runs. Data runs are generated from parsing the data run sequences that follow this header.
 * 
 * As a non-resident NTFS Attribute Header, this record contains all the fields from 
 * the NTFS non-resident attributes.
 * 
 */
public class NtfsNonResidentAttributeHeader extends NtfsAttributeHeader {

	/**
	 * The lowest extent of VCN 
	 */
	protected long lowestVCN;
	
	/**
	 * The highest extent of VCN
	 */
	protected long highestVCN;
	
	/**
	 * Offset from the attribute header to the data runs. 
	 */
	protected int dataRunsOffset;
	
	/**
	 * Compression unit size.
	 * Log_2 number of clusters per compression unit
	 * <code>0</code> is not compressed.
	 * <code>4</code> typical value for compressed clusters
	 */
	protected int compressionUnit;
		
	/**
	 * Allocated file size. 
	 * Size actually allocated for the file. This is the
	 * actual disk allocation. This value is always greater than or 
	 * equal to the file size.
	 */
	protected long allocatedSize;
	
	/**
	 * File size.
	 * True size of the file. Always less than or equal to the allocated
	 * file size.
	 */
	protected long dataSize;
	
	/**
	 * Initialized size. 
	 * Amount of the file that is initialized, as opposed to reserved
	 * for the file. On NTFS, file bytes from offset "initialized size" 
	 * to "actual size" MUST be filled with zeros.
	 */
	protected long initializedSize;
	
	/**
	 * Compressed file size.
	 * Only read if the attribute flags specify that the attribute is compressed.
	 */
	protected long compressedSize;
	
	/**
	 * Gets the lowest Virtual Cluster Number.
	 * @return Lowest VCN.
	 */
	public long getLowestVCN() {
		return lowestVCN;
	}

	/**
	 * Sets the lowest Virtual Cluster Number.
	 * @param lowestVCN Lowest VCN.
	 */	
	public void setLowestVCN(long lowestVCN) {
		this.lowestVCN = lowestVCN;
	}

	/**
	 * Gets the highest Virtual Cluster Number.
	 * @return Highest VCN.
	 */
	public long getHighestVCN() {
		return highestVCN;
	}

	/**
	 * Sets the highest Virtual Cluster Number.
	 * @param highestVCN Highest VCN.
	 */		
	public void setHighestVCN(long highestVCN) {
		this.highestVCN = highestVCN;
	}

	/**
	 * Gets the offset to the data run.
	 * @return Offset to the data run.
	 */
	public int getDataRunsOffset() {
		return dataRunsOffset;
	}

	/**
	 * Sets the offset to the data run.
	 * @param dataRunsOffset Offset to the data run.
	 */	
	public void setDataRunsOffset(int dataRunsOffset) {
		this.dataRunsOffset = dataRunsOffset;
	}

	/**
	 * Gets the log_2 number of clusters per compression unit.
	 * @return Log_2 number of clusters per compression unit.
	 */
	public int getCompressionUnit() {
		return compressionUnit;
	}

	/**
	 * Sets the log_2 number of clusters per compression unit.
	 * @param compressionUnit Log_2 number of clusters per compression unit.
	 */
	public void setCompressionUnit(int compressionUnit) {
		this.compressionUnit = compressionUnit;
	}

	/**
	 * Gets the allocated file size.
	 * @return Allocated file size.
	 */
	public long getAllocatedSize() {
		return allocatedSize;
	}

	/**
	 * Sets the allocated file size.
	 * @param allocatedSize Allocated file size.
	 */
	public void setAllocatedSize(long allocatedSize) {
		this.allocatedSize = allocatedSize;
	}

	/**
	 * Gets the real size of the data.
	 * @return Real size of the data.
	 */
	public long getRealDataSize() {
		// The field is named dataSize but is exposed as the real data size.
		return dataSize;
	}

	/**
	 * Sets the real size of the data.
	 * @param realDataSize Real size of the data.
	 */
	public void setRealDataSize(long realDataSize) {
		this.dataSize = realDataSize;
	}
	
	/**
	 * Gets the length of the value.
	 * @return Length of the value.
	 */
	public long getValueLength() {
		// For non-resident attributes the value length is the real data size, not the allocated
		// size. NtfsInode.getSize reports this value.
		return getRealDataSize();
	}

	/**
	 * Gets the initialized file size.
	 * @return Initialized file size.
	 */
	public long getInitializedSize() {
		return initializedSize;
	}

	/**
	 * Sets the initialized file size.
	 * @param initializedSize Initialized file size.
	 */
	public void setInitializedSize(long initializedSize) {
		this.initializedSize = initializedSize;
	}

	/**
	 * Gets the compressed size.
	 * @return Compressed size.
	 */
	public long getCompressedSize() {
		return compressedSize;
	}

	/**
	 * Sets the compressed size.
	 * @param compressedSize Compressed size.
	 */
	public void setCompressedSize(long compressedSize) {
		this.compressedSize = compressedSize;
	}

	/**
	 * Loads the information from a buffered array of bytes.
	 * 
	 * @param buffer Byte array to load the NTFS Non-Resident Attribute Header from.
	 * @param offset Offset with in the byte array where the NTFS Non-Resident Attribute Header begins. 
	 * @throws FsException Thrown if a filesystem error occurs.
	 */
	public void loadFromBuffer(byte [] buffer, int offset) throws FsException {
		
		// The common header fields must be read first, since getFlags() below depends on them.
		super.loadFromBuffer(buffer, offset);
		// Offsets are from the attribute start. Lowest and highest VCN are at 16 and 24. Runs
		// offset and compression unit are 2 bytes each at 32 and 34. Allocated, real and
		// initialized size are at 40, 48 and 56. Compressed size is at 64.
		setLowestVCN(FsUtils.getU64(buffer, offset+16));
		setHighestVCN(FsUtils.getU64(buffer, offset+24));
		setDataRunsOffset(FsUtils.getU16(buffer, offset+32));
		// A value of 4 means 2^4 = 16 clusters per unit, which is 64 KiB with 4096-byte clusters.
		setCompressionUnit(FsUtils.getU16(buffer, offset+34));
		setAllocatedSize(FsUtils.getU64(buffer, offset+40));
		setRealDataSize(FsUtils.getU64(buffer, offset+48));
		setInitializedSize(FsUtils.getU64(buffer, offset+56));
		
		// Compressed attribute
		if ((getFlags()&COMPRESSED_FLAG) != 0) {
			// This field is present only for compressed attributes. Otherwise compressedSize keeps
			// its default of 0.
			setCompressedSize(FsUtils.getU64(buffer, offset+64));
		}
		
	}	
	
}
