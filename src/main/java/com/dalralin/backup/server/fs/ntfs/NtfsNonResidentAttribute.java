package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * NTFS Non-resident attribute.
 * Non-resident attributes are attributes that are stored in data runs along the disk.
 * These attributes will have a separate buffer length apart from the attribute length.
 * 
 */
public class NtfsNonResidentAttribute extends NtfsAttribute {

	/**
	 * List of block pointers for the DATA run.
	 */
	protected List<BlockPointer> dataList;
	
	/**
	 * List of block pointers for the SLACK run.
	 */
	protected List<BlockPointer> slackList;

	/**
	 * Total number of data runs, across all extension records. 
	 */
	protected int numberOfDataRuns;
	
	/**
	 * Data size remaining in this run.
	 */
	private long dataSizeRemaining;
	
	/**
	 * Constructs a new NTFS non-resident attribute.
	 */
	public NtfsNonResidentAttribute() {
		
		super();		
		
		this.dataList = new ArrayList<BlockPointer>(1);
		this.slackList = new ArrayList<BlockPointer>(0);
		// Counts only the runs decoded by processDataRuns. Runs added through
		// appendExtensionRecord are not counted.
		this.numberOfDataRuns = 0;

	}
	
	/**
	 * Constructs a new NTFS non-resident attribute from a specified non-resident attribute.
	 * 
	 * @param attr Non-resident attribute to create a new attribute from 
	 */
	public NtfsNonResidentAttribute(NtfsNonResidentAttribute attr) {
		super(attr);
		this.dataList = new ArrayList<BlockPointer>(1);
		this.slackList = new ArrayList<BlockPointer>(0);
		// New lists are made so that adding to the copy leaves the source lists unchanged. The
		// BlockPointer objects themselves are shared.
		this.dataList.addAll(attr.dataList);
		this.slackList.addAll(attr.slackList);
		this.dataSizeRemaining = attr.dataSizeRemaining;
	}	
	
	/**
	 * Gets the data stream for this non-resident attribute.
	 * 
	 * @return InputStream of data runs for this non-resident attribute.
	 */
	public RandomAccessBPInputStream getData() {
		
		// Detect if we need the compressed stream wrapper or not.
		if((header.getFlags()&NtfsAttributeHeader.COMPRESSED_FLAG) != 0) {
			// Compressed attributes need the header and superblock as well as the data runs to
			// read their data.
			return new NtfsCompressedBPInputStream(this.getMftRecord().getFsUtils(), this.getBlockReader(), this.dataList, this.getMftRecord().getSuperBlock(), (NtfsNonResidentAttributeHeader) this.getHeader());
		} else {
			return new RandomAccessBPInputStream(getBlockReader(), dataList);
		}
		
	}
	
	/**
	 * Gets the slack stream for this non-resident attribute.
	 * 
	 * @return InputStream containing the slack.
	 */
	public RandomAccessBPInputStream getSlack() {
		return new RandomAccessBPInputStream(getBlockReader(), slackList);
	}



	/**
	 * Process the data runs in order to load the block map for this inode.
	 * 
	 * Should be called after the header has been loaded. 
	 * 
	 * @param buffer Buffer where the attribute header is stored. The data runs start at 
	 *               <code>headerPlusOffset + dataRunsOffset</code>.
	 * @param headerPlusOffset Offset where the attribute header starts in this buffer 
	 *               
	 */
	public void processDataRuns(byte[] buffer, int headerPlusOffset) {
		
		long lastLCN = 0;							// LCN pointed to by the last data run.
		NtfsSuperBlock sb = getMftRecord().getSuperBlock();	
		int clusterSize = sb.getSectorsPerCluster() * sb.getSectorSize();
		
		int dataRunsOffset = ((NtfsNonResidentAttributeHeader)header).getDataRunsOffset();
		dataSizeRemaining = ((NtfsNonResidentAttributeHeader)header).getRealDataSize();
		long sizeRemaining = ((NtfsNonResidentAttributeHeader)header).getAllocatedSize();
		if((header.getFlags()&NtfsAttributeHeader.COMPRESSED_FLAG) != 0) {
			// For compressed attributes the whole allocated size counts as data, so no slack is
			// split off inside the allocation.
			dataSizeRemaining = sizeRemaining;
		}
		
		// Process data runs
		NtfsDataRun dr;
		while(true) {
			
			// Build the data run for this header
			dr = new NtfsDataRun(buffer, headerPlusOffset + dataRunsOffset, lastLCN, clusterSize);
			BlockPointer ptr = dr.getBlockPointer();
			
			// Null pointer signifies end of data run list.
			if(ptr == null) {
				// The end of the run list is signalled by a null pointer, not by a count.
				break;
			}
			
			sizeRemaining -= ptr.getLength();
			dataRunsOffset += dr.getSize();
			lastLCN = dr.getCurrentLCN();
			
			// Add the new block pointer
			addBlockPointer(ptr);
			
			// Increment the number of data runs
			numberOfDataRuns++;
		}
		
	}
	
