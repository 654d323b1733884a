/*
 * Decodes 8-, 16-, 32- and 64-bit integers from byte arrays. Byte order comes from one static
 * flag, which defaults to little-endian. The instance setter changes that flag for every caller in
 * the process. Unsigned readers return the raw value; the signed 16- and 32-bit readers
 * sign-extend it.
 */
package com.dalralin.backup.server.fs;

public class FsUtils {
	public static boolean bigEndian = false;

	public boolean isBigEndian() {
		return bigEndian;
	}

	public void setBigEndian(boolean bigEndian) {
		FsUtils.bigEndian = bigEndian;
	}

	public static long getU64(byte[] bytes, int offset) {
		long l = 0;
		int step;
		int i; 
		
		// In little-endian mode, reading starts at offset+7 and moves down. For example, bytes 01
		// 02 03 04 05 06 07 08 decode to 0x0807060504030201. All eight bytes from offset onward
		// must exist.
		if (bigEndian) {
			step = 1;
			i = offset;
		} else {
			step = -1;
			i = offset + 7;
		}
		
		l |= ((long)bytes[i] & 0xff) << 56;
		i += step; 
		l |= ((long)bytes[i] & 0xff) << 48;
		i += step; 
		l |= ((long)bytes[i] & 0xff) << 40;
		i += step; 
		l |= ((long)bytes[i] & 0xff) << 32;
		i += step; 
		l |= ((long)bytes[i] & 0xff) << 24;
		i += step; 
		l |= ((long)bytes[i] & 0xff) << 16;
		i += step; 
		l |= ((long)bytes[i] & 0xff) << 8;
		i += step; 
		l |= ((long)bytes[i] & 0xff);
		
		return l;
	}

	/**
	 * A long already holds 64 bits, so the bits are returned unchanged. A set top bit gives a
	 * negative value here, just as it does from getU64.
	 */
	public static long getS64(byte[] bytes, int offset) {
		return FsUtils.getU64(bytes, offset);
	}

	public static long getU32(byte[] bytes, int offset) {
		long l = 0;
		int step;
		int i;
		
		if (bigEndian) {
			step = 1;
			i = offset;
		} else {
			step = -1;
			i = offset + 3;
		}
		
		l |= ((long)bytes[i] & 0xff) << 24;
		i += step; 
		l |= ((long)bytes[i] & 0xff) << 16;
		i += step; 
		l |= ((long)bytes[i] & 0xff) << 8;
		i += step;
		l |= ((long)bytes[i] & 0xff);
		
		return l;
	}

	public static long getS32(byte[] bytes, int offset) {
		long u = FsUtils.getU32(bytes, offset);
		// Bit 31 set means negative. For example, 0xFFFFFFFE becomes -2 once the upper 32 bits are
		// filled.
		if ((u & 0xffffffff80000000L) != 0) {
			u |= 0xffffffff00000000L; // sign extend 32 bit number to 64 bits
		}
		return u;
	}

	public static int getU16(byte[] bytes, int offset) {
		int i = 0;
		int iter;
		
		if (bigEndian) {
			iter = 1;
			i = offset;
		} else {
			iter = -1;
			i = offset + 1;
		}

		int b = ((int)bytes[i]) & 0xff;
		b <<= 8;
		b |= ((int)bytes[i+iter]) & 0xff;
		return b;
		
	}

	public static int getS16(byte[] bytes, int offset) {
		int u = FsUtils.getU16(bytes, offset);
		// Bit 15 set means negative. For example, 0x8000 becomes -32768 and 0xFFFF becomes -1.
		if ((u & 0xffff8000) != 0) {
			u |= 0xffff0000; // sign extend 16 bit number to 32 bits
		}
		return u;
	}

	public static int getU8(byte[] bytes, int offset) {
		return ((int)bytes[offset]) & 0xff;
	}

}
