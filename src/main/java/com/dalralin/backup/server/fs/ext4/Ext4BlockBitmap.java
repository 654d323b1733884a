/*
 * Tells whether a block is in use by testing its bit in the ext4 block bitmap of the block's
 * group. isAllocated derives the group from the block number and gets that group's bitmap block
 * from the file system's group descriptor. It then reads that block through the block reader and
 * tests one bit.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.AbstractBlockBitmap;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.io.FSBlockReader;

import java.io.EOFException;
import java.io.IOException;

public class Ext4BlockBitmap extends AbstractBlockBitmap {
	private Ext4FileSystem fs;
	private Ext4SuperBlock superBlock;
	private FSBlockReader blockReader;
	private int firstBlock;
	protected int blocksPerBitmap;

	public Ext4BlockBitmap(Ext4FileSystem fs, Ext4SuperBlock superBlock, FSBlockReader blockReader) {
		this.fs = fs;
		this.superBlock = superBlock;
		this.blockReader = blockReader;
		// One bitmap block has one bit per block, so it covers blockSize * 8 blocks, e.g. 32768
		// for 4096-byte blocks.
		blocksPerBitmap = (int) (this.superBlock.getBlockSize() << 3);
		firstBlock = (int) this.superBlock.getFirstDataBlock();
	}

	@Override
	public boolean isAllocated(long blocknumber) throws FsException, IOException {
		byte[] buf;

		// any blocks before the first data block are treated as allocated
		if (blocknumber < firstBlock)
			return true;

		long bmblknum = getBitmapBlock(blocknumber);
		if (bmblknum == -1) {
			throw new EOFException("Invalid blocknumber");
		}

		buf = blockReader.getBlock(bmblknum);
		// With firstBlock 1 and 32768 blocks per bitmap, block 100 gives index 99: the 32-bit word
		// at byte 12 (99 / 32 * 4), bit 3 (99 % 32).
		int bitmapidx = (int) ((blocknumber - firstBlock) % blocksPerBitmap);
		return (FsUtils.getU32(buf, (bitmapidx / 32) * 4) & (1 << (bitmapidx % 32))) != 0;
	}

	@Override
	public long next(long blocknumber) throws FsException, IOException {
		// Returns -1 once the successor equals the block count, ending iteration; allocation is
		// not checked here.
		long r = blocknumber + 1;
		if (r == this.superBlock.getBlockCount()) {
			r = -1;
		}
		return r;
	}

	@Override
	public long getNumBlocks() throws FsException, IOException {
		return this.superBlock.getBlockCount();
	}

	private long getBitmapBlock(long blocknumber) throws FsException, IOException {
		int bpg = (int) this.superBlock.getBlocksPerGroup();
		long gd_num = (blocknumber - firstBlock) / bpg;
		return (int) fs.getGroupDescriptor(gd_num).getBlockBitmap();
	}

}
