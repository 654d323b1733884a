package com.dalralin.backup.server.fs;

import java.io.IOException;
import java.util.Calendar;

public class InodeUtil {
	public static int getType(int mode) {
		return mode & 0xf000;
	}

	public static int getType(Inode inode) {
		return getType(inode.getMode());
	}

	public static int getSpecialMode(int mode) {
		return (mode & 0xe00) >> 9;
	}

	public static int getOwnerMode(int mode) {
		return (mode & 0x1c0) >> 6;
	}

	public static int getGroupMode(int mode) {
		return (mode & 0x38) >> 3;
	}

	public static int getOtherMode(int mode) {
		return mode & 07;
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

		if (type == 0xa000)
			perms.append("l");
		else if (type == 0x6000)
			perms.append("b");
		else if (type == 0x2000)
			perms.append("c");
		else if (type == 0x1000)
			perms.append("f");
		else if (type == 0xc000)
			perms.append("s");
		else if (type == 0x4000)
			perms.append("d");
		else
			perms.append("-");

		if ((owner & 04) == 04)
			perms.append("r");
		else
			perms.append("-");
		if ((owner & 02) == 02)
			perms.append("w");
		else
			perms.append("-");
		if ((specialfiles & 04) == 04) {
			if ((owner & 01) == 01)
				perms.append("s");
			else
				perms.append("S");
		} else {
			if ((owner & 01) == 01)
				perms.append("x");
			else
				perms.append("-");
		}

		if ((group & 04) == 04)
			perms.append("r");
		else
			perms.append("-");
		if ((group & 02) == 02)
			perms.append("w");
		else
			perms.append("-");
		if ((specialfiles & 02) == 02) {
			if ((group & 01) == 01)
				perms.append("s");
			else
				perms.append("S");
		} else {
			if ((group & 01) == 01)
				perms.append("x");
			else
				perms.append("-");
		}

		if ((other & 04) == 04)
			perms.append("r");
		else
			perms.append("-");
		if ((other & 02) == 02)
			perms.append("w");
		else
			perms.append("-");
		if ((specialfiles & 01) == 01) {
			if ((other & 01) == 01)
				perms.append("t");
			else
				perms.append("T");
		} else {
			if ((other & 01) == 01)
				perms.append("x");
			else
				perms.append("-");
		}

		return perms.toString();
	}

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

		if (filetype == 0xa000) {
			sb.append(" ");
			sb.append(name);
			sb.append(" -> ");
			SymLink l = (SymLink) fs.getObject(current);
			sb.append(l.getLink());
		} else if (filetype == 0x4000) {
			sb.append("/");
		}

		return sb.toString();
	}
}
