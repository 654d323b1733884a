/*
 * Checks ExtentTree through its printed form, (range):[(start,length) runs], and its queries: set
 * merges runs, negate, OR and AND combine bit sets, and a set that ends past the range throws.
 */
package com.dalralin.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExtentTreeTest {

	@Test
	public void setMergesOverlappingAndAdjacentRuns() {
		ExtentTree t = new ExtentTree(0, 100);
		t.set(10, 5);
		t.set(30, 10);
		t.set(15, 3);   // adjacent to (10,5)
		t.set(35, 20);  // overlaps (30,10)
		// 10..14 and 15..17 touch, which gives 10..17; 30..39 and 35..54 overlap, which gives
		// 30..54, so there are 8 + 25 = 33 set bits.
		assertEquals("(0,100):[(10,8),(30,25)]", t.toString());
		assertEquals(33, t.countSetBits());
		assertTrue(t.isSet(54));
		assertFalse(t.isSet(55));
		// runLength counts from the bit to the end of the run that holds it, set or clear: 14..17
		// is 4.
		assertEquals(4, t.runLength(14));
		assertEquals(12, t.runLength(18));   // the gap up to 29
		assertEquals(45, t.runLength(55));   // the gap up to the end of the range
	}

	@Test
	public void setBridgingRunsJoinsThem() {
		ExtentTree t = new ExtentTree(0, 100);
		t.set(10, 5);
		t.set(20, 5);
		t.set(40, 5);
		// 12..41 fills both gaps and reaches into 40..44, so all three runs become 10..44, a
		// length of 35.
		t.set(12, 30);
		assertEquals("(0,100):[(10,35)]", t.toString());
	}

	@Test
	public void negateAndOrAnd() {
		ExtentTree a = new ExtentTree(0, 20);
		a.set(0, 5);
		a.set(10, 5);
		a.inPlaceBitwiseNegate();
		assertEquals("(0,20):[(5,5),(15,5)]", a.toString());

		ExtentTree b = new ExtentTree(0, 30);
		b.set(8, 10);
		ExtentTree or = new ExtentTree(0, 20);
		or.inPlaceBitwiseOr(a);
		or.inPlaceBitwiseOr(b);
		assertEquals("(0,30):[(5,15)]", or.toString());

		a.inPlaceBitwiseAnd(b);
		assertEquals("(0,30):[(8,2),(15,3)]", a.toString());
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void setBeyondRangeIsRefused() {
		new ExtentTree(10, 10).set(15, 6);
	}
}
