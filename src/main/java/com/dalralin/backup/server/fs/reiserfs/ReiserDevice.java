package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.Device;
import com.dalralin.backup.server.fs.Inode;

public class ReiserDevice implements Device {

	private boolean blockDev = false;
	private boolean charDev = false;
	private int major, minor;

	/**
	 * Neither flag is set for other file types.
	 */
	public ReiserDevice(StatDataItem statDataItem) {
		// file type bits of the mode: 0x2000 is a character device, 0x6000 a block device
		if ((statDataItem.getMode() & Inode.FILETYPE_MASK) == Inode.CHARDEV_MODE)
			charDev = true;
		if ((statDataItem.getMode() & Inode.FILETYPE_MASK) == Inode.BLOCKDEV_MODE)
			blockDev = true;

		// Major is bits 8-15 of rdev and minor is bits 0-7. For example, 0x0801 gives major 8,
		// minor 1.
		major = (statDataItem.getRDev() & 0xff00) >> 8;
		minor = statDataItem.getRDev() & 0xff;
	}

	/**
	 * @return true if block device, otherwise false
	 */
	public boolean isBlockDev() {
		return blockDev;
	}

	/**
	 * @return true if character device, otherwise false
	 */
	public boolean isCharDev() {
		return charDev;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

}
