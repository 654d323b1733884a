/*
 * Answers whether a block is allocated by reading the bitmap block that covers it. Each bitmap
 * block covers blockSize * 8 blocks. next walks block numbers in order up to the super block's
 * block count.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.AbstractBlockBitmap;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.io.FSBlockReader;

import java.io.EOFException;
import java.io.IOException;

public class ReiserBlockBitmap extends AbstractBlockBitmap {

	protected ReiserSuperBlock superBlock;
	protected FSBlockReader blockReader;
	protected FsUtils fsUtils;
	protected int blocksPerBitmap;

	public ReiserBlockBitmap(ReiserSuperBlock superBlock_, FSBlockReader reader) {
		superBlock = superBlock_;
		blockReader = reader;
		fsUtils = superBlock.getFsUtils();
		// Bits per bitmap block: a 4096-byte block covers 32768 blocks.
		blocksPerBitmap = superBlock.getBlockSize() << 3;
	}

	public boolean isAllocated(long block) throws IOException {
		long bmBlock = getBitmapBlock(block);
		if (bmBlock == -1)
			throw new EOFException("Invalid blocknumber");
		byte buffer[] = blockReader.getBlock(bmBlock);
		// With 32768 blocks per bitmap, block 40000 uses bitmap block 32768 and bit offset 7232.
		// That bit is in the 32-bit word at byte 904, bit 0.
		int off = (int) (block % blocksPerBitmap);
		long value = FsUtils.getU32(buffer, ((off / 32) * 4));
		long bit = 1 << (off % 32);
		return (value & bit) != 0;
	}

	public long next(long block) {
		++block;
		// Returns -1 once block passes the last valid block number.
		if (block == superBlock.getBlockCount())
			return -1;
		return block;
	}

	public long getNumBlocks() throws IOException {
		return superBlock.getBlockCount();
	}

	private long getBitmapBlock(long block) {
		// Each bitmap block sits at the start of its group of blocks. The first group instead uses
		// the block right after the super block.
		long ret = (block / blocksPerBitmap) * blocksPerBitmap;
		if (ret == 0)
			ret = superBlock.getBlockPointer().getBlockNum() + 1;
		return ret;
	}

}
