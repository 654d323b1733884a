/*
 * Decodes whether a device inode is a character or block device, and its major and minor numbers,
 * which the inode keeps in its first or second direct block slot.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.Device;
import com.dalralin.backup.server.fs.Inode;

/* device files (character or block devices) */
public class Ext4Device implements Device {
	private int major;
	private int minor;
	private boolean blockDev = false;
	private boolean charDev = false;

	public Ext4Device(Ext4Inode inode) {
		if ((inode.getMode() & Inode.FILETYPE_MASK) == Inode.CHARDEV_MODE)
			charDev = true;
		if ((inode.getMode() & Inode.FILETYPE_MASK) == Inode.BLOCKDEV_MODE)
			blockDev = true;

		int i = (int) inode.getDirectBlock(0);

		// Old encoding in slot 0: major in bits 8-15, minor in bits 0-7. New encoding in slot 1:
		// major in bits 8-19, minor from bits 0-7 plus bits 20-31 moved down to 8-19.
		if (i != 0) {
			/* linux OLD style */
			major = (i & 0xff00) >> 8;
			minor = (i & 0x00ff);
		} else {
			/* Linux NEW style */
			i = (int) inode.getDirectBlock(1);
			major = (i & 0x000fff00) >> 8;
			minor = (i & 0x000000ff) | ((i >> 12) & 0xfff00);
		}
	}

	public boolean isBlockDev() {
		return blockDev;
	}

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
