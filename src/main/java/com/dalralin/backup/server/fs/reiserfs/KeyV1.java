/*
 * Reads a 3.5-format key as four unsigned 32-bit fields: parent directory id, object id, offset,
 * and a uniqueness code that maps to one of the four item types. Key.createKeyFromBuffer reaches
 * this loader only after the 3.6 loader has thrown, and an unknown code here raises FsException.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

import mazz.i18n.annotation.I18NMessage;

public class KeyV1 extends Key {

	@I18NMessage("Unknown uniqueness on format 3.5 key: {0}")
	public static final String UNKNOWN_UNIQUENESS_ON_FORMAT_35_KEY = "Errors.Blockstore.unknown-uniqueness-on-format-35-key";

	/**
	 * Uniqueness codes found in the fourth field; each one maps to exactly one TYPE_ constant in
	 * loadFromBuffer.
	 */
	public static final long V1_SD_UNIQUENESS = (0);
	public static final long V1_INDIRECT_UNIQUENESS = (0xfffffffeL);
	public static final long V1_DIRECT_UNIQUENESS = (0xffffffffL);
	public static final long V1_DIRENTRY_UNIQUENESS = (500);

	public void loadFromBuffer(byte buffer[], int start) throws FsException {
		setParentDirId(FsUtils.getU32(buffer, start + 0x0));

		setObjectId(FsUtils.getU32(buffer, start + 0x4));

		setOffset(FsUtils.getU32(buffer, start + 0x8));

		// Kept as a long because the direct and indirect codes need the full unsigned 32-bit
		// range.
		long type = FsUtils.getU32(buffer, start + 0xc);
		if (type == V1_SD_UNIQUENESS) {
			setType(TYPE_STAT_DATA);
		} else if (type == V1_INDIRECT_UNIQUENESS) {
			setType(TYPE_INDIRECT);
		} else if (type == V1_DIRECT_UNIQUENESS) {
			setType(TYPE_DIRECT);
		} else if (type == V1_DIRENTRY_UNIQUENESS) {
			setType(TYPE_DIRENTRY);
		} else {
			// The raw code is reported in hex; any value reaching this point is none of the four
			// codes.
			throw new FsException(UNKNOWN_UNIQUENESS_ON_FORMAT_35_KEY, "0x" + Long.toHexString(type));
		}
	}

	/**
	 * Reverses the mapping in loadFromBuffer, turning the type back into its uniqueness code; any
	 * other type raises FsException.
	 */
	private long getTypeLong() throws FsException {
		if (getType() == TYPE_STAT_DATA) {
			return 0;
		} else if (getType() == TYPE_INDIRECT) {
			return V1_INDIRECT_UNIQUENESS;
		} else if (getType() == TYPE_DIRECT) {
			return V1_DIRECT_UNIQUENESS;
		} else if (getType() == TYPE_DIRENTRY) {
			return V1_DIRENTRY_UNIQUENESS;
		} else {
			throw new FsException(UNKNOWN_UNIQUENESS_ON_FORMAT_35_KEY, Integer.valueOf(getType()));
		}
	}

}
