package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.BlockPointerInputStream;
import com.dalralin.backup.server.fs.io.FSBlockReader;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * NTFS MFT record.
 * Each record stores the base file header and a map of attributes for this file.
 *
 */
public class NtfsMFTRecord extends NtfsRecord {

	/**
	 * Map of the attributes by type and name.
	 */
	protected Map<String,NtfsAttribute> attributeMap;
	
	/**
	 * Map of the attributes by type and name, if the map contains unresolved 
	 * attributes from $ATTRIBUTE_LIST 
	 */
	protected Map<String,NtfsAttribute> rawAttributeMap;
	
	/**
	 * Block reader.
	 */
	protected FSBlockReader blockReader;
	
	/**
	 * Pointer to MFT entry number.
	 */
	protected long mftEntry;
	
	/**
	 * Creates a new MFT record.
	 * 
	 * @param sb Superblock where this record resides
	 * @param blockReader Block reader to read attributes from
	 * @param mftEntry MFT entry number
	 */
	public NtfsMFTRecord(NtfsSuperBlock sb, FSBlockReader blockReader, long mftEntry) {
		super(sb);
		this.blockReader = blockReader;
		this.attributeMap = new HashMap<String,NtfsAttribute>();
		// Both fields start as the same map object. Until processAttributeList replaces
		// attributeMap, raw and resolved lookups see the same entries, and a change through one
		// shows in the other.
		this.rawAttributeMap = attributeMap;
		this.mftEntry = mftEntry;
	}
	
	//////////////////////////////
	//                          //
	//      IMPLEMENTATION      //
	//                          //
	//////////////////////////////
	
	/**
	 * Gets the total data size of this MFT record.
	 */
	@Override
	public int getDataSize() {
		// A positive value is a cluster count. A negative value n means 2^(-n) bytes. For example,
		// 1 cluster of 8 sectors of 512 bytes gives 4096, and -10 gives 1024.
		int size = sb.getClustersPerMFTRecord();
		if(size > 0) {
			size *= (sb.getSectorsPerCluster() * sb.getSectorSize());
		} else {
			size = 1 << (-size);
		}
		return size;
	}

	//////////////////////////////
	//                          //
	//       ACCESSORS          //
	//                          //
	//////////////////////////////
	
	/**
	 * Gets the map of attributes by type and name.
	 * 
	 * @return Map of attributes by type and name
	 */
	public Map<String, NtfsAttribute> getAttributeMap() {
		return attributeMap;
	}

	/**
	 * Sets the map of attributes by type and name.
	 * @param attributeMap Map of attributes by type and name
	 */
	public void setAttributeMap(Map<String, NtfsAttribute> attributeMap) {
		this.attributeMap = attributeMap;
	}
	
	/**
	 * Gets the map of unresolved attributes by type and name.
	 * @return Map of unresolved attributes by type and name
	 */
	public Map<String, NtfsAttribute> getRawAttributeMap() {
		return rawAttributeMap;
	}

	/**
	 * Sets the map of unresolved attributes by type and name.
	 * @param rawAttributeMap Map of unresolved attributes by type and name
	 */
	public void setRawAttributeMap(Map<String, NtfsAttribute> rawAttributeMap) {
		this.rawAttributeMap = rawAttributeMap;
	}
	
	/**
	 * Gets an attribute from this MFT record by attribute type and name.
	 * 
	 * @param type Type of attribute to find
	 * @param name Name of attribute to find
	 * @return NTFS attribute with the given type and name, or <code>null</code> if none exists.
	 * 
	 */
	public NtfsAttribute getAttribute(int type, String name) {
		// The key has the form "type|name", for example "16|" for the unnamed Standard Information
		// attribute. It must match the key built in loadFromBuffer. Integer and Long give the same
		// decimal text for the same value.
		String key = Integer.toString(type) + "|" + name;
		return attributeMap.get(key);
	}
	
	/**
	 * Gets an unresolved attribute from this MFT record by attribute type and name.
	 * 
	 * This method is similar to <code>getAttribute()</code>, except attributes stored in the
	 * $ATTRIBUTE_LIST attribute of the MFT file are not resolved in the base MFT.
	 * 
	 * @param type Type of attribute to find
	 * @param name Name of attribute to find
	 * @return NTFS attribute with the given type and name, or <code>null</code> if none exists.
	 * 
	 */
	public NtfsAttribute getRawAttribute(int type, String name) {
		String key = Integer.toString(type) + "|" + name;
		return rawAttributeMap.get(key);
	}
	
	/**
	 * Gets the entry number of this MFT record.
	 * @return MFT entry number
	 */
	public long getMftEntry() {
		return this.mftEntry;
	}
	
	/**
	 * Gets the current block reader 
	 * @return Current block reader
	 */
	public FSBlockReader getBlockReader() {
		return blockReader;
	}
	
	/**
	 * Load the NTFS MFT Record from a buffered pointer of bytes.
	 * 
	 * @param buffer Byte array to read NTFS MFT Record from.
	 * @param offset Offset within the byte array to begin reading.
	 * @throws FsException Throw if a filesystem error occurs.
	 */
	public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
		
		// This is the cluster size in bytes. It is used to turn a byte offset within the record
		// into a block number and an in-block offset.
		int blockSize = sb.getSectorsPerCluster() * sb.getSectorSize();
		
