/*
 * Gives access to an inode's mode, link count, owner and group ids, size, and access, modify and
 * change times. The octal mode constants follow the POSIX st_mode layout. The file type is found
 * by masking with FILETYPE_MASK and comparing against a *_MODE value; BaseFileSystem does this to
 * detect directories.
 */
package com.dalralin.backup.server.fs;

public interface Inode {

	/**
	 * For example, mode 040755 masked with FILETYPE_MASK gives 040000, which equals
	 * DIRECTORY_MODE.
	 */
	public final static int FILETYPE_MASK    = 00170000;
	public final static int DIRECTORY_MODE   = 00040000;
	public final static int CHARDEV_MODE     = 00020000;
	public final static int BLOCKDEV_MODE    = 00060000;
	public final static int FILE_MODE        = 00100000;
	public final static int FIFO_MODE	     = 00010000;
	public final static int SYMLINK_MODE     = 00120000;
	public final static int SOCKET_MODE      = 00140000;

	public final static int SPECIAL_MASK     = 00007000;
	public final static int OWNER_MASK       = 00000700;
	public final static int GROUP_MASK       = 00000070;
	public final static int OTHER_MASK       = 00000007;

	public final static int ALL_ACCESS_DENIED = 00000000;
	/**
	 * The access values describe one three-bit field, so the masked field must be shifted down
	 * first. For example, (0754 & OWNER_MASK) >> 6 gives 7, meaning read, write and execute.
	 */
	public final static int EXECUTE_ACCESS    = 00000001;
	public final static int WRITE_ACCESS      = 00000002;
	public final static int READ_ACCESS       = 00000004;

	public final static int NO_SPECIAL        = 00000000;
	/**
	 * The special flags need the same kind of shift. For example, (04755 & SPECIAL_MASK) >> 9
	 * gives 4, which is SETUID_SPECIAL.
	 */
	public final static int STICKY_SPECIAL    = 00000001;
	public final static int SETGID_SPECIAL    = 00000002;
	public final static int SETUID_SPECIAL    = 00000004;

	// inode functions
	public int getMode();
	public void setMode(int mode);
	public long getNumLinks();
	public void setNumLinks(long numLinks);
	public long getUserId();
	public void setUserId(long userId);
	public long getGroupId();
	public void setGroupId(long groupId);
	public long getSize();
	public void setSize(long size);
	public long getAccessTime();
	public void setAccessTime(long accessTime);
	public long getModifyTime();
	public void setModifyTime(long modifyTime);
	public long getChangedTime();
	public void setChangedTime(long changedTime);
	
}
