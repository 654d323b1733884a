package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.fs.io.BlockPointer;

/**
 * A ReiserFS item key, compared field by field in the order parentDirId, objectId, offset, type.
 * Subclasses differ only in how the last 8 of the 16 on-disk bytes hold offset and type.
 */
public abstract class Key implements DiskStructure, Comparable<Key>, InodePtr, Cloneable {

	public static final int KEY_FORMAT_3_5 = 0; // 3.5 on-disk key format
	public static final int KEY_FORMAT_3_6 = 1; // 3.6 on-disk key format

	public static final int TYPE_STAT_DATA = 0; // file attributes
	public static final int TYPE_INDIRECT = 1; // pointers to data blocks
	public static final int TYPE_DIRECT = 2; // small file data
	public static final int TYPE_DIRENTRY = 3; // pointer to a file within a directory

	public static final int TYPE_MAXTYPE = 3; // maximum known item type

	protected long parentDirId; // parent directory id
	protected long objectId; // object id
	protected long offset; // offset within the data segment
	protected int type; // item type

	protected FsUtils fsUtils;
	private BlockPointer blockPointer;

	/**
	 * Four 32-bit words: dir id, object id, then two words for offset and type.
	 */
	public int getDataSize() {
		return 16;
	}

	public void setFsUtils(FsUtils fsUtils_) {
		fsUtils = fsUtils_;
	}

	public FsUtils getFsUtils() {
		return fsUtils;
	}

	public BlockPointer getBlockPointer() {
		return blockPointer;
	}

	public void setBlockPointer(BlockPointer blockPointer_) {
		blockPointer = blockPointer_;
	}

	public long getParentDirId() {
		return parentDirId;
	}

	public void setParentDirId(long parentDirId_) {
		parentDirId = parentDirId_;
	}

	public long getObjectId() {
		return objectId;
	}

	public void setObjectId(long objectId_) {
		objectId = objectId_;
	}

	public long getOffset() {
		return offset;
	}

	/* This method is used to define file offset */
	public void setOffset(long offset_) {
		offset = offset_;
	}

	public int getType() {
		return type;
	}

	/* This method is used to define the key type within a sub-tree */
	public void setType(int type_) {
		type = type_;
	}

	/**
	 * The 3.6 layout is tried first. KeyV2 rejects a type nibble of 0, so stat-data keys always
	 * come back as KeyV1. An FsException from the 3.5 fallback reaches the caller.
	 */
	public static Key createKeyFromBuffer(FsUtils fsUtils, byte buffer[], int start) throws FsException {
		Key key = null;
		try {
			key = new KeyV2();
			key.setFsUtils(fsUtils);
			key.loadFromBuffer(buffer, start);
		} catch (FsException ex) {
			KeyV1 keyV1 = new KeyV1();
			keyV1.setFsUtils(fsUtils);
			keyV1.loadFromBuffer(buffer, start);
			key = keyV1;
		}
		return key;
	}

	/**
	 * Order is reversed: the key with the larger field returns -1. LeafNode.getItem depends on
	 * this sign.
	 */
	public int compareTo(Key other) {
		if (parentDirId > other.parentDirId)
			return -1;
		if (parentDirId < other.parentDirId)
			return 1;
		if (objectId > other.objectId)
			return -1;
		if (objectId < other.objectId)
			return 1;
		if (offset > other.offset)
			return -1;
		if (offset < other.offset)
			return 1;
		if (type > other.type)
			return -1;
		if (type < other.type)
			return 1;
		return 0;
	}

	/**
	 * Shallow copy: the clone shares fsUtils and blockPointer with this key.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Offset and type are left out, so keys of one object print the same.
	 */
	public String toString() {
		return Long.toString(getParentDirId()) + "," + Long.toString(getObjectId());
	}

	/**
	 * Dir id goes in the high 32 bits and object id in the low 32. For example, dir 2 and object 5
	 * give 0x200000005.
	 */
	public long getNumber() {
		return new Long((getParentDirId() << 32) | getObjectId());
	}

}
