/*
 * Parses one 12-byte ext4 leaf extent: the first logical block it covers, its length in blocks and
 * its 48-bit starting physical block.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

public class Ext4Extent implements DiskStructure {
	private long block;
	private int length;
	private long start;
	private boolean unwritten;

	public long getBlock() {
		return block;
	}

	public void setBlock(long block) {
		this.block = block;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public boolean isUnwritten() {
		return unwritten;
	}

	@Override
	public int getDataSize() {
		return 12;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ext(");
		sb.append(block).append(",").append(length).append(",").append(start);
		sb.append(")");
		return sb.toString();
	}

	@Override
	public void loadFromBuffer(byte[] buf, int off) throws FsException {
		setBlock(FsUtils.getU32(buf, off + 0));
		int len = FsUtils.getU16(buf, off + 4);
		// Lengths above 32768 mark an unwritten extent whose real length is 32768 less, e.g. 32778
		// means 10 unwritten blocks; exactly 32768 counts as 32768 written blocks.
		unwritten = len > 32768; // allocated, never written: reads as zeros
		setLength(unwritten ? len - 32768 : len);
		// The u16 at 6 supplies the high 16 bits above the u32 at 8.
		setStart(((long) FsUtils.getU16(buf, off + 6) << 32) | FsUtils.getU32(buf, off + 8));
	}
}
