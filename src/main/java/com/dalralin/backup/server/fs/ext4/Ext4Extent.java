package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

public class Ext4Extent implements DiskStructure {
	private long block;
	private int length;
	private long start;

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
		setLength(FsUtils.getU16(buf, off + 4));
		setStart(((long) FsUtils.getU16(buf, off + 6) << 16) | FsUtils.getU32(buf, off + 8));
	}
}
