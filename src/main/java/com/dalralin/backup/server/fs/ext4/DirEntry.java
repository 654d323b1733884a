/*
 * Parses one variable-length ext4 directory record from a byte buffer: inode number, record
 * length, name length, type byte and the name itself. loadFromBuffer overwrites the fields in
 * place, so one instance can be reused for successive records. getDataSize reports the record
 * length so callers can step to the next record, and parse failures surface as FsException with
 * the message keys declared here.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

import mazz.i18n.annotation.I18NMessage;

public class DirEntry implements DiskStructure {
	@I18NMessage("Name runs beyond end of buffer.")
	public final static String NAME_RUNS_BEYOND_END_OF_BUFFER = "Errors.Blockstore.name-runs-beyond-end-of-buffer";

	@I18NMessage("Error parsing filename")
	public final static String ERROR_PARSING_FILENAME = "Errors.Blockstore.error-parsing-filename";

	protected long inode;
	protected int recordLen;
	protected int nameLen;
	protected int type;
	protected String name;

	/**
	 * Type codes as stored in the byte at offset 7; loadFromBuffer keeps the raw byte without
	 * checking it against these.
	 */
	public static final int EXT4_FT_UNKNOWN = 0;
	public static final int EXT4_FT_REG_FILE = 1;
	public static final int EXT4_FT_DIR = 2;
	public static final int EXT4_FT_CHRDEV = 3;
	public static final int EXT4_FT_BLKDEV = 4;
	public static final int EXT4_FT_FIFO = 5;
	public static final int EXT4_FT_SOCK = 6;
	public static final int EXT4_FT_SYMLINK = 7;

	@Override
	public int getDataSize() {
		return getRecordLen();
	}

	public long getInode() {
		return inode;
	}

	public void setInode(long inode) {
		this.inode = inode;
	}

	public int getRecordLen() {
		return recordLen;
	}

	public void setRecordLen(int recordLen) {
		this.recordLen = recordLen;
	}

	public int getNameLen() {
		return nameLen;
	}

	public void setNameLen(int nameLen) {
		this.nameLen = nameLen;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void loadFromBuffer(byte[] buf, int off) throws FsException {
		// Layout relative to off: u32 inode at 0, u16 record length at 4, u8 name length at 6, u8
		// type at 7, name bytes from 8.
		setInode(FsUtils.getU32(buf, off + 0));
		setRecordLen(FsUtils.getU16(buf, off + 4));
		setNameLen(FsUtils.getU8(buf, off + 6));
		setType(FsUtils.getU8(buf, off + 7));

		if (off + getNameLen() >= buf.length) {
			throw new FsException(NAME_RUNS_BEYOND_END_OF_BUFFER);
		}

		try {
			name = new String(buf, off + 8, getNameLen(), "UTF8");
			// A NUL inside the decoded name cuts it short; a NUL at position 0 leaves the name as
			// decoded, since only pos > 0 truncates.
			int pos = name.indexOf((char) 0);
			if (pos > 0) {
				name = name.substring(0, pos);
			}
		} catch (Exception e) {
			FsException fe = new FsException(ERROR_PARSING_FILENAME);
			fe.initCause(e);
			throw fe;
		}
	}
}
