/*
 * Parses one 12-byte ext4 extent index entry: the first logical block its subtree covers and the
 * 48-bit physical block of the child node.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

public class Ext4ExtentIndex implements DiskStructure {
	private long block;
	private long leaf;

	public long getBlock() {
		return block;
	}

	public void setBlock(long block) {
		this.block = block;
	}

	public long getLeaf() {
		return leaf;
	}

	public void setLeaf(long leaf) {
		this.leaf = leaf;
	}

	@Override
	public int getDataSize() {
		return 12;
	}

	@Override
	public String toString() {
		StringBuffer ret = new StringBuffer();
		ret.append("ei(");
		ret.append(block).append(",").append(leaf);
		ret.append(")");
		return ret.toString();
	}

	@Override
	public void loadFromBuffer(byte[] buf, int off) throws FsException {
		setBlock(FsUtils.getU32(buf, off + 0));
		long leafLow = FsUtils.getU32(buf, off + 4);
		// The u16 at 8 gives the high bits above the u32 at 4, e.g. high 1 and low 5 give
		// 0x100000005.
		setLeaf(((long) FsUtils.getU16(buf, off + 8) << 32) | leafLow);
	}
}
