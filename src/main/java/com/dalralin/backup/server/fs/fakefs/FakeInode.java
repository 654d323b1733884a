/*
 * An inode that always reports itself as a directory, with DIRECTORY_MODE and zero owner, group,
 * size and link count. Only the access, change and modify times are stored. The other setters
 * discard their argument, so a get after a set still returns the fixed value. It keeps Object's
 * identity equality, which is how FakeFileSystem's dirTable tells inodes apart.
 */
package com.dalralin.backup.server.fs.fakefs;

import com.dalralin.backup.server.fs.Inode;

public class FakeInode implements Inode {

	/**
	 * Each time stays 0 until set.
	 */
	private long accessTime = 0L;
	private long changedTime = 0L;
	private long modifyTime = 0L;

	@Override
	public long getAccessTime() {
		return this.accessTime;
	}

	@Override
	public long getChangedTime() {
		return this.changedTime;
	}

	@Override
	public long getGroupId() {
		return 0;
	}

	@Override
	public int getMode() {
		return DIRECTORY_MODE; //Directory type mode
	}

	@Override
	public long getModifyTime() {
		return this.modifyTime;
	}

	@Override
	public long getNumLinks() {
		return 0;
	}

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public long getUserId() {
		return 0;
	}

	@Override
	public void setAccessTime(long accessTime) {
		this.accessTime = accessTime;
	}

	@Override
	public void setChangedTime(long changedTime) {
		this.changedTime = changedTime;
	}

	@Override
	public void setGroupId(long groupId) {
		//Unsupported
	}

	@Override
	public void setMode(int mode) {
		//Unsupported
	}

	@Override
	public void setModifyTime(long modifyTime) {
		this.modifyTime = modifyTime;
	}

	@Override
	public void setNumLinks(long numLinks) {
		//Unsupported
	}

	@Override
	public void setSize(long size) {
		//Unsupported
	}

	@Override
	public void setUserId(long userId) {
		//Unsupported
	}

}
