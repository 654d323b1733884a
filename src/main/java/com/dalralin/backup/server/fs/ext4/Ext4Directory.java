/*
 * Reads a directory's data stream into a sorted map from entry name to inode pointer. The
 * constructor calls load, which slides a 4096-byte window over the stream. fillBuffer tops up the
 * window, one DirEntry is parsed from its start, checked and recorded, and the remaining bytes
 * move down. A corrupt record ends loading with a logged warning instead of an exception, keeping
 * the entries read so far.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.BaseDirectory;
import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.InodePtr;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import mazz.i18n.annotation.I18NMessage;

import org.apache.log4j.Logger;

public class Ext4Directory extends BaseDirectory {
	private static Logger logger = Logger.getLogger(Ext4Directory.class.getName());

	@I18NMessage("Corrupt directory entry found while reading directory (record length too long)")
	public final static String CORRUPT_DIR_ENTRY_TOO_LONG = "Errors.Blockstore.corrupt-directory-entry-record-length-too-long";

	@I18NMessage("Corrupt directory entry found while reading directory (record length %4 != 0)")
	public final static String CORRUPT_DIR_ENTRY_RECORD_LENGTH_MOD_NONZERO = "Errors.Blockstore.corrupt-dir-entry-record-length-modulus-nonzero";

	@I18NMessage("Corrupt directory entry found while reading directory (record length is smaller than minimal)")
	public final static String CORRUPT_DIR_ENTRY_TOO_SMALL = "Errors.Blockstore.corrupt-dir-entry-record-length-too-small";

	private TreeMap<String, InodePtr> dirMap;
	/**
	 * Set once the stream reports end of data; after that fillBuffer adds nothing and the loop
	 * only drains bytes already in the window.
	 */
	private boolean atEOF = false;

	public Ext4Directory(File inode) throws IOException {
		dirMap = new TreeMap<String, InodePtr>(DEFAULT_INODE_PTR_MAP_SORT);
		load(inode);
	}

	private void load(File inode) throws IOException {
		InputStream is = inode.getData();
		DirEntry de = new DirEntry();

		int keep = 0, off = 0;
		byte[] buf;
		try {
			buf = new byte[4096];
			// off counts valid bytes at the window's start; a record header needs at least 12.
			while ((off = off + fillBuffer(is, buf, keep)) >= 12) {
				de.loadFromBuffer(buf, 0);

				if (de.getRecordLen() > buf.length) {
					// directory entry "too long for buffer"
					throw new FsException(CORRUPT_DIR_ENTRY_TOO_LONG);
				}

				if (de.getRecordLen() % 4 != 0) {
					// not a multiple of 4
					throw new FsException(CORRUPT_DIR_ENTRY_RECORD_LENGTH_MOD_NONZERO);
				}

				// This check also guarantees progress, since a record length of 0 would never
				// shrink off.
				if (de.getRecordLen() < 12) {
					// "record length too small"
					throw new FsException(CORRUPT_DIR_ENTRY_TOO_SMALL);
				}

				InodePtr ptr = new Ext4InodePtr(de.getInode());
				// Records with an empty name or inode 0 are skipped but still consumed.
				if (de.getNameLen() > 0 && ptr.getNumber() > 0) {
					String name = de.getName();
					dirMap.put(name, ptr);
				}

				// A 12-byte record leaves keep = 4084: bytes 12-4095 move to 0-4083, off drops by
				// 12, and the next fillBuffer reads up to 12 bytes into the tail.
				keep = buf.length - de.getRecordLen();

				// move the "current unprocessed" data block down the buffer. It must be placed at the
				// beginning of
				// the buffer, assembled with bytes from the next block (likely partial)
				System.arraycopy(buf, de.getRecordLen(), buf, 0, keep);
				off -= de.getRecordLen();
			}
		} catch (FsException e) {
			logger.warn(e.getMessage());
		}
	}

	private int fillBuffer(InputStream is, byte[] buf, int offset) throws IOException {
		int total = offset, done;
		int len = buf.length;

		if (atEOF)
			return 0;

		while (total < len) {
			done = is.read(buf, total, len - total);
			if (done == -1) {
				atEOF = true;
				break;
			}
			total += done;
		}

		return total - offset;
	}

	public Map<String, InodePtr> getInodePtrMap() {
		return dirMap;
	}
}
