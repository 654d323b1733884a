/*
 * Decodes the packed mode word of an inode into its file type, special bits and three permission
 * triplets, and formats them ls-style. printMode splits the mode with the getter methods, then
 * appends one type letter and nine permission letters. printFile builds a one-line listing entry
 * from that string, the user and group ids and the name, and asks the file system for the target
 * when the inode is a symlink.
 */
package com.dalralin.backup.server.fs;

import java.io.IOException;
import java.util.Calendar;

public class InodeUtil {
	public static int getType(int mode) {
		return mode & Inode.FILETYPE_MASK;
	}

	public static int getType(Inode inode) {
		return getType(inode.getMode());
	}

	/**
	 * Keeps the setuid, setgid and sticky bits, which sit above the owner triplet, shifted down to
	 * the low three bits so they can be tested against the special constants.
	 */
	public static int getSpecialMode(int mode) {
		return (mode & Inode.SPECIAL_MASK) >> 9;
	}

	/**
	 * Shifted down so the owner triplet can be tested with the same access constants as group and
	 * other.
	 */
	public static int getOwnerMode(int mode) {
		return (mode & Inode.OWNER_MASK) >> 6;
	}

	public static int getGroupMode(int mode) {
		return (mode & Inode.GROUP_MASK) >> 3;
	}

	public static int getOtherMode(int mode) {
		return mode & Inode.OTHER_MASK;
	}

	/**
	 * Renders the mode as an ls-style type and permission string, including setuid, setgid and
	 * sticky bits.
	 */
	public static String printMode(int mode) {
		StringBuffer perms = new StringBuffer();
		int char1 = 0;
		int char2 = 0;
		int char3 = 0;
		int char4 = 0;
		int char5 = 0;

		int type = getType(mode);
		int specialfiles = getSpecialMode(mode);
		int owner = getOwnerMode(mode);
		int group = getGroupMode(mode);
		int other = getOtherMode(mode);

		if (type == Inode.SYMLINK_MODE)
			perms.append("l");
		else if (type == Inode.BLOCKDEV_MODE)
			perms.append("b");
		else if (type == Inode.CHARDEV_MODE)
			perms.append("c");
		else if (type == Inode.FIFO_MODE)
			perms.append("f");
		else if (type == Inode.SOCKET_MODE)
			perms.append("s");
		else if (type == Inode.DIRECTORY_MODE)
			perms.append("d");
		else
			perms.append("-");

		if ((owner & Inode.READ_ACCESS) == Inode.READ_ACCESS)
			perms.append("r");
		else
			perms.append("-");
		if ((owner & Inode.WRITE_ACCESS) == Inode.WRITE_ACCESS)
			perms.append("w");
		else
			perms.append("-");
		// The execute slot also shows the special bit: with setuid set, owner execute gives 's'
		// and no execute gives 'S'. The group and other slots below follow the same pattern with
		// setgid and sticky ('t'/'T').
		if ((specialfiles & Inode.SETUID_SPECIAL) == Inode.SETUID_SPECIAL) {
			if ((owner & Inode.EXECUTE_ACCESS) == Inode.EXECUTE_ACCESS)
				perms.append("s");
			else
				perms.append("S");
		} else {
			if ((owner & Inode.EXECUTE_ACCESS) == Inode.EXECUTE_ACCESS)
				perms.append("x");
			else
				perms.append("-");
		}

		if ((group & Inode.READ_ACCESS) == Inode.READ_ACCESS)
			perms.append("r");
		else
			perms.append("-");
		if ((group & Inode.WRITE_ACCESS) == Inode.WRITE_ACCESS)
			perms.append("w");
		else
			perms.append("-");
		if ((specialfiles & Inode.SETGID_SPECIAL) == Inode.SETGID_SPECIAL) {
			if ((group & Inode.EXECUTE_ACCESS) == Inode.EXECUTE_ACCESS)
				perms.append("s");
			else
				perms.append("S");
		} else {
			if ((group & Inode.EXECUTE_ACCESS) == Inode.EXECUTE_ACCESS)
				perms.append("x");
			else
				perms.append("-");
		}

		if ((other & Inode.READ_ACCESS) == Inode.READ_ACCESS)
			perms.append("r");
		else
			perms.append("-");
		if ((other & Inode.WRITE_ACCESS) == Inode.WRITE_ACCESS)
			perms.append("w");
		else
			perms.append("-");
		if ((specialfiles & Inode.STICKY_SPECIAL) == Inode.STICKY_SPECIAL) {
			if ((other & Inode.EXECUTE_ACCESS) == Inode.EXECUTE_ACCESS)
				perms.append("t");
			else
				perms.append("T");
		} else {
			if ((other & Inode.EXECUTE_ACCESS) == Inode.EXECUTE_ACCESS)
				perms.append("x");
			else
				perms.append("-");
		}

		return perms.toString();
	}

	/**
	 * A negative timestamp becomes the current time in seconds since the epoch; zero and positive
	 * values pass through unchanged.
	 */
	public static long fixCorruptUnixTime(long time) {
		long r = time;
		if (time < 0) {
			Calendar cal = Calendar.getInstance();
			r = (cal.getTimeInMillis() / 1000);
		}
		return r;
	}

	public static String printMode(Inode inode) {
		return printMode(inode.getMode());
	}

	/**
	 * Output is mode, two spaces, user id, space, group id, tab, name; a directory named etc with
	 * ids 0 and 0 ends in "0 0", a tab, then "etc/".
	 */
	public static String printFile(String name, Inode current, FileSystem fs) throws FsException, IOException {
		int inodenumber = 0;
		int parent = 0;
		StringBuffer sb = new StringBuffer();
		Object f = null;
		int type = 0;

		type = current.getMode();

		int filetype = getType(type);

		sb.append(printMode(type));
		sb.append("  ");

		sb.append(current.getUserId());
		sb.append(" ");
		sb.append(current.getGroupId());
		sb.append("\t");
		sb.append(name);

		// For a symlink the name is written a second time before " -> " and the target, and
		// fs.getObject must return a SymLink for the cast to succeed.
		if (filetype == Inode.SYMLINK_MODE) {
			sb.append(" ");
			sb.append(name);
			sb.append(" -> ");
			SymLink l = (SymLink) fs.getObject(current);
			sb.append(l.getLink());
		} else if (filetype == Inode.DIRECTORY_MODE) {
			sb.append("/");
		}

		return sb.toString();
	}
}