	/**
	 * Append the information from an extension record header to this base record header.
	 */
	public void appendExtensionRecord(NtfsNonResidentAttribute attr) {
		Iterator<BlockPointer> ptrIter;
		
		// Data blocks are added before slack blocks, and both go through the same data/slack split
		// using this attribute's remaining data size.
		ptrIter = attr.getData().getBlocks();
		while(ptrIter.hasNext()) {
			addBlockPointer(ptrIter.next());
		}
		
		ptrIter = attr.getSlack().getBlocks();
		while(ptrIter.hasNext()) {
			addBlockPointer(ptrIter.next());
		}
		
	}
	
	/**
	 * Adds a block pointer for this non-resident attribute.
	 * @param blockPointer Block pointer to add to this non-resident attribute.
	 */
	protected void addBlockPointer(BlockPointer blockPointer) {
		
		// Get cluster sizes from the superblock
		NtfsSuperBlock sb = getMftRecord().getSuperBlock();	
		int clusterSize = sb.getSectorsPerCluster() * sb.getSectorSize();
				
		// Example with 4096-byte clusters: 5000 bytes remaining and a 12288-byte run. The data
		// part gets 5000 bytes. The slack starts 1 block later at offset 904 and is 7288 bytes
		// long. A run exactly equal to the remaining size takes the else branch and adds a
		// zero-length slack entry. Once nothing remains, every later run is all slack.
		if(dataSizeRemaining > blockPointer.getLength()) {
			dataList.add(blockPointer);
			dataSizeRemaining -= blockPointer.getLength();
		} else {
			long runSize = blockPointer.getLength();
			BlockPointer slack = new BlockPointer();

			// This changes the caller's BlockPointer in place.
			blockPointer.setLength(dataSizeRemaining);
			if(dataSizeRemaining != 0) {
				dataList.add(blockPointer);
			}
			dataSizeRemaining = 0;
			
			slack.setBlockNum(blockPointer.getBlockNum() + (blockPointer.getLength() / clusterSize));
			slack.setOffset(blockPointer.getLength() % clusterSize);
			slack.setLength(runSize - blockPointer.getLength());
			slack.setBlockSize(blockPointer.getBlockSize());
			slackList.add(slack);
		}
	}
	
	/**
	 * Loads the information from a buffered array of bytes.
	 * 
	 * @param buffer Byte array to load the NTFS Non-Resident Attribute from.
	 * @param offset Offset with in the byte array where the NTFS Non-Resident Attribute begins. 
	 * @throws FsException Thrown if a filesystem error occurs.
	 */
	public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
	
		BlockPointer ptr = new BlockPointer();
		BlockPointer headerPointer = getBlockPointer();
		
		NtfsNonResidentAttributeHeader header = new NtfsNonResidentAttributeHeader();
		setHeader(header);
		
		ptr.setBlockNum(headerPointer.getBlockNum());
		ptr.setOffset(headerPointer.getOffset());
		ptr.setLength(72L);
		ptr.setBlockSize(headerPointer.getBlockSize());
		header.setBlockPointer(ptr);
		header.setFsUtils(getFsUtils());
		
		header.loadFromBuffer(buffer, offset);
		// Must follow the header load, because processDataRuns reads the runs offset, sizes and
		// flags from the header.
		processDataRuns(buffer, offset);
			
	}
	
}
