package com.dalralin.util;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Stores a bitmap efficiently as a sorted set of extents.
 */
public class ExtentTree implements Iterable<Extent> {
	private long rangeStart;
	private long rangeCount;
	/**
	 * Kept sorted, with overlapping or touching runs merged by set(). Lookups probe with
	 * zero-length extents keyed on start alone, so floor and higher depend only on start.
	 */
	private TreeSet<Extent> extents;

	/**
	 * Creates a new ExtentTree with the passed range. 
	 *
	 * @param rangeStart The start of the range represented.
	 * @param rangeCount The number represented.  For example passing (0, 100) represents {0,1,2,3...99}
	 */
	public ExtentTree(long rangeStart, long rangeCount){
		// A zero count is allowed. It gives an empty range where largest() is smallest() - 1.
		if(rangeCount < 0) throw new IllegalArgumentException();
		this.extents = new TreeSet<Extent>();
		this.rangeStart = rangeStart;
		this.rangeCount = rangeCount;
	}

	/**
	 * Returns the length of a range with the given bounds.
	 */
	private long intervalLength(long start, long end){
		// Both bounds are inclusive: (5, 9) gives 5, and (3, 2) gives 0.
		return (end-start) + 1;
	}

	/**
	 * Iterates to the next element in the set containing
	 * extent's interval.
	 */
	private Extent intervalNext(Extent extent){
		// Finds the first extent ordered after a start-only probe at extent.start.
		return extents.higher(new Extent(extent.start, 0));
	}

	/**
	 * Returns if position was in the interval of another element
	 * of the set.  Returns null if no interval contains position.
	 */
	private Extent findNodeContaining(long position) {
		// Only called right after an extent starting at position was added, so floor always finds
		// that extent.
		Extent scanResult = extents.floor(new Extent(position, 0));
		return scanResult.intervalContains(position) ? scanResult : null;
	}
	/**
	 * Merges the Extents together.  This constructs 
	 * a new extent with the lower starting index.  
	 * And extends it to cover all overlapping 
	 * extents recursively.
	 *
	 * @param extent The base extent that will be modified.
	 * @param next The next element to be merged.  Can be null.  This is necessary to bootstrap.
	 */
	private void mergeOverlappingIntervals(Extent extent, Extent next) {
		// Stops only when there is a gap of at least one bit. End 9 and next start 10 still merge;
		// end 9 and next start 11 do not.
		if(next == null || extent.intervalEnd() < next.start -1){
			//no more overlaps
			return;
		}
		// Keeps extent.start and stretches the length to whichever end is farther.
		extent.length = intervalLength(extent.start, Math.max(next.intervalEnd(), extent.intervalEnd()));
		// Recurses before removing next, so the depth grows by one for each extent absorbed.
		mergeOverlappingIntervals(extent, intervalNext(next));
		this.extents.remove(next);
	}
	
	public long smallest() {
		return rangeStart;
	}

	public long largest() {
		// With rangeCount 0 this is below smallest(), so isRepresented() is false for every
		// position.
		return rangeStart + rangeCount - 1;
	}

	/**
	 * Resets the ExtentTree
	 * to the constructor values.
	 */
	public void reset() {
		this.reset(this.rangeStart, this.rangeCount);
	}

	/**
	 * Resets the tree with the passed range 
	 * start and end tracking.
	 */
	public void reset(long rangeStart, long rangeCount) {
		this.extents.clear();
		this.rangeStart = rangeStart;
		this.rangeCount = rangeCount;
	}
	/**
	 * Returns if bit is set at the given index.
	 */
	public boolean isSet(long index) {
		// Positions outside the range throw rather than reading as clear.
		if(!isRepresented(index)) throw new ArrayIndexOutOfBoundsException(); 
		if(this.extents.isEmpty()) return false;
		Extent scanResult = extents.floor(new Extent(index, 0));
		if(scanResult == null) return false;
		return scanResult.intervalContains(index);
	}
	
