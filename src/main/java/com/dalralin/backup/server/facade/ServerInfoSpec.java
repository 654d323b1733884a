/*
 * Serializable snapshot of the running server, filled through setters and read through getters:
 * version and build date, operating system name, architecture and version, processor count,
 * configured heap ceiling, free and total physical memory, and heap and non-heap usage as two
 * MemorySpec objects.
 */
package com.dalralin.backup.server.facade;

import java.util.Date;

/**
 * Version, operating system and memory of the running server (ServerFacade.getServerInfoSpec).
 */
public class ServerInfoSpec implements java.io.Serializable {

	/**
	 * Fixed serialization version; changing it makes snapshots serialized before the change fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String serverVersion;
	/**
	 * Stored and returned as the same Date object, so a caller that modifies it changes this
	 * snapshot.
	 */
	private Date serverBuildDate;
	private String osName;
	private String osArchitecture;
	private String osVersion;
	/**
	 * Primitive fields read 0 until set, unlike the object fields, which read null.
	 */
	private long maxConfiguredHeap;
	private int availableProcessors;
	/**
	 * Serialized together with this object, which works because MemorySpec is Serializable; null
	 * until set.
	 */
	private MemorySpec heap;
	private MemorySpec nonHeap;
	private long freePhysicalMemorySize;
	private long totalPhysicalMemorySize;

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public Date getServerBuildDate() {
		return serverBuildDate;
	}

	public void setServerBuildDate(Date serverBuildDate) {
		this.serverBuildDate = serverBuildDate;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getOsArchitecture() {
		return osArchitecture;
	}

	public void setOsArchitecture(String osArchitecture) {
		this.osArchitecture = osArchitecture;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public long getMaxConfiguredHeap() {
		return maxConfiguredHeap;
	}

	public void setMaxConfiguredHeap(long maxConfiguredHeap) {
		this.maxConfiguredHeap = maxConfiguredHeap;
	}

	public int getAvailableProcessors() {
		return availableProcessors;
	}

	public void setAvailableProcessors(int availableProcessors) {
		this.availableProcessors = availableProcessors;
	}

	public MemorySpec getHeap() {
		return heap;
	}

	public void setHeap(MemorySpec heap) {
		this.heap = heap;
	}

	public MemorySpec getNonHeap() {
		return nonHeap;
	}

	public void setNonHeap(MemorySpec nonHeap) {
		this.nonHeap = nonHeap;
	}

	public long getFreePhysicalMemorySize() {
		return freePhysicalMemorySize;
	}

	public void setFreePhysicalMemorySize(long freePhysicalMemorySize) {
		this.freePhysicalMemorySize = freePhysicalMemorySize;
	}

	public long getTotalPhysicalMemorySize() {
		return totalPhysicalMemorySize;
	}

	public void setTotalPhysicalMemorySize(long totalPhysicalMemorySize) {
		this.totalPhysicalMemorySize = totalPhysicalMemorySize;
	}
}
