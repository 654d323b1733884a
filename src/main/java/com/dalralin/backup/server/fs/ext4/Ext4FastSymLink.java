/*
 * Reads a symlink target stored directly in the inode's block area, decoding the first size bytes
 * as UTF-8.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.SymLink;

import java.io.IOException;

public class Ext4FastSymLink implements SymLink {
	private String linkTarget;

	public Ext4FastSymLink(Ext4Inode inode) throws IOException {
		linkTarget = new String(inode.getBlockData(), 0, (int) inode.getSize(), "UTF8");
	}

	public String getLink() {
		return linkTarget;
	}
}
