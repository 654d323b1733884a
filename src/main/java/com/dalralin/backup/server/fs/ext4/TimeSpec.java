/*
 * A mutable seconds and nanoseconds pair with value equality, so two instances holding the same
 * numbers are equal and hash alike.
 */
package com.dalralin.backup.server.fs.ext4;

public class TimeSpec {
	private long seconds;
	private long nanoSeconds;
	public TimeSpec(long seconds, long nanoSeconds) {
		this.seconds = seconds;
		this.nanoSeconds = nanoSeconds;
	}
	
	public long getSeconds() {
		return seconds;
	}
	public void setSeconds(long seconds) {
		this.seconds = seconds;
	}
	public long getNanoSeconds() {
		return nanoSeconds;
	}
	public void setNanoSeconds(long nanoSeconds) {
		this.nanoSeconds = nanoSeconds;
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each long is folded to an int by XORing its high and low halves, then mixed with prime
		// 31; seconds=1, nanoSeconds=0 gives 31*(31*1+0)+1 = 962.
		result = prime * result + (int) (nanoSeconds ^ (nanoSeconds >>> 32));
		result = prime * result + (int) (seconds ^ (seconds >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain TimeSpec.
		if (getClass() != obj.getClass())
			return false;
		TimeSpec other = (TimeSpec) obj;
		if (nanoSeconds != other.nanoSeconds)
			return false;
		if (seconds != other.seconds)
			return false;
		return true;
	}
	@Override
	public String toString() {
		return "TimeSpec [seconds=" + seconds + ", nanoSeconds=" + nanoSeconds
				+ "]";
	}
}
