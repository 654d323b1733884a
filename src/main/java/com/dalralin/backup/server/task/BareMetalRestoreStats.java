/*
 * Aggregates per-device bare-metal restore statistics for one task execution into counts, progress
 * percentages, byte and block totals, and throughput figures. Per-device entries live in a map
 * keyed by the source device's unique ID and are added through addDevice. The state filters and
 * counts loop over a list copy of the map's values, while the byte, block, time and throughput
 * totals iterate the map directly. Finished and failed progress divide their counts by the
 * scheduled count, cap the ratio at 1, and scale it to a percentage.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.backup.server.task.BareMetalRestoreDeviceStats.BareMetalRestoreDeviceState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BareMetalRestoreStats implements Serializable {
	static final long serialVersionUID = 1L;
	
	
	protected UUID taskExecutionContextID;
	protected Long recoveryPointID = null;
	protected Date createdOnTimestamp = null;
	/**
	 * Keyed by the source device's unique ID, so adding a second device with the same source ID
	 * replaces the earlier entry.
	 */
	protected Map<String, BareMetalRestoreDeviceStats> deviceStats = new HashMap<String, BareMetalRestoreDeviceStats>();
	
	/**
	 * Only the context's ID is kept; it is passed on to every per-device stats object that
	 * addDevice creates.
	 */
	public BareMetalRestoreStats(TaskExecutionContext taskExecutionContext) {
		taskExecutionContextID = taskExecutionContext.getId();
	}

	public UUID getTaskExecutionContextID() {
		return taskExecutionContextID;
	}
	public void setTaskExecutionContextID(UUID taskExecutionContextID) {
		this.taskExecutionContextID = taskExecutionContextID;
	}
	public Long getRecoveryPointID() {
		return recoveryPointID;
	}
	public void setRecoveryPointID(Long recoveryPointID) {
		this.recoveryPointID = recoveryPointID;
	}
	public Date getCreatedOnTimestamp() {
		return createdOnTimestamp;
	}
	public void setCreatedOnTimestamp(Date createdOnTimestamp) {
		this.createdOnTimestamp = createdOnTimestamp;
	}
	/**
	 * Returns the live map, so entries a caller adds or removes change every count and total
	 * computed here.
	 */
	public Map<String, BareMetalRestoreDeviceStats> getDeviceStats() {
		return deviceStats;
	}
	public Collection<BareMetalRestoreDeviceStats> getDeviceStatsCollection() {
		// Copies the values into a new list, so the filtering loops below walk a snapshot rather
		// than the map itself.
		return new ArrayList<BareMetalRestoreDeviceStats>(deviceStats.values());
	}
	public Collection<BareMetalRestoreDeviceStats> getFinishedDeviceStatsCollection() {
		ArrayList<BareMetalRestoreDeviceStats> ret = new ArrayList<BareMetalRestoreDeviceStats>();
		for(BareMetalRestoreDeviceStats stats : this.getDeviceStatsCollection()) {
			if(stats.getState() == BareMetalRestoreDeviceState.FINISHED) {
				ret.add(stats);
			}
		}
		return ret;
	}
	public Integer getFinishedDeviceCount() {
		Integer i = 0;
		for(BareMetalRestoreDeviceStats stats : this.getDeviceStatsCollection()) {
			if(stats.getState() == BareMetalRestoreDeviceState.FINISHED) {
				i++;
			}
		}
		return i;
	}
	public Collection<BareMetalRestoreDeviceStats> getUnfinishedDeviceStatsCollection() {
		ArrayList<BareMetalRestoreDeviceStats> ret = new ArrayList<BareMetalRestoreDeviceStats>();
		for(BareMetalRestoreDeviceStats stats : this.getDeviceStatsCollection()) {
			if(BareMetalRestoreDeviceState.isUnfinished(stats.getState())) {
				ret.add(stats);
			}
		}
		return ret;
	}
	public Integer getUnfinishedDeviceCount() {
		Integer i = 0;
		for(BareMetalRestoreDeviceStats stats : this.getDeviceStatsCollection()) {
			if(BareMetalRestoreDeviceState.isUnfinished(stats.getState())) {
				i++;
			}
		}
		return i;
	}
	public Collection<BareMetalRestoreDeviceStats> getScheduledDeviceStatsCollection() {
		ArrayList<BareMetalRestoreDeviceStats> ret = new ArrayList<BareMetalRestoreDeviceStats>();
		for(BareMetalRestoreDeviceStats stats : this.getDeviceStatsCollection()) {
			if(BareMetalRestoreDeviceState.isScheduled(stats.getState())) {
				ret.add(stats);
			}
		}
		return ret;
	}
	public Integer getScheduledDeviceCount() {
		Integer i = 0;
		for(BareMetalRestoreDeviceStats stats : this.getDeviceStatsCollection()) {
			if(BareMetalRestoreDeviceState.isScheduled(stats.getState())) {
				i++;
			}
		}
		return i;
	}
	public Collection<BareMetalRestoreDeviceStats> getFailedDeviceStatsCollection() {
		ArrayList<BareMetalRestoreDeviceStats> ret = new ArrayList<BareMetalRestoreDeviceStats>();
		for(BareMetalRestoreDeviceStats stats : this.getDeviceStatsCollection()) {
			if(BareMetalRestoreDeviceState.isFailed(stats.getState())) {
				ret.add(stats);
			}
		}
		return ret;
	}
	public Integer getFailedDeviceCount() {
		Integer i = 0;
		for(BareMetalRestoreDeviceStats stats : this.getDeviceStatsCollection()) {
			if(BareMetalRestoreDeviceState.isFailed(stats.getState())) {
				i++;
			}
		}
		return i;
	}


	/**
	 * Any percentage strictly between 0 and 1 is reported as 1, so a restore with some finished
	 * devices never reads as 0; e.g. 1 of 200 finished gives 0.5 percent, returned as 1.
	 */
	public Integer getFinishedProgress() {
		if(this.getFinishedProgressPercent() < 1 && this.getFinishedProgressPercent() > 0) {
			return 1;
		}
		// intValue truncates rather than rounds: 2 of 3 finished gives 66.67, returned as 66.
		return new Integer(getFinishedProgressPercent().intValue());
	}
	public Double getFinishedProgressPercent() {
		return 100*this.getFinishedProgressPercentValue();
	}
	public Double getFinishedProgressPercentValue() {
		// When the scheduled count is 0, a nonzero finished count gives Infinity, which the cap
		// turns into 1, and 0/0 gives NaN, which passes through and becomes 0 in
		// getFinishedProgress.
		double p = getFinishedDeviceCount().doubleValue() / getScheduledDeviceCount().doubleValue();
		// Capping at 1 keeps the percentage at or below 100 whatever the two counts are.
		if(p > 1) {
			return 1D;
		}
		return p;
	}
	/**
	 * Follows the same rules as getFinishedProgress: a value between 0 and 1 percent becomes 1,
	 * and any other value is truncated.
	 */
	public Integer getFailedProgress() {
		if(this.getFailedProgressPercent() < 1 && this.getFailedProgressPercent() > 0) {
			return 1;
		}
		return new Integer(getFailedProgressPercent().intValue());
	}
	public Double getFailedProgressPercent() {
		return 100*this.getFailedProgressPercentValue();
	}
	public Double getFailedProgressPercentValue() {
		double p = getFailedDeviceCount().doubleValue() / getScheduledDeviceCount().doubleValue();
		if(p > 1) {
			return 1D;
		}
		return p;
	}
	/**
	 * Returns null both when the map is absent and when no entry exists for the ID; the lookup
	 * only matches source device IDs.
	 */
	public BareMetalRestoreDeviceStats getStatsForDevice(String deviceUniqueID) {
		if(deviceStats == null) {
			return null;
		}
		return deviceStats.get(deviceUniqueID);
	}
	public BareMetalRestoreDeviceStats addDevice(Device sourceDevice, Device targetDevice) {
		// The new entry carries this run's context ID and both devices, and it is returned so the
		// caller can update it directly.
		BareMetalRestoreDeviceStats stats = new BareMetalRestoreDeviceStats(taskExecutionContextID, sourceDevice, targetDevice);
		this.deviceStats.put(sourceDevice.getUniqueID(), stats);
		return stats;
	}
	public Collection<BareMetalRestoreDeviceStats> getRunningDevices() {
		ArrayList<BareMetalRestoreDeviceStats> ret = new ArrayList<BareMetalRestoreDeviceStats>();
		for(BareMetalRestoreDeviceStats stats : this.getDeviceStatsCollection()) {
			if(stats.isRunning()) {
				ret.add(stats);
			}
		}
		return ret;
	}
	/**
	 * True as soon as at least one device reports isRunning.
	 */
	public boolean hasRunningDevice() {
		Collection<BareMetalRestoreDeviceStats> stats = this.getRunningDevices();
		if( ! stats.isEmpty()) {
			return true;
		}
		return false;
	}
	public long getCurrentTotalUnCompressedBytes() {
		long ret = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			ret += stats.getTotalUnCompressedBytes();
		}
		return ret;
	}
	public long getCurrentTotalCompressedBytes() {
		long ret = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			ret += stats.getTotalCompressedBlockBytes();
		}
		return ret;
	}
	/**
	 * Averages over every device, including idle ones, with integer division; e.g. 100 and 51
	 * blocks per second give 75.
	 */
	public long getCurrentTotalBlocksPerSecond() {
		long ret = 0;
		int i = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			ret += stats.getTotalBlocksPerSecond();
			i++;
		}
		if(i == 0) {
			return 0;
		}
		return ret/i;
	}
	public long getCurrentTotalBlocks() {
		long ret = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			ret += stats.getTotalBlocks();
		}
		return ret;
	}
	/**
	 * Starts from 0, so the result is never below 0 even if every device reports a smaller
	 * maximum.
	 */
	public long getCurrentMaxBlocksPerSecond() {
		long ret = 0;
		int i = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			if(stats.getMaxBlocksPerSecond() > ret) {
				ret = stats.getMaxBlocksPerSecond();
			}
			i++;
		}
		if(i == 0) {
			return 0;
		}
		return ret;
	}
	public long getCurrentMinBlocksPerSecond() {
		long ret = 0;
		int i = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			// A running value of 0 counts as unset and is replaced by the current device's
			// minimum. With minimums 0, 40, 30 in iteration order, the result is 30; with 40, 0,
			// the result is 0, because HashMap order decides which zeros are kept.
			if(ret == 0) {
				ret = stats.getMinBlocksPerSecond();
			}
			if(stats.getMinBlocksPerSecond() < ret) {
				ret = stats.getMinBlocksPerSecond();
			}
			i++;
		}
		if(i == 0) {
			return 0;
		}
		return ret;
	}
	public long getCurrentAverageThroughput() {
		long ret = 0;
		int i = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			// Only devices with positive throughput enter the average, so devices that have not
			// moved data yet do not pull it down; e.g. 0, 80 and 40 average to 60.
			if(stats.getTotalThroughput() > 0) {
				ret += stats.getTotalThroughput();
				i++;
			}
		}
		if(i == 0) {
			return 0;
		}
		return ret/i;
	}
	/**
	 * 
	 * @return the ratio of compressed to uncompressed bytes, or 0 if either total is 0
	 */
	public double getCurrentCompressionRatio() {
		long totalUnCompressedBytes = 0;
		long totalCompressedBytes = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			totalUnCompressedBytes += stats.getTotalUnCompressedBytes();
			totalCompressedBytes += stats.getTotalCompressedBlockBytes();
			
		}
		if(totalCompressedBytes == 0 || totalUnCompressedBytes == 0) {
			return 0D;
		}
	    // E.g. 300 compressed bytes over 1000 uncompressed bytes gives 0.3.
	    return ((double)totalCompressedBytes) /((double) totalUnCompressedBytes);
	}

	/**
	 * Averages over all devices with integer division, the same way as
	 * getCurrentTotalBlocksPerSecond.
	 */
	public long getCurrentTotalBytesPerSecond() {
		long ret = 0;
		int i = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			ret += stats.getTotalBytesPerSecond();
			i++;
		}
		if(i == 0) {
			return 0;
		}
		return ret/i;
	}
	public long getCurrentMaxBytesPerSecond() {
		long ret = 0;
		int i = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			if(stats.getMaxBytesPerSecond() > ret) {
				ret = stats.getMaxBytesPerSecond();
			}
			i++;
		}
		if(i == 0) {
			return 0;
		}
		return ret;
	}
	public long getCurrentMinBytesPerSecond() {
		long ret = 0;
		int i = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			// A zero minimum is treated as unset here too, with the same dependence on iteration
			// order as getCurrentMinBlocksPerSecond.
			if(ret == 0) {
				ret = stats.getMinBytesPerSecond();
			}
			if(stats.getMinBytesPerSecond() < ret) {
				ret = stats.getMinBytesPerSecond();
			}
			i++;
		}
		if(i == 0) {
			return 0;
		}
		return ret;
	}
	public long getCurrentTotalBytes() {
		long ret = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			ret += stats.getTotalBytes();
		}
		return ret;
	}
	/**
	 * Sums the elapsed time of each device rather than measuring the overall wall-clock span, so
	 * devices restored in parallel each add their full time.
	 */
	public long getCurrentTotalTimeMillis() {
		long ret = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			ret += stats.getTimeElapsedForDeviceMillis();
		}
		return ret;
	}
	public long getCurrentTotalTimeSeconds() {
		long ret = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			ret += stats.getTimeElapsedForDeviceMillis();
		}
		// Integer division truncates, so 2500 ms gives 2 seconds.
		return ret/1000;
	}
	public double getCurrentTotalTimeSecondsDecimal() {
		long ret = 0;
		for(BareMetalRestoreDeviceStats stats : deviceStats.values()) {
			ret += stats.getTimeElapsedForDeviceMillis();
		}
		// Dividing by a double keeps the fraction, so 2500 ms gives 2.5.
		return ret/1000D;
	}
}
