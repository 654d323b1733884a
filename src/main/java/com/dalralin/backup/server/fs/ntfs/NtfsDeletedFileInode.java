/*
 * Stands in for a file whose MFT record is still loaded through the NtfsInode constructor, while
 * every inode attribute is answered with a fixed value instead of being read from that record.
 * Getters give the regular-file mode and zero for links, owner, group, size and all three
 * timestamps, and every setter throws UnsupportedOperationException. Callers therefore see the
 * entry in listings but cannot read metadata from it or change it.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;

/**
 * This Inode represents a deleted file. It reports a regular file with
 * empty attributes and cannot be modified.
 *
 */
public class NtfsDeletedFileInode extends NtfsInode {
	/**
	 * Loading is left to NtfsInode, which may fail with FsException or IOException while reading
	 * the record or its security data.
	 */
	public NtfsDeletedFileInode(NtfsMFTRecord mFTRecord, NtfsSecureFile fsSecureFile) throws FsException, IOException {
		super(mFTRecord, fsSecureFile);
	}
	@Override
	public int getMode() {
		return FILE_MODE; // regular file
	}

	@Override
	public void setMode(int mode) {
		throw new UnsupportedOperationException("setMode() not supported");
	}

	@Override
	public long getNumLinks() {
		return 0;
	}

	@Override
	public void setNumLinks(long numLinks) {
		throw new UnsupportedOperationException("setNumLinks() not supported");
	}

	@Override
	public long getUserId() {
		return 0;
	}

	@Override
	public void setUserId(long userId) {
		throw new UnsupportedOperationException("setUserId() not supported");
	}

	@Override
	public long getGroupId() {
		return 0;
	}

	@Override
	public void setGroupId(long groupId) {
		throw new UnsupportedOperationException("setGroupId() not supported");
	}

	@Override
	public long getSize() {
		// The size is always reported as zero, so any data still reachable through the record is
		// not counted.
		return 0;
	}

	@Override
	public void setSize(long size) {
		throw new UnsupportedOperationException("setSize() not supported");
	}

	@Override
	public long getAccessTime() {
		return 0;
	}

	@Override
	public void setAccessTime(long accessTime) {
		throw new UnsupportedOperationException("setAccessTime not supported");
	}

	@Override
	public long getModifyTime() {
		return 0;
	}

	@Override
	public void setModifyTime(long modifyTime) {
		throw new UnsupportedOperationException("setModifyTime not supported");
	}

	@Override
	public long getChangedTime() {
		return 0;
	}

	@Override
	public void setChangedTime(long changedTime) {
		throw new UnsupportedOperationException("setChangedTime not supported");
		
	}
}
