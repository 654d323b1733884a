/*
 * Collects merge statistics for one recovery point within one task run, keeping one
 * MergeRecoveryPointDeviceStats per device, keyed by device unique ID in the order devices were
 * added. Callers register devices through addDevice or addDevices, and every entry is bound to
 * this object's task context ID. The aggregate getters then sum, count or average over the
 * entries. Each time getter loads the TaskExecutionContext once and hands the same instance to
 * every device, so all devices are measured against one running state and completion time.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.blockstore.OperationState;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class MergeRecoveryPointStats implements Serializable {
	static final long serialVersionUID = 1L;
	protected UUID taskCTXId;
	protected RecoveryPoint.RecoveryPointState recoveryPointStateBeforeMerge;
	protected Long recoveryPointID;

	/**
	 * Filled with a LinkedHashMap by the constructor, so iteration order is insertion order, and
	 * every aggregate getter walks entries in that order.
	 */
	protected Map<String, MergeRecoveryPointDeviceStats> deviceStats = null;

	public MergeRecoveryPointStats(UUID taskCTXId, RecoveryPoint rp) {
		this.taskCTXId = taskCTXId;
		this.deviceStats = new LinkedHashMap<String, MergeRecoveryPointDeviceStats>();
		this.recoveryPointID = rp.getId();
		this.recoveryPointStateBeforeMerge = rp.getState();
	}

	/**
	 * Returns null both when the map is absent and when no device with that unique ID was added.
	 */
	public MergeRecoveryPointDeviceStats getStatsForDevice(String deviceUniqueID) {
		if (deviceStats == null) {
			return null;
		}
		return deviceStats.get(deviceUniqueID);
	}

	/**
	 * A device whose unique ID is already present replaces the earlier entry, discarding its
	 * recorded counters and times.
	 */
	public MergeRecoveryPointDeviceStats addDevice(Device device) {
		MergeRecoveryPointDeviceStats rtDevState = new MergeRecoveryPointDeviceStats(taskCTXId, device);
		deviceStats.put(device.getUniqueID(), rtDevState);
		return rtDevState;
	}

	/**
	 * Adds one entry per membership of rp, resolving each membership's unique ID to a device
	 * through dsmd. Repeated IDs collapse into a single entry.
	 */
	public void addDevices(DiskSafeMetaData dsmd, RecoveryPoint rp) {
		for (RecoveryPointMembership recoveryPointMembership : rp.getRecoveryPointMemberships()) {
			Device device = dsmd.getDevice(recoveryPointMembership.getUniqueID());
			addDevice(device);
		}
	}

	/**
	 * Hands out the live map, so changes made by the caller change these statistics.
	 */
	public Map<String, MergeRecoveryPointDeviceStats> getDeviceStats() {
		return deviceStats;
	}

	/**
	 * Copies the values into a new list in insertion order; later additions to the map do not show
	 * in the copy.
	 */
	public Collection<MergeRecoveryPointDeviceStats> getDeviceStatsCollection() {
		return new ArrayList<MergeRecoveryPointDeviceStats>(deviceStats.values());
	}

	/**
	 * Returns the first running device in insertion order, or null when none is running.
	 */
	public MergeRecoveryPointDeviceStats getRunningDevice() {
		for (MergeRecoveryPointDeviceStats rpRuntimeDeviceProgress : deviceStats.values()) {
			if (OperationState.isRunning(rpRuntimeDeviceProgress.getState())) {
				return rpRuntimeDeviceProgress;
			}
		}
		return null;
	}

	public Integer getDeviceCount() {
		return deviceStats.values().size();
	}

	/**
	 * Compares each state by identity with OperationState.FINISHED, so devices in any other state
	 * are not counted.
	 */
	public Integer getFinishedDeviceCount() {
		int i = 0;
		for (MergeRecoveryPointDeviceStats state : deviceStats.values()) {
			if (state.getState() == OperationState.FINISHED) {
				i++;
			}
		}
		return new Integer(i);
	}

	/**
	 * Any nonzero share below one percent is reported as 1, so a started merge never shows 0. For
	 * example, 1 of 200 devices finished gives 0.5, which becomes 1, while 2 of 3 gives 66.67,
	 * which truncates to 66.
	 */
	public int getProgress() {

		if (getProgressPercent() < 1 && getProgressPercent() > 0) {
			return 1;
		}
		return (int) getProgressPercent();
	}

	public double getProgressPercent() {
		return 100.0D * getProgressPercentValue();
	}

	/**
	 * Fraction of devices finished, from 0 to 1. An empty map returns 0 before the division, and
	 * the result is capped at 1.
	 */
	public double getProgressPercentValue() {
		if (getDeviceCount() == 0) {
			return 0D;
		}
		double residue = Double.valueOf((double) getFinishedDeviceCount()) / (getDeviceCount());
		if (residue > 1) {
			return 1D;
		}
		return residue;

	}

	public Boolean getHasRunningDevice() {
		return hasRunningDevice();
	}

	public Boolean hasRunningDevice() {
		for (MergeRecoveryPointDeviceStats rdp : this.deviceStats.values()) {
			if (OperationState.isRunning(rdp.getState())) {
				return true;
			}
		}
		return false;
	}

	public long getBlocksDeleted() {
		long total = 0;
		for (MergeRecoveryPointDeviceStats rpRDP : deviceStats.values()) {
			total += rpRDP.getDeletedBlocks();
		}
		return total;
	}

	public long getBlockBytesDeleted() {
		long total = 0;
		for (MergeRecoveryPointDeviceStats rpRDP : deviceStats.values()) {
			total += rpRDP.getDeletedBlockBytes();
		}
		return total;
	}

	public long getUncompressedBytesDeleted() {
		long total = 0;
		for (MergeRecoveryPointDeviceStats rpRDP : deviceStats.values()) {
			total += rpRDP.getUncompressedBytesDeleted();
		}
		return total;
	}

	public long getPagesFreed() {
		long total = 0;
		for (MergeRecoveryPointDeviceStats rpRDP : deviceStats.values()) {
			total += rpRDP.getPagesFreed();
		}
		return total;
	}

	public long getPageBytesFreed() {
		long total = 0;
		for (MergeRecoveryPointDeviceStats rpRDP : deviceStats.values()) {
			total += rpRDP.getPageBytesFreed();
		}
		return total;
	}

	/**
	 * Averages only devices with a nonzero rate, so devices that have not yet deleted for a whole
	 * second do not lower the mean. For example, rates of 100, 0 and 50 give (100+50)/2 = 75, and
	 * integer division truncates.
	 */
	public long getAverageDeletedBlocksPerSecond() {
		TaskExecutionContext ctx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, getTaskExecutionContextID());
		long total = 0;
		long count = 0;
		for (MergeRecoveryPointDeviceStats rpRDP : deviceStats.values()) {
			long ts = rpRDP.getDeletedBlocksPerSecond(ctx);
			if (ts != 0) {
				total += ts;
				count++;
			}
		}
		if (count == 0) {
			return 0;
		}
		return total / count;
	}

	/**
	 * Adds per-device durations rather than measuring one wall-clock span, so time during which
	 * several devices overlap is counted once per device.
	 */
	public long getCurrentTotalTimeElapsedMilis() {
		TaskExecutionContext ctx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, getTaskExecutionContextID());
		long total = 0;
		for (MergeRecoveryPointDeviceStats rpRDP : deviceStats.values()) {
			long ts = rpRDP.getTimeElapsedMilis(ctx);
			total += ts;
		}
		return total;
	}

	public long getCurrentTotalTimeElapsedCalculateMilis() {
		TaskExecutionContext ctx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, getTaskExecutionContextID());
		long total = 0;
		for (MergeRecoveryPointDeviceStats ps : deviceStats.values()) {
			long ts = ps.getTimeElapsedCalculateMilis(ctx);
			total += ts;
		}
		return total;
	}

	public long getCurrentTotalTimeElapsedDeleteMilis() {
		TaskExecutionContext ctx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, getTaskExecutionContextID());
		long total = 0;
		for (MergeRecoveryPointDeviceStats rpRDP : deviceStats.values()) {
			long ts = rpRDP.getTimeElapsedDeleteMilis(ctx);
			total += ts;
		}
		return total;
	}

	public UUID getTaskExecutionContextID() {
		return taskCTXId;
	}

	public RecoveryPoint.RecoveryPointState getRecoveryPointStateBeforeMerge() {
		return recoveryPointStateBeforeMerge;
	}

	public void setRecoveryPointStateBeforeMerge(RecoveryPoint.RecoveryPointState recoveryPointStateBeforeMerge) {
		this.recoveryPointStateBeforeMerge = recoveryPointStateBeforeMerge;
	}

	public Long getRecoveryPointID() {
		return recoveryPointID;
	}

	/**
	 * Two stats are equal when both the task context ID and the recovery point ID match; device
	 * entries and the pre-merge state are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof MergeRecoveryPointStats == false) {
			return false;
		}

		MergeRecoveryPointStats rp = (MergeRecoveryPointStats) o;
		if (rp.getTaskExecutionContextID().equals(this.getTaskExecutionContextID()) && rp.getRecoveryPointID().equals(this.getRecoveryPointID())) {
			return true;
		}
		return false;
	}

}
