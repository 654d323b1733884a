/*
 * Checks that byte counts are written in the largest 1024-based unit that reaches 1 (1536 is 1.5
 * KB, 1023 stays in bytes), that they parse back with or without /s, and that an unknown unit is
 * refused.
 */
package com.dalralin.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class NonLocalizedByteSizeFormatterTest {

	@Test
	public void formatsInTheLargestWholeUnitAndParsesBack() {
		assertEquals("1.5 KB", NonLocalizedByteSizeFormatter.getFriendlyString(1536L));
		assertEquals("1023.0 bytes", NonLocalizedByteSizeFormatter.getFriendlyString(1023));
		// 2L << 30 is 2 × 2^30 bytes, which is exactly 2 GB.
		assertEquals("2.0 GB/s", NonLocalizedByteSizeFormatter.getFriendlyPerSecondString(2L << 30));
		assertEquals(Double.valueOf(1.5 * 1024 * 1024), NonLocalizedByteSizeFormatter.getBytes("1.5 MB"));
		assertEquals(Double.valueOf(3 * 1024), NonLocalizedByteSizeFormatter.getBytes("3 KB/s"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownUnitIsRefused() {
		NonLocalizedByteSizeFormatter.getBytes("3 parsecs");
	}
}
