/*
 * Reads a 3.6-format key: two 32-bit ids, then eight bytes that pack a 60-bit offset and a 4-bit
 * type into their top nibble.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

public class KeyV2 extends Key {

	private static final FsException INVALIDEX = new FsException("Invalid lType for format 3.6 key");

	public void loadFromBuffer(byte buffer[], int start) throws FsException {
		setParentDirId(FsUtils.getU32(buffer, start + 0x0));

		setObjectId(FsUtils.getU32(buffer, start + 0x4));

		long l1 = FsUtils.getU32(buffer, start + 0x8);
		long l2 = FsUtils.getU32(buffer, start + 0xc);
		// Example: l2 = 0x20000001 and l1 = 5 give type 2 (direct) and offset (1 << 32) | 5.
		long offset = ((l2 & 0x0fffffff) << 32) | l1;
		int type = (int) ((l2 & 0xf0000000) >> 28);
		// Type 0 is rejected here as well, so stat-data keys fall back to the 3.5 loader.
		if (type != TYPE_INDIRECT && type != TYPE_DIRECT && type != TYPE_DIRENTRY)
			throw INVALIDEX;

		setOffset(offset);

		setType(type);
	}
}
