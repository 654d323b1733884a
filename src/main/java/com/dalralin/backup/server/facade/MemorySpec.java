/*
 * Serializable holder for four byte counts of one memory area (initial, maximum, committed and
 * used), filled through setters and read through getters.
 */
package com.dalralin.backup.server.facade;

/**
 * Usage of one memory pool of the server JVM (java.lang.management.MemoryUsage).
 */
public class MemorySpec implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive longs, so a count that was never set reads 0 rather than null.
	 */
	private long init;
	private long max;
	private long committed;
	private long used;

	public long getInit() {
		return init;
	}

	public void setInit(long init) {
		this.init = init;
	}

	public long getMax() {
		return max;
	}

	public void setMax(long max) {
		this.max = max;
	}

	public long getCommitted() {
		return committed;
	}

	public void setCommitted(long committed) {
		this.committed = committed;
	}

	public long getUsed() {
		return used;
	}

	public void setUsed(long used) {
		this.used = used;
	}
}
