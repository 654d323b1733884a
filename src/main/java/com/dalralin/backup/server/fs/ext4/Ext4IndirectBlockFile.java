/*
 * Maps a block-mapped file's bytes onto disk blocks as callers add direct blocks and indirect
 * trees in file order. Each added block takes min(block size, sizeRemaining) bytes and lowers
 * sizeRemaining, and that counter decides when callers stop. Physically adjacent blocks merge into
 * one BlockPointer run. The unused tail of a partial block goes to a separate slack list, and
 * getData and getSlack stream the two lists.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.BlockPointerInputStream;
import com.dalralin.backup.server.fs.io.FSBlockReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Ext4IndirectBlockFile implements File {
	protected long size; // File size in bytes

	protected List<BlockPointer> blkPointerList;
	protected List<BlockPointer> slackList;

	protected long sizeRemaining;

	protected FSBlockReader reader;
	protected Ext4SuperBlock sb;

	public Ext4IndirectBlockFile(Ext4SuperBlock sb, long size,
			FSBlockReader reader) {
		blkPointerList = new ArrayList<BlockPointer>();
		slackList = new ArrayList<BlockPointer>();

		this.size = size;
		this.reader = reader;
		this.sb = sb;
		sizeRemaining = this.size;
	}

	public void addDirectBlock(long blockNum) {
		BlockPointer bp;
		long ptrBlock = 0;
		long ptrOffset = 0;
		int bsize = (int) sb.getBlockSize();

		int len = sizeRemaining < bsize ? (int) sizeRemaining : bsize;

		bp = null;

		// The previous run may be merged into only if it ends exactly on a block boundary and the
		// next block is blockNum. Example: a run at block 100 with length 8192 and 4096-byte
		// blocks ends at block 102, offset 0, so adding block 102 extends it to 12288.
		if (blkPointerList.size() != 0) {
			bp = blkPointerList.get(blkPointerList.size() - 1);

			ptrBlock = bp.getBlockNum()
					+ ((bp.getOffset() + bp.getLength()) / bsize);
			ptrOffset = (bp.getOffset() + bp.getLength()) % bsize;
		}

		if (bp != null && (ptrBlock == blockNum) && (ptrOffset == 0)) {
			bp.setLength(bp.getLength() + len);
		} else {
			bp = new BlockPointer();

			bp.setBlockNum(blockNum);
			bp.setOffset(0);
			bp.setLength(len);

			bp.setBlockSize(bsize);
			// Block 0 is a sparse hole; its pointer gets block size 0 instead of the real size.
			if (blockNum == 0)
				bp.setBlockSize(0);

			blkPointerList.add(bp);
		}

		/*
		 * Keep track of the slack
		 */
		if (len != bsize) {
			// Example: with 1000 bytes left in a 4096-byte block, the slack is offset 1000, length
			// 3096 of that block.
			bp = new BlockPointer();

			bp.setBlockNum(blockNum);
			bp.setOffset(len);
			bp.setLength(bsize - len);
			bp.setBlockSize(bsize);

			slackList.add(bp);
		}

		sizeRemaining -= len;
	}

	/**
	 * Level 0 is a data block. Higher levels read a block of 32-bit pointers, or zeros for a hole
	 * pointer so that every child becomes a hole, and recurse one level down on each. The loop
	 * stops as soon as the file's size is used up.
	 */
	public void addIndirectBlock(long blockNum, int level) throws IOException {
		int bsize = (int) sb.getBlockSize();

		if (level == 0) {
			addDirectBlock(blockNum);
		} else {
			byte[] block;

			if (blockNum == 0) {
				block = new byte[bsize];
			} else {
				block = reader.getBlock(blockNum);
			}

			for (int off = 0; off < bsize / 4 && sizeRemaining != 0; off++) {
				blockNum = FsUtils.getU32(block, off * 4);
				addIndirectBlock(blockNum, level - 1);
			}
		}
	}

	public BlockPointerInputStream getData() {
		return new BlockPointerInputStream(reader, blkPointerList);
	}

	public BlockPointerInputStream getSlack() {
		return new BlockPointerInputStream(reader, slackList);
	}

	public long getSizeRemaining() {
		return sizeRemaining;
	}
}
