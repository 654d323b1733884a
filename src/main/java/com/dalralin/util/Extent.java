/*
 * Describes a range of positions as a start and a length, covering start through start + length -
 * 1 inclusive. Ordering, equality and hashing all look only at start. So two extents with the same
 * start but different lengths compare equal and collide in sets and maps.
 */
package com.dalralin.util;

public final class Extent implements Comparable<Extent>  {
    public long start;

    public long length;

    public Extent(long start, long length) {
        this.start = start;
        this.length = length;
    }

    public long intervalEnd() {
        // Gives the last position inside the range; for example, start 10 and length 5 give 14. A
        // length of 0 gives start - 1, so the range contains nothing.
        return start + length - 1;
    }

    public boolean intervalContains(long pos) {
        return pos >= start && pos <= intervalEnd();
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append('(');
        buf.append(start);
        buf.append(',');
        buf.append(length);
        buf.append(')');
        return buf.toString();
    }
    
    public int compareTo(Extent o) {
        if (this == o) 
            return 0;
        if (o == null)
            throw new NullPointerException();
        if (start < o.start)
            return -1;
        if (start > o.start)
            return 1;
        return 0;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (start ^ (start >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Extent other = (Extent) obj;
        if (start != other.start)
            return false;
        return true;
    }
    
}
