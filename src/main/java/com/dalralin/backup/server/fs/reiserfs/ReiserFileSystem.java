/*
 * Reads a ReiserFS image through an FSBlockReader: open loads the super block and sets the block
 * size, and keys are then resolved by descending the balanced tree from the root block to a leaf,
 * moving on to the following leaf when the first one has no match. Parsed nodes are held in a
 * BlockCache and get parent links during each descent, which nextLeaf later climbs. Stat data
 * items found this way serve as inodes, and getObject builds files, symlinks, directories,
 * devices, sockets or fifos from the file-type bits of their mode. open must run first, since the
 * reader, super block and cache are all set there.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.BaseFileSystem;
import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.DataStream;
import com.dalralin.backup.server.fs.Device;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.fs.SuperBlock;
import com.dalralin.backup.server.fs.SymLink;
import com.dalralin.backup.server.fs.io.BlockCache;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.FSBlockReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

public class ReiserFileSystem extends BaseFileSystem implements FileSystem{
	
	@I18NMessage("Cache error")	
	public static final String	CACHE_ERROR = "Errors.Blockstore.cache-error";
	
	@I18NMessage("Error finding next leaf")	
	public static final String	ERROR_FINDING_NEXT_LEAF = "Errors.Blockstore.error-finding-next-leaf";
	
	@I18NMessage("Unexpected end of file")	
	public static final String 	UNEXPECTED_END_OF_FILE = "Errors.Blockstore.unexpected-end-of-file";
	
	@I18NMessage("Key must be cloneable")	
	public static final String	KEY_MUST_BE_CLONEABLE = "Errors.Blockstore.key-must-be-cloneable";
	
	@I18NMessage("Unsupported file type {0}")	
	public static final String	UNSUPPORTED_FILE_TYPE = "Errors.Blockstore.unsupported-file-type";
	
	private FSBlockReader blockReader;
	private ReiserSuperBlock sb;
	private BlockCache cache;
	private FsUtils fsUtils;
	private BlockBitmap blockBitmap;
	
	public SuperBlock open(FSBlockReader blockReader) throws FsException, IOException {		
		BlockPointer bp = new BlockPointer();
		this.blockReader = blockReader;
		// A new cache per open, so nodes parsed from an earlier image are not reused.
		this.cache = new BlockCache(4096, 81920l);
		
		// Block 16 at 4096 bytes per block is byte offset 65536, where the super block is read
		// before its own block size is known.
		blockReader.setBlockSize(4096);
		/*
		 * The fsutils object stores the endianness of the file system;
		 * the super block inverts it if the version field looks byte-swapped
		 */
		fsUtils = new FsUtils();
		fsUtils.setBigEndian(false);		
		sb = new ReiserSuperBlock();
		sb.setFsUtils(fsUtils);
		sb.loadFromBuffer(blockReader.getBlock(16), 0);
		// The same 64 KiB offset in the file system's own block size: block 16 with 4096-byte
		// blocks, block 64 with 1024-byte blocks.
		bp.setBlockNum((64*1024)/sb.getBlockSize());
		bp.setOffset(0);
		bp.setLength(sb.getDataSize());
		bp.setBlockSize(sb.getBlockSize());
		sb.setBlockPointer(bp);
		// From here on, block numbers are in the size recorded in the super block.
		blockReader.setBlockSize(sb.getBlockSize());
		blockBitmap = new ReiserBlockBitmap(sb, blockReader);		
		return sb;
	}

	public FSBlockReader getBlockReader() {
		return blockReader;
	}
	
	public FsUtils getFsUtils() {
		return fsUtils;
	}
		
	public BlockBitmap getBlockBitmap() {
		return blockBitmap;
	}

	@Override
	public void close() throws IOException{
		super.close();
		this.blockReader.close();
	}

	/**
	 * Stat data key with parent dir id 1 and object id 2; the inode iterator starts here, and
	 * createReiserDirectory treats object id 2 as the root.
	 */
	public InodePtr getRootDir() {
		Key k = new KeyV2();
		k.setParentDirId(1);
		k.setObjectId(2);
		k.setOffset(0);
		k.setType(Key.TYPE_STAT_DATA);
		return k;
	}

	/**
	 * Parses the block on a cache miss; a cached node whose own block number differs from the one
	 * asked for raises CACHE_ERROR.
	 */
	protected FBlock getNode(int blockNum) throws IOException, FsException{
		FBlock ret;
		ret = (FBlock)cache.getBlockFromCache(blockNum);
		if(ret == null){
			byte b[] = blockReader.getBlock(blockNum);
			ret = FBlock.createFromBuffer(sb, blockNum, b, 0);
			cache.addBlockToCache(blockNum, ret);
		}
		if(ret.getBlockNum() != blockNum)
			throw new FsException(CACHE_ERROR);
		return ret;
	}
	
	public Inode getInode(InodePtr inodePtr) throws IOException, FsException{
		return (StatDataItem)findNextItem((Key)inodePtr);
	}

	/*
	 * Walks a balanced tree to find a leaf node
	 */
	public LeafNode findLeaf(Key k) throws FsException, IOException {
		// Descent starts at the root block named in the super block.
		FBlock cnode = getNode((int)sb.getRootBlock());
		// Blocks already on this path; meeting one again means the pointers loop, which is
		// reported instead of descending forever.
		HashSet<Integer> visited = new HashSet<Integer>();
		visited.add(cnode.getBlockNum());

		while(cnode instanceof InternalNode){
			InternalNode in = ((InternalNode)cnode);
			DiskChild dc = in.getPointerForKey(k);
			if(!visited.add((int)dc.getBlockNumber()))
				throw new FsException(ERROR_FINDING_NEXT_LEAF);
			FBlock tmp = getNode((int)dc.getBlockNumber());
			// Parent links are set on cached, shared nodes, so the most recent descent through a
			// node decides which parent nextLeaf will climb to.
			tmp.setParent(cnode);
			cnode = tmp;
		}

		return (LeafNode)cnode;
	}
	
	/*
	 * Descends along the leftmost pointers to find the leftmost leaf below blockNum
	 */
	public LeafNode findLeftMostLeaf(FBlock parent, int blockNum) throws FsException, IOException{
		FBlock tmp = getNode(blockNum);
		tmp.setParent(parent);
		HashSet<Integer> visited = new HashSet<Integer>();
		visited.add(blockNum);
		// Ancestors count as visited too, so a child pointer leading back up the path is caught as
		// a loop.
		for(FBlock p = parent; p != null; p = p.getParent())
			visited.add(p.getBlockNum());
		while(tmp instanceof InternalNode){
			// Always the first child pointer, which leads to the leftmost leaf of this subtree.
			int childNum = (int)((InternalNode)tmp).getPtrs()[0].getBlockNumber();
			if(!visited.add(childNum))
				throw new FsException(ERROR_FINDING_NEXT_LEAF);
			FBlock child = getNode(childNum);
			child.setParent(tmp);
			tmp = child;
		}
		return (LeafNode)tmp;
	}

	 /*
	 * Returns the leaf node following leftNode
	 */
	public LeafNode nextLeaf(LeafNode leftNode) throws FsException, IOException{

		// Climbs until an ancestor has the block just left somewhere other than its last pointer,
		// then takes the leftmost leaf under the next pointer; e.g. leaf 30 under a parent with
		// pointers [12, 30, 41] leads to the leftmost leaf under 41.
		int lastBlockNumber = leftNode.getBlockNum();
		InternalNode parent = (InternalNode)leftNode.getParent();

		if(parent == null) return null; //single node and root

		do{

			//get a reference to the parents array
			DiskChild pointers[] = parent.getPtrs();
			//if the last block number point isn't the rightmost pointer
			if(lastBlockNumber != (int)pointers[pointers.length-1].getBlockNumber()){

				//find our block in the pointers array
				for(int i = 0 ; i < pointers.length ; i++){
					if((int)pointers[i].getBlockNumber() == lastBlockNumber)
						return findLeftMostLeaf(parent, (int)pointers[i+1].getBlockNumber()); //found it, get the pointer to the right
				}
				
				// The block was not among its parent's pointers, so the parent links do not match
				// the tree.
				throw new FsException(ERROR_FINDING_NEXT_LEAF);

			}
					
			//ascend to next level
			lastBlockNumber = parent.getBlockNum();
			// Running out of parents means the rightmost leaf of the whole tree was passed, and
			// null is returned.
			parent = (InternalNode)parent.getParent();
		}while(parent != null);

		return null; //no more leaves

	}
	
	/**
	 * Searches the key's leaf and, if getItem finds nothing there, only the next leaf; returns
	 * null when there is no next leaf. Callers such as createReiserFile compare the returned
	 * item's object id with the one they searched for.
	 */
	public Item findNextItem(Key key) throws FsException, IOException{
		LeafNode node = findLeaf(key);
		// The raw block is read again from the reader and handed to getItem along with the key.
		Item item = node.getItem(blockReader.getBlock(node.getBlockNum()), 0, key);
		if(item == null){
			node = nextLeaf(node);
			if(node == null)
				return null;
			
			item = node.getItem(blockReader.getBlock(node.getBlockNum()), 0, key);
		}
		return item;
	}
	
	public SymLink createReiserSymLink(StatDataItem stat) throws FsException, IOException {
		return new ReiserSymLink((ReiserFile)this.createReiserFile(stat));
	}
		
	public File createReiserFile(StatDataItem stat) throws FsException, IOException {
		// Body items are gathered in key order from offset 0 until the stat size in bytes is
		// covered.
		Key searchKey = new KeyV2();
		Key statKey = stat.getHeader().getKey();

		searchKey.setParentDirId(statKey.getParentDirId());
		searchKey.setObjectId(statKey.getObjectId());
		searchKey.setOffset(0);
		searchKey.setType(Key.TYPE_INDIRECT);

		long remaining = stat.getSize();
		long fileSize = remaining;
		ReiserFile ret = new ReiserFile(fileSize, this.blockReader);
		Item item;

		while(remaining > 0){
			long before = remaining;
			item = findNextItem(searchKey);

			// An item of another object means the file's items ended before its size was reached.
			if(item.getHeader().getKey().getObjectId() != searchKey.getObjectId())
				throw new FsException(UNEXPECTED_END_OF_FILE);			

			if(item instanceof IndirectItem){
				int numEntries = ((IndirectItem)item).numEntries();
				ret.add((IndirectItem)item);
				// Each indirect entry counts as a full block, e.g. 3 entries at 4096 bytes account
				// for 12288 bytes, so remaining can drop below zero on a partly used last block,
				// which still ends the loop.
				remaining -= numEntries*sb.getBlockSize(); 
			}
			
			if(item instanceof DirectItem){
				ret.add((DirectItem)item);
				remaining -= item.getHeader().getItemLen();
			}

			// Without progress (an item neither indirect nor direct, or of zero length) the loop
			// would never end.
			if(remaining >= before)
				throw new FsException(UNEXPECTED_END_OF_FILE);
			
			
			// The next search offset is the number of bytes accounted so far; e.g. a size of 10000
			// after one indirect item of 2 entries at 4096 gives offset 8192.
			searchKey.setOffset(fileSize-remaining);
		}

		return ret;
	}
	/**
	 * Names removed from the root directory's listing; empty here, so nothing is removed.
	 */
	private static final String[] entriesToCleanFromRoot = new String[] {};

	
	public Directory createReiserDirectory(StatDataItem stat) throws FsException, IOException {
		Key searchKey = new KeyV2();
		
		Key statKey = stat.getHeader().getKey();
		searchKey.setParentDirId(statKey.getParentDirId());
		searchKey.setObjectId(statKey.getObjectId());
		// Directory items are searched from offset 1 with the direntry type; each found item's key
		// plus one gives the next search key.
		searchKey.setOffset(1);
		searchKey.setType(Key.TYPE_DIRENTRY);

		long remaining = stat.getSize();
		ReiserDirectory ret = new ReiserDirectory(this.blockReader);
		DirectoryItem item;
		
		while(remaining > 0){
			item = (DirectoryItem)findNextItem(searchKey);
			ret.add(item);
			
			// The loop stops once the summed item lengths reach the stat size.
			remaining -= item.getHeader().getItemLen();;
			try {
				// The key is cloned so that bumping its offset leaves the key held by the stored
				// item unchanged.
				searchKey = (Key)item.getHeader().getKey().clone();
			} catch (CloneNotSupportedException e) {
				throw new FsException(KEY_MUST_BE_CLONEABLE);
			}
			
			//increment to next key
			searchKey.setOffset(searchKey.getOffset()+1);
		}
		
		/*
		 * Remove the listed entries from the root directory
		 */
		if(statKey.getObjectId() == 2 && (entriesToCleanFromRoot != null)){
			for(String s : entriesToCleanFromRoot)
				ret.getInodePtrMap().remove(s);
		}
		

		return ret;
	}
	
	
	public Device createReiserDevice(StatDataItem stat) throws FsException, IOException {
		return new ReiserDevice(stat);
	}

	
	//string has the form "parentDirId,objectId"
	public InodePtr createInodePtr(String string) throws FsException, IOException {
		// E.g. "1,2" gives the same key as getRootDir; a string without a comma throws
		// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
		Key k = new KeyV2();
		
		String tmp[] = string.split(",");
		k.setParentDirId(Long.parseLong(tmp[0]));
		k.setObjectId(Long.parseLong(tmp[1]));
		k.setOffset(0);
		k.setType(Key.TYPE_STAT_DATA);
		return k;
	}

	
	public Iterator<? extends InodePtr> getInodePointers() {
		return new ReiserInodeIterator(this);
	}
	
	/**
	 * Yields at most one stream: the object itself when it is a DataStream, otherwise an empty
	 * list.
	 */
	public List<DataStream> getStreams(Inode inode) throws FsException, IOException {
		List<DataStream> ret = new ArrayList<DataStream>();
		FsObject t = getObject(inode);
		if(t instanceof DataStream){
			ret.add((DataStream)t);
		}
		return ret;
	}
	
	public FsObject getObject(Inode inode) throws FsException, IOException {
		StatDataItem stat = (StatDataItem)inode;
		// Only the file-type bits of the mode choose the object; character and block devices both
		// go to createReiserDevice.
		int mask = (inode.getMode() & Inode.FILETYPE_MASK);
		
		switch(mask){
			case Inode.SOCKET_MODE: return new ReiserSocket(); 

			case Inode.FILE_MODE: return createReiserFile(stat); 
			case Inode.SYMLINK_MODE: return createReiserSymLink(stat);
			case Inode.FIFO_MODE: return new ReiserFifo();
			case Inode.CHARDEV_MODE: return createReiserDevice(stat); 
			case Inode.DIRECTORY_MODE: return createReiserDirectory(stat); 
			case Inode.BLOCKDEV_MODE: return createReiserDevice(stat); 
		}
		throw new FsException(UNSUPPORTED_FILE_TYPE, mask);
	}
	
	/**
	 * The high 32 bits become the parent dir id and the low 32 bits the object id; e.g. (1L<<32)|2
	 * gives parent 1, object 2, the root key.
	 */
	public InodePtr getInodePtr(long inodeNum) {
		long dirId = new Long(inodeNum >> 32);
		long objId = new Long(inodeNum & 0xffffffffl);	
		
		Key k = new KeyV2();
		k.setParentDirId(dirId);
		k.setObjectId(objId);
		k.setOffset(0);
		k.setType(Key.TYPE_STAT_DATA);
		return k;
	}
}
