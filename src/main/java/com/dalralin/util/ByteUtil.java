/*
 * Reads unsigned and signed 8-, 16-, 32- and 64-bit integers from a byte array at a given offset,
 * in the byte order set by the bigEndian flag, which is little-endian by default. The flag belongs
 * to each instance, so set it before reading. The signed readers call the unsigned ones and then
 * sign-extend the result.
 */
package com.dalralin.util;

public class ByteUtil {

	public boolean bigEndian = false;

	public boolean isBigEndian() {
		return bigEndian;
	}

	public void setBigEndian(boolean v) {
		bigEndian = v;
	}

	public long getU64(byte[] buf, int offset) {
		long v = 0;
		int s = (bigEndian ? 1 : -1);
		// In little-endian order, reading starts at the highest byte and steps backwards (s = -1),
		// so the first shift always takes the most significant byte.
		int i = (bigEndian ? offset : offset + 7);
		v |= (((long) buf[i]) & 0xffL) << 56; i += s;
		v |= (((long) buf[i]) & 0xffL) << 48; i += s;
		v |= (((long) buf[i]) & 0xffL) << 40; i += s;
		v |= (((long) buf[i]) & 0xffL) << 32; i += s;
		v |= (((long) buf[i]) & 0xffL) << 24; i += s;
		v |= (((long) buf[i]) & 0xffL) << 16; i += s;
		v |= (((long) buf[i]) & 0xffL) << 8;  i += s;
		v |= (((long) buf[i]) & 0xffL);
		return v;
	}

	public long getS64(byte[] buf, int offset) {
		return getU64(buf, offset);
	}

	public long getU32(byte[] buf, int offset) {
		long v = 0;
		int s = (bigEndian ? 1 : -1);
		int i = (bigEndian ? offset : offset + 3);
		v |= (((long) buf[i]) & 0xffL) << 24; i += s;
		v |= (((long) buf[i]) & 0xffL) << 16; i += s;
		v |= (((long) buf[i]) & 0xffL) << 8;  i += s;
		v |= (((long) buf[i]) & 0xffL);
		return v;
	}

	public long getS32(byte[] buf, int offset) {
		long v = getU32(buf, offset);
		// A set bit 31 means the value is negative, so the upper 32 bits are filled; for example,
		// 0xFFFFFFFE becomes -2.
		if ((v & 0xffffffff80000000L) != 0) {
			v |= 0xffffffff00000000L;
		}
		return v;
	}

	public int getU16(byte[] buf, int offset) {
		int v = 0;
		int s = (bigEndian ? 1 : -1);
		int i = (bigEndian ? offset : offset + 1);
		v |= (((int) buf[i]) & 0xff) << 8; i += s;
		v |= (((int) buf[i]) & 0xff);
		return v;
	}

	public int getS16(byte[] buf, int offset) {
		int v = getU16(buf, offset);
		if ((v & 0x8000) != 0) {
			v |= 0xffff0000L;
		}
		return v;
	}

	public int getU8(byte[] buf, int offset) {
		int v = 0;
		v |= ((int) buf[offset]) & 0xff;
		return v;

	}
}
