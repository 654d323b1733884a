/*
 * Holds one ext4 block group descriptor: where the group's block bitmap, inode bitmap and inode
 * table start, plus its free block, free inode and used directory counts. loadFromBuffer decodes
 * these from a little-endian record at a caller-given offset in a byte buffer. It reads unsigned
 * 32-bit and 16-bit values through FsUtils and stores each through its setter, after which the
 * getters expose them.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

public class GroupDesc implements DiskStructure
{
	/*
	 * Fields read from struct ext4_group_desc:
	 *
		  __le32   bg_block_bitmap_lo;    // Blocks bitmap block
		  __le32   bg_inode_bitmap_lo;    // Inodes bitmap block
		  __le32   bg_inode_table_lo;        // Inodes table block
		  __le16   bg_free_blocks_count_lo;    // Free blocks count
		  __le16   bg_free_inodes_count_lo;    // Free inodes count
		  __le16   bg_used_dirs_count_lo;    // Directories count
	 */
	protected long blockBitmap;
	protected long inodeBitmap;
	protected long inodeTable;
	protected int freeBlocks;
	protected int freeInodes;
	protected int usedDirs;
	
	/**
	 * Reported length of one descriptor record in bytes; loadFromBuffer reads only bytes 0 through
	 * 17 of it.
	 */
	public int getDataSize() {
		return 32;
	}
	public long getBlockBitmap() {
		return blockBitmap;
	}
	public void setBlockBitmap(long blockBitmap) {
		this.blockBitmap = blockBitmap;
	}
	public long getInodeBitmap() {
		return inodeBitmap;
	}
	public void setInodeBitmap(long inodeBitmap) {
		this.inodeBitmap = inodeBitmap;
	}
	public long getInodeTable() {
		return inodeTable;
	}
	public void setInodeTable(long inodeTable) {
		this.inodeTable = inodeTable;
	}
	public int getFreeBlocks() {
		return freeBlocks;
	}
	public void setFreeBlocks(int freeBlocks) {
		this.freeBlocks = freeBlocks;
	}
	public int getFreeInodes() {
		return freeInodes;
	}
	public void setFreeInodes(int freeInodes) {
		this.freeInodes = freeInodes;
	}
	public int getUsedDirs() {
		return usedDirs;
	}
	public void setUsedDirs(int usedDirs) {
		this.usedDirs = usedDirs;
	}

	@Override
	public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
		setBlockBitmap(FsUtils.getU32(buffer, offset+0));
		setInodeBitmap(FsUtils.getU32(buffer, offset+4));
		setInodeTable(FsUtils.getU32(buffer, offset+8));
		// The three counts are unsigned 16-bit values, so they fit an int without going negative,
		// ranging from 0 to 65535.
		setFreeBlocks(FsUtils.getU16(buffer, offset+12));
		setFreeInodes(FsUtils.getU16(buffer, offset+14));
		setUsedDirs(FsUtils.getU16(buffer, offset+16));
	}

}