	/**
	 * Sets the provided run range in the bitmap. 
	 *
	 * @param start The start of the run of this bitmap.
	 * @param length The length of this bitmap run.
	 *
	 * @throws IllegalArgumentException If length < 0.
	 * @throws ArrayIndexOutOfBoundsException If start &lt; smallest() or start+length &gt; rangeEnd.
	 */
	public void set(long start, long length){
		if (length < 0) throw new IllegalArgumentException();
		if (length == 0) return;
		// The range end is exclusive here. For range (0, 100), set(95, 5) passes and set(95, 6)
		// throws.
		if (start < smallest()) throw new ArrayIndexOutOfBoundsException("start: " + start);
		if (start + length > rangeStart + rangeCount) throw new ArrayIndexOutOfBoundsException("largest:" + (start + length -1));

		//special case empty
		if (this.extents.isEmpty()){
			this.extents.add(new Extent(start, length));
			return;
		}

		Extent workingExtent;
		Extent scanResult = extents.floor(new Extent(start, 0));
		// A new extent is needed when nothing starts at or before start, or when that extent ends
		// two or more bits before start.
		if (scanResult == null || !(scanResult.intervalContains(start) || scanResult.intervalEnd() + 1 == start)){
			//not inside or adjacent to an existing extent,
			//add one then merge
			this.extents.add(new Extent(start, length));
			workingExtent = findNodeContaining(start);
		} else {
			//inside or adjacent to an existing extent, so extend it
			workingExtent = scanResult;
			// This can never reduce the size of the Extent but will allow for a contiguous addition.
			workingExtent.length = Math.max(workingExtent.intervalEnd(), start + length - 1) - workingExtent.start + 1;
		}
		// Absorbs every later extent the run now overlaps or touches, which keeps extents disjoint
		// and non-adjacent.
		mergeOverlappingIntervals(
				workingExtent, 
				intervalNext(workingExtent));
	}

	/**
	 * Calculate the run length from this position. 
	 *
	 * @param position The position to check what the runlength is from this pos.	
	 */
	public long runLength(long position){
		// Returns the rest of the set run if position is set, otherwise the clear gap up to the
		// next extent or the range end. For range 0..99 with {10..14}: runLength(12)=3,
		// runLength(3)=7, runLength(20)=80.
		Extent scanResult = extents.floor(new Extent(position, 0));
		if (scanResult != null && scanResult.intervalContains(position)){
			return intervalLength(position, scanResult.intervalEnd());
		}

		//Not contained. Work out run length.
		Extent next = extents.higher(new Extent(position, 0));
		return intervalLength(position, next==null ? largest() : next.start-1);
	}
		
	/**
	 * Bitwise Negates the bitmap.
	 */
	public void inPlaceBitwiseNegate(){
		ExtentTree newExtents = new ExtentTree(rangeStart, rangeCount);

		long i = rangeStart;
		for (Iterator<Extent> it = this.extents.iterator(); it.hasNext();){
			Extent current = it.next();
			// Fills the gap before current. When current starts at i the length is 0, and set()
			// ignores that.
			newExtents.set(i, intervalLength(i, current.start-1));
			// The next gap begins one past the end of current.
			i = current.start + current.length;
		}

		//Special case of a hole unaccounted for at the end.
		if (i-1 < largest()){
			newExtents.set(i, intervalLength(i, largest()));
		}

		// Only the extents are replaced; the range stays the same.
		this.extents = newExtents.extents;
	}
	
	/**
	 * Accumulates changes from other into this bitmap.
	 * Modifies the range of the bitmap if other has a larger range. 
	 *
	 * @param other The other Bitmap to accumulate.
	 */
	public void inPlaceBitwiseOr(ExtentTree other) {
		if (other == null) return;
		// The range is widened before copying so that set() accepts all of other's extents.
		// Disjoint ranges widen to span the space between them.
		long newRangeStart = Math.min(this.smallest(), other.smallest());
		long newRangeEnd = Math.max(this.largest(), other.largest());
		this.rangeStart = newRangeStart;
		this.rangeCount = intervalLength(newRangeStart, newRangeEnd);

		for(Extent extent : other.extents){
			this.set(extent.start, extent.length);
		}
	}

