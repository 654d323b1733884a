package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.BaseDirectory;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.BlockPointerInputStream;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Directory built from the $I30 index: the index root plus, when present, the index allocation
 * records.
 */
public class NtfsDirectory extends BaseDirectory {
	static Collator caseInsensitiveCollator = Collator.getInstance();
	static{
		// Secondary strength ignores case but keeps accent differences, and full decomposition
		// makes composed and decomposed forms compare equal. Names differing only in case
		// therefore share one map key.
		caseInsensitiveCollator.setStrength(Collator.SECONDARY);
		caseInsensitiveCollator.setDecomposition(Collator.FULL_DECOMPOSITION);
	}
	public static final Comparator<String> NTFS_INODE_PTR_MAP_SORT = new Comparator<String>(){
		public int compare(String s1, String s2) {
			return caseInsensitiveCollator.compare(s1, s2);
		}
	};
	protected NtfsMFTRecord mftRecord;
	protected List<BlockPointer> dataList;
	protected List<BlockPointer> slackList;
	protected TreeMap<String, InodePtr> inodePtrMap;
	

	public NtfsDirectory(NtfsMFTRecord mftRecord) throws FsException, IOException{
		this.mftRecord = mftRecord;
		buildBlockLists();
		buildDirectory();
	}
	/**
	 * Root blocks come first, then allocation blocks. A directory without an allocation attribute
	 * keeps only its root blocks.
	 */
	private void buildBlockLists(){
		dataList = new ArrayList<BlockPointer>();
		slackList = new ArrayList<BlockPointer>();
		for (Iterator<BlockPointer> iter = mftRecord.getAttribute(NtfsAttribute.ATTR_INDEX_ROOT, "$I30").getData().getBlocks(); iter.hasNext();){
			dataList.add(iter.next());
		}
		for (Iterator<BlockPointer> iter = mftRecord.getAttribute(NtfsAttribute.ATTR_INDEX_ROOT, "$I30").getSlack().getBlocks(); iter.hasNext();){
			slackList.add(iter.next());
		}
		NtfsAttribute indexAlloc = mftRecord.getAttribute(NtfsAttribute.ATTR_INDEX_ALLOCATION, "$I30"); 
		if (indexAlloc != null){
			for (Iterator<BlockPointer> iter = indexAlloc.getData().getBlocks(); iter.hasNext();){
				dataList.add(iter.next());
			}
			for (Iterator<BlockPointer> iter = indexAlloc.getSlack().getBlocks(); iter.hasNext();){
				slackList.add(iter.next());
			}
		}		
	}