		// First, load the MFT header
		NtfsMFTRecordHeader header = new NtfsMFTRecordHeader();
		BlockPointer blockPointer = getBlockPointer();
		BlockPointer headerPointer = new BlockPointer();
		
		headerPointer.setBlockNum(blockPointer.getBlockNum());
		headerPointer.setOffset(blockPointer.getOffset());
		// This pointer covers only the header's 42 bytes, not the whole record.
		headerPointer.setLength(header.getDataSize());
		headerPointer.setBlockSize(blockPointer.getBlockSize());
		
		header.setFsUtils(getFsUtils());
		header.loadFromBuffer(buffer, offset);
		header.setBlockPointer(headerPointer);
		
		setHeader(header);
		
		// Apply the MFT update sequence array fixup to build the updated buffer
		createUpdatedBuffer(buffer, offset, getDataSize());
		
		// Now load each attribute. 
		int attrOffset = header.getAttrOffset();		// Starting offset of the first attribute
		// The end marker is compared as an unsigned 32-bit value, which is why the literal is
		// 0xffffffffL rather than -1.
		while(FsUtils.getU32(buffer,offset+attrOffset) != 0xffffffffL) {	// Last attribute in MFT record is identified by this signature
			
			// Generate a new offset in the MFT record to pass along
			// MFT headers and attributes can cross block boundaries.
			// Need to generate a new BlockPointer for the attribute
			BlockPointer attrPointer = new BlockPointer();
			// Example: record offset 4000 in its block, attribute offset 152, block size 4096.
			// That gives 4152, so the pointer is the next block at offset 56.
			attrPointer.setBlockNum(blockPointer.getBlockNum() + (blockPointer.getOffset() + attrOffset) / blockSize);
			attrPointer.setOffset((blockPointer.getOffset() + attrOffset) % blockSize);
			// 72 bytes matches the header pointer length set in
			// NtfsNonResidentAttribute.loadFromBuffer.
			attrPointer.setLength(72L);
			attrPointer.setBlockSize(blockPointer.getBlockSize());

			// Create the attribute from the data buffer
			NtfsAttribute attr = NtfsAttribute.createFromBuffer(fsUtils, attrPointer, blockReader, this, updatedBuffer, attrOffset);
			
			// Update the offset for the next attribute
			attrOffset = (int) (attrOffset + attr.getHeader().getLength());
			
			// Store in the attribute map
			String key = Long.toString(attr.getType()) + "|" + attr.getName();
			// If two attributes have the same type and name, the later one replaces the earlier
			// one in the map.
			attributeMap.put(key, attr);
		}
		
	}
	
	
	/**
	 * Load the NTFS MFT Record from a stream of bytes.
	 * 
	 * @param stream Stream to read NTFS MFT Record from.
	 * @throws FsException Throw if a filesystem error occurs.
	 */
	public void loadFromStream(BlockPointerInputStream stream) throws FsException, IOException {
		
		// This byte buffer holds the entire MFT record
		byte[] buffer = new byte[this.getDataSize()];
		
		BlockPointer blockPtr = stream.getCurrentBlockPointer();
		// The stream offset can exceed one block, so it is split. For example, offset 9000 with
		// 4096-byte blocks gives block +2, offset 808.
		long blockOffset = stream.getCurrentBlockPointerOffset();
		
		int blockSize = blockPtr.getBlockSize();
		
		BlockPointer headerPointer = new BlockPointer();
		headerPointer.setBlockNum(blockPtr.getBlockNum() + (blockOffset / blockSize));
		headerPointer.setOffset(blockOffset % blockSize);
		headerPointer.setLength(this.getDataSize());
		headerPointer.setBlockSize(blockSize);		
		// This must be set before loadFromBuffer, which builds the header and attribute pointers
		// from getBlockPointer().
		setBlockPointer(headerPointer);
		
		// Get the complete NTFS MFT Record buffer.
		int totalRead = 0;
		// stream.read may return fewer bytes than requested, so reading continues until the whole
		// record is buffered.
		while(totalRead < buffer.length) {
			totalRead += stream.read(buffer, totalRead, buffer.length - totalRead);
		}
		
		// Send to loadFromBuffer
		loadFromBuffer(buffer, 0);
		
	}
	
	/**
	 * Processes the $ATTRIBUTE_LIST attribute for this MFT record.
     * This method should be called once the base MFT record is loaded and the
     * loaded attributes are complete.
     * 
     * If the attribute list yields a map of attributes, the <code>attributeMap</code>
     * is replaced with it, while <code>rawAttributeMap</code> keeps the old map.
     * Otherwise the attribute map is left unchanged.
     * 
	 * @param stream Stream containing the $ATTRIBUTE_LIST data.
	 * @throws FsException Thrown if a filesystem error occurs.
	 */
	public void processAttributeList(RandomAccessBPInputStream stream) throws FsException, IOException {
		
		// Create the NTFS Attribute List parser
		NtfsAttributeList attrList = new NtfsAttributeList(this, stream);

		// Use the loadAttributes() of the AttributeList class to generate a Map 
		// of attributes for this inode. 
		Map<String,NtfsAttribute> processedAttrMap = attrList.loadAttributes();
		// On null, both maps remain the same object. On replacement, rawAttributeMap keeps the map
		// holding only the base record's attributes.
		if(processedAttrMap != null) {
			
			// Replace the attributeMap with the processed map. Transfers all attributes
			// from extension MFT records to this MFT record
			setAttributeMap(processedAttrMap);
		}
		
	}
		

	
}
