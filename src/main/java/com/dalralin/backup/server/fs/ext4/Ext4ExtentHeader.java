/*
 * Parses the 12-byte header that starts each ext4 extent tree node: magic, entries in use,
 * capacity, depth and generation. Depth 0 means the entries after the header are leaf extents;
 * otherwise they are index entries pointing to child nodes.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

import mazz.i18n.annotation.I18NMessage;

public class Ext4ExtentHeader implements DiskStructure {
	@I18NMessage("Extent magic number check failed ({0})")
	public final static String EXTENT_MAGIC_NUMBER_CHECK_FAILED = "Errors.fs.extent-magic-number-check-failed";

	public static int EXTENT_MAGIC = 0xf30a;
	private int magic;
	private int entries;
	private int max;
	private int depth;
	private long generation;

	public int getMagic() {
		return magic;
	}

	public void setMagic(int magic) {
		this.magic = magic;
	}

	public int getEntries() {
		return entries;
	}

	public void setEntries(int entries) {
		this.entries = entries;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public long getGeneration() {
		return generation;
	}

	public void setGeneration(long generation) {
		this.generation = generation;
	}

	@Override
	public int getDataSize() {
		return 12;
	}

	@Override
	public void loadFromBuffer(byte[] buf, int off) throws FsException {
		setMagic(FsUtils.getU16(buf, off + 0));
		setEntries(FsUtils.getU16(buf, off + 2));
		setMax(FsUtils.getU16(buf, off + 4));
		setDepth(FsUtils.getU16(buf, off + 6));
		setGeneration(FsUtils.getU32(buf, off + 8));

		// All fields are set before the magic check, so a rejected header still leaves its values
		// readable on this object.
		if (getMagic() != EXTENT_MAGIC) {
			throw new FsException(EXTENT_MAGIC_NUMBER_CHECK_FAILED, getMagic());
		}
	}
}