	/**
	 * If the map has no record for an inode ptr yet, or the existing record is a
	 * DOS short name, then the new record is stored. This is so that we prefer
	 * long names over DOS short names.
	 * @param map the inode ptr map
	 * @param entry the index entry we found
	 */
	private void addToReverseMap(Map<NtfsInodePtr,NtfsFileNameIndexEntry> map, NtfsFileNameIndexEntry entry){
		NtfsInodePtr inodePtr = new NtfsInodePtr(entry.getMftReference());
		NtfsFileNameIndexEntry oldEntry = map.get(inodePtr);
		// A later DOS name never replaces an existing entry. Between two long names, the first one
		// found is kept.
		if (oldEntry == null || oldEntry.getFileName().getNameType() == NtfsFileName.FILE_NAME_DOS){
			map.put(inodePtr, entry);
		}
	}
	/**
	 * Entries are first keyed by MFT reference, so an inode listed under both a long and a DOS
	 * name appears only once, under its long name.
	 */
	private void buildDirectory() throws FsException, IOException {
		inodePtrMap = new TreeMap<String, InodePtr>(NTFS_INODE_PTR_MAP_SORT);
		List<NtfsIndexEntry> indexEntryList;
		Map<NtfsInodePtr,NtfsFileNameIndexEntry> reverseMap = new HashMap<NtfsInodePtr,NtfsFileNameIndexEntry>(); 
		
		Set<String> deletedSet = new HashSet<String>(); //collects deleted file names from the index records
		
		RandomAccessBPInputStream indexMemStream; //used to hold the directory's index
		BlockPointerInputStream indexBitmapStream; //used to hold the directory's index's bitmap
		
		indexMemStream = mftRecord.getAttribute(NtfsAttribute.ATTR_INDEX_ROOT, "$I30").getData();
		NtfsIndexRoot indexRoot = new NtfsIndexRoot();
		indexRoot.setFsUtils(mftRecord.getFsUtils());
		indexRoot.loadFromStream(indexMemStream, 0);
		
		// Walk through all entries in the index root entry list
		indexEntryList = indexRoot.getEntryList();
		for (Iterator<NtfsIndexEntry> it = indexEntryList.iterator();it.hasNext();){
			NtfsFileNameIndexEntry entry = (NtfsFileNameIndexEntry)it.next();
			// An entry flagged as last only terminates the list and carries no file name.
			if ((entry.getFlags() & NtfsFileNameIndexEntry.FLAG_LAST_ENTRY) == 0){
				addToReverseMap(reverseMap, entry);
			}
		}
		// Allocation and bitmap attributes are read only when the root says child nodes exist.
		if ((indexRoot.getHeader().getFlags() & NtfsIndexHeader.FLAG_HAS_CHILD_NODES) != 0){
			// Walk through all entries in all index records
			indexMemStream = mftRecord.getAttribute(NtfsAttribute.ATTR_INDEX_ALLOCATION, "$I30").getData();
			indexBitmapStream = mftRecord.getAttribute(NtfsAttribute.ATTR_BITMAP, "$I30").getData();
			int bit = -1;
			int b;
			// Bitmap bit n set means index record n is in use, and it starts at n times the index
			// block size. Example: a first byte of 0x05 with 4096-byte blocks loads records at
			// offsets 0 and 8192.
			while ( (b = indexBitmapStream.read()) != -1){
				for (int i = 0; i < 8; i++){
					bit++; // keeps track of the bitmap bit that corresponds to the current record we're reading 
					if ((b & (1 << i)) != 0){
						NtfsIndexRecord indexRecord = new NtfsIndexRecord(mftRecord.getSuperBlock());
						indexRecord.setFsUtils(mftRecord.getFsUtils());
						indexRecord.setDeletedSet(deletedSet);
						indexMemStream.seek(bit * indexRoot.getIndexBlockSize());
						indexRecord.loadFromStream(indexMemStream, 0);
						indexEntryList = indexRecord.getEntryList();
						for (Iterator<NtfsIndexEntry> it = indexEntryList.iterator();it.hasNext();){
							NtfsFileNameIndexEntry entry = (NtfsFileNameIndexEntry)it.next();
							if ((entry.getFlags() & NtfsFileNameIndexEntry.FLAG_LAST_ENTRY) == 0){
								addToReverseMap(reverseMap, entry);							
							}
						}
					}
				}
			}
		}
		for (Iterator<NtfsFileNameIndexEntry> iter = reverseMap.values().iterator(); iter.hasNext();){
			NtfsFileNameIndexEntry entry = iter.next();
			this.inodePtrMap.put(entry.getFileName().getName(), new NtfsInodePtr(entry.getMftReference()));
		}
		// A deleted name gets the marker pointer -1 only if no live entry already has that name
		// under the case-insensitive comparison.
		for (Iterator<String> it2 = deletedSet.iterator(); it2.hasNext();){
			String deletedFileName = it2.next();
			if (this.inodePtrMap.get(deletedFileName) == null){
				//the file is not represented by an entry in an index
				this.inodePtrMap.put(deletedFileName, new NtfsInodePtr(-1L));
			}
		}
	}
	public int getStreamType() {
		return 0;
	}

	public String getStreamName() {
		return "";
	}

	public BlockPointerInputStream getData() {
		return new BlockPointerInputStream(mftRecord.getBlockReader(), dataList);
	}

	public BlockPointerInputStream getSlack() {
		return new BlockPointerInputStream(mftRecord.getBlockReader(), slackList);
	}

	@Override
	public Map<String, InodePtr> getInodePtrMap(){
		return inodePtrMap;
	}
}