	/**
	 * Mutates 'this' to be all
	 * the areas contained by both this and other. 
	 *
	 * @param other The other ExtentTree to intersect.
	 */
	public void inPlaceBitwiseAnd(ExtentTree other) {
		// The result keeps the widened range, even though the set bits can only shrink.
		long newRangeStart = Math.min(this.smallest(), other.smallest());
		long newRangeEnd = Math.max(this.largest(), other.largest());
		this.rangeStart = newRangeStart;
		this.rangeCount = intervalLength(newRangeStart, newRangeEnd);
		
		// Iterate through the linked lists and find overlaps.
		ExtentTree newExtents = new ExtentTree(this.rangeStart, this.rangeCount);

		Iterator<Extent> itLeft = this.extents.iterator();
		Iterator<Extent> itRight = other.extents.iterator();

		// If either side is empty, the result is empty.
		if (itLeft.hasNext() && itRight.hasNext()){
			Extent left = itLeft.next();
			Extent right = itRight.next();

			// The overlap function returns null if there is no overlap.
			while (true){
				// Two-pointer walk over both sorted sets, so each extent is visited once.
				Extent overlap = calculateIntervalOverlap(left.start, left.length,
									right.start, right.length);

				if (overlap != null){
					newExtents.set(overlap.start, overlap.length);
				}

				long lIntervalEnd = left.start + left.length - 1;
				long rIntervalEnd = right.start + right.length - 1;
				// The one that ends first gets advanced.
				// If they end at the same time they have
				// both exhausted their areas of overlap
				// so they must both be advanced.
				if (lIntervalEnd <= rIntervalEnd){
					if (itLeft.hasNext()) left = itLeft.next();
					else break;
				}
				if (rIntervalEnd <= lIntervalEnd){
					if (itRight.hasNext()) right = itRight.next();
					else break;
				}
			}
		}

		this.extents = newExtents.extents;
	}
	
	/**
	 * Function calculates the overlap between two intervals
	 * if one exists.
	 *
	 * returns null if no overlap exists.
	 */
	private Extent calculateIntervalOverlap(long alStart, long alLength, long blStart, long blLength){
		// Check if anything overlaps at all before doing more work.
		if (alStart + alLength - 1 < blStart || blStart + blLength -1 < alStart){ // If no overlap
			return null;
		}
		
		// Compute start of overlap.
		long overlapStart = Math.max(alStart, blStart);

		// Compute end of overlap.
		long alEnd = alStart + alLength - 1;
		long blEnd = blStart + blLength - 1;
		// Example: (0,10) and (5,10) overlap from 5 to 9, giving an extent of length 5.
		long overlapEnd = Math.min(alEnd, blEnd);

		// Return overlap.
		return new Extent(overlapStart, intervalLength(overlapStart, overlapEnd));
	}

	/**
	 * Counts the set bits of the bitmap.	 
	 */
	public long countSetBits() {
		long sum = 0;
		for(Extent extent: extents){
			// This is exact only because extents never overlap after merging.
			sum += extent.length;
		}
		return sum;
	}

	/**
	 * Returns if the range of the extentTree contains the position.  
	 *
	 * @param position The bit position to check.
	 *
	 * @return If the extentTree contains this position.  
	 */
	public boolean isRepresented(long position){
		return (position >= smallest() && position <= largest());
	}

	@Override
	public String toString(){
		StringBuffer str = new StringBuffer();
		str.append(new Extent(this.rangeStart, this.rangeCount));
		str.append(":[");
		boolean first = true;
		for(Extent extent: extents){
			if (first) first = false;
			else str.append(',');
			str.append(extent);
		}
		str.append(']');
		return str.toString();
	}

	protected int numExtents() {
		return this.extents.size();
	}
	
	@Override
	public Iterator<Extent> iterator() {
		// The backing set's own iterator, so remove() changes this tree.
		return this.extents.iterator();
	}
}
