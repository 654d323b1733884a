/*
 * Builds a regular file's data and slack extents from its indirect and direct items. The size
 * passed to the constructor is used up as items are added. Items must therefore arrive in file
 * order, and bytes beyond the size become slack. getData and getSlack stream the two lists.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.BlockPointerInputStream;
import com.dalralin.backup.server.fs.io.FSBlockReader;

import java.util.ArrayList;
import java.util.List;

public class ReiserFile implements File {

	/**
	 * Extents that hold file bytes; consecutive whole blocks are merged into one extent.
	 */
	protected List<BlockPointer> blkPointerList = new ArrayList<BlockPointer>();
	protected List<BlockPointer> slackList = new ArrayList<BlockPointer>();

	protected FSBlockReader reader;
	protected long size;
	/**
	 * Bytes of the file not yet covered by an added item.
	 */
	protected long sizeRemaining;

	public ReiserFile(long size_, FSBlockReader reader_) {
		size = size_;
		reader = reader_;
		sizeRemaining = size;
	}

	public void add(IndirectItem item) {
		BlockPointer lastBlockPtr = null;
		long expectBlockNum = 0;
		long expectBlockOffset = 0;
		int blockEntries[] = item.getEntries();
		int blockSize = item.getBlock().getSuperBlock().getBlockSize();
		for (int i = 0; i < blockEntries.length; ++i) {
			// Only the final partial block is short: 1000 bytes remaining with 4096-byte blocks
			// uses 1000. Once the remaining size is zero, whole blocks count as slack.
			int usedSize = sizeRemaining < blockSize ? (int) sizeRemaining : blockSize;

			if (blkPointerList.size() != 0) {
				lastBlockPtr = blkPointerList.get(blkPointerList.size() - 1);
				// End of the last extent: block 100, offset 0, length 8192 with 4096-byte blocks
				// ends at block 102, offset 0.
				expectBlockNum = lastBlockPtr.getBlockNum()
						+ ((lastBlockPtr.getOffset() + lastBlockPtr.getLength()) / blockSize);
				expectBlockOffset = (lastBlockPtr.getOffset() + lastBlockPtr.getLength()) % blockSize;
			}
			// Merges only when this entry is exactly that next block and the last extent ended on
			// a block boundary. After a partial block the offset is nonzero, so a new extent
			// starts.
			if (lastBlockPtr != null && expectBlockNum == blockEntries[i] && expectBlockOffset == 0) {
				lastBlockPtr.setLength(lastBlockPtr.getLength() + usedSize);
			} else {
				BlockPointer blockPointer = new BlockPointer();
				blockPointer.setBlockNum(blockEntries[i]);
				blockPointer.setOffset(0);
				blockPointer.setLength(usedSize);
				blockPointer.setBlockSize(blockSize);
				blkPointerList.add(blockPointer);
			}

			// The unused tail of this block is recorded as slack.
			if (usedSize != blockSize) {
				BlockPointer slackPointer = new BlockPointer();
				slackPointer.setBlockNum(blockEntries[i]);
				slackPointer.setOffset(usedSize);
				slackPointer.setLength(blockSize - usedSize);
				slackPointer.setBlockSize(blockSize);
				slackList.add(slackPointer);
			}

			sizeRemaining -= usedSize;
		}
	}

	/**
	 * Uses min(sizeRemaining, item length) bytes of the item's own extent. For example, a 64-byte
	 * item with 50 bytes remaining yields a 50-byte data extent plus 14 bytes of slack starting at
	 * the item offset + 50.
	 */
	public void add(DirectItem item) {

		BlockPointer blockPointer = item.getBlockPointer();
		long itemLength = blockPointer.getLength();
		long usedSize = sizeRemaining < itemLength ? (int) sizeRemaining : itemLength;

		// this is the actual data in use
		BlockPointer usedPointer = new BlockPointer();

		usedPointer.setBlockNum(blockPointer.getBlockNum());
		usedPointer.setOffset(blockPointer.getOffset());
		usedPointer.setLength(usedSize);
		usedPointer.setBlockSize(blockPointer.getBlockSize());

		blkPointerList.add(usedPointer);

		// this is slack space (e.g. unused within the block)
		if (usedSize != itemLength) {
			BlockPointer slackPointer = new BlockPointer();
			slackPointer.setBlockNum(blockPointer.getBlockNum());
			slackPointer.setOffset(blockPointer.getOffset() + usedSize);
			slackPointer.setLength(itemLength - usedSize);
			slackPointer.setBlockSize(blockPointer.getBlockSize());
			slackList.add(slackPointer);
		}
		sizeRemaining -= usedSize;
	}

	public int getStreamType() {
		return 0;
	}

	public String getStreamName() {
		return "";
	}

	public BlockPointerInputStream getData() {
		return new BlockPointerInputStream(reader, blkPointerList);
	}

	public BlockPointerInputStream getSlack() {
		return new BlockPointerInputStream(reader, slackList);
	}

}
