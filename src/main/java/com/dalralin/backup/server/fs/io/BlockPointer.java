package com.dalralin.backup.server.fs.io;

/**
 * Points at a run of bytes inside a file system block: the block number,
 * the offset into the block, the length of the run, and the block size.
 * A block size of 0 marks a hole, which reads as zeros.
 */
public class BlockPointer {
	private long blockNum;
	private long offset;
	private long length;
	private int blockSize;

	public long getBlockNum() {
		return blockNum;
	}

	public void setBlockNum(long blockNum) {
		this.blockNum = blockNum;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
}
