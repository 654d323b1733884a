package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.blockstore.Block;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.Date;

public class DataProtectionPolicyDeviceStats extends BaseBytesProcessedStats {
	static final long serialVersionUID = 1L;

	protected DataProtectionPolicyDeviceState state = null;
	protected Device device = null;
	protected RecoveryPointMembership.BackupType backupType = null;
	/**
	 * Running totals, grown only by sample; blocks arriving since the last sample are held in
	 * currentBlocks and currentCompressedBlockBytes instead.
	 */
	protected long totalBlocks = 0L;
	protected long totalCompressedBlockBytes = 0L;
	/**
	 * A min value of zero means no nonzero rate has been seen yet; sample uses that to seed the
	 * minimum.
	 */
	protected long maxBlocksPerSecond = 0L;
	protected long minBlocksPerSecond = 0L;

	protected long totalMD5Requests = 0L;
	protected long maxMD5RequestsPerSecond = 0L;
	protected long minMD5RequestsPerSecond = 0L;

	protected long totalBlockMD5sSent = 0L;
	protected long maxBlockMD5sSentPerSecond = 0L;
	protected long minBlockMD5sSentPerSecond = 0L;

	/**
	 * Null until the matching started/finished method runs; the isHas... getters and the
	 * elapsed-time getters test these for null.
	 */
	protected Date startedDeviceTimestamp = null;
	protected Date finishedDeviceTimestamp = null;
	protected Date startedSnapshotTimestamp = null;
	protected Date finishedSnapshotTimestamp = null;
	protected Date startedExcludesTimestamp = null;
	protected Date finishedExcludesTimestamp = null;

	// How much time is spent in various places
	protected long timeSpentInNetworkReadMilis = 0L;
	protected long timeSpentInsertingBlocksMilis = 0L;
	protected long timeSpentReadingMD5SumsMilis = 0L;
	protected long timeSpentWritingMD5SumsToNetworkMilis = 0L;

	/**
	 * Set only through the setters below, not by processedBlock, so progress reflects what the
	 * caller reports rather than blocks counted here.
	 */
	protected long progressTotalBlocksProcessed = 0L;
	protected long progressTotalBlocksToProcess = 0L;

	/**
	 * Transient, so a deserialized copy starts these current-period counters and the start stamps
	 * below at zero.
	 */
	protected transient long currentBlocks = 0L;
	protected transient long lastPeriodBlocks = 0L;
	protected transient long currentCompressedBlockBytes = 0L;
	protected transient long lastPeriodCompressedBlockBytes = 0L;

	protected transient long currentMD5Requests = 0L;
	protected transient long currentBlockMD5sSent = 0L;
	protected transient long lastPeriodMD5Requests = 0L;
	protected transient long lastPeriodBlockMD5sSent = 0L;

	protected transient long lastNetworkReadStartTimestampMilis = 0L;
	protected transient long lastInsertBlocksStartTimestampMilis = 0L;
	protected transient long lastReadMD5SumsTimestampMilis = 0L;
	protected transient long lastWriteMD5SumsToNetworkMilis = 0L;

	public DataProtectionPolicyDeviceStats(UUID contextID, Device device) {
		super(contextID);
		this.device = device;
		this.state = DataProtectionPolicyDeviceState.TODO;
	}

	public void setBackupType(RecoveryPointMembership.BackupType backupType) {
		this.backupType = backupType;
	}

	public RecoveryPointMembership.BackupType getBackupType() {
		return this.backupType;
	}

	/**
	 * Each start stamps the current time; the matching finish adds now minus that stamp to the
	 * running total, so repeated start/finish pairs accumulate, e.g. reads of 120 ms and 80 ms
	 * give 200 ms.
	 */
	public void startNetworkRead() {
		this.lastNetworkReadStartTimestampMilis = System.currentTimeMillis();
	}

	public void finishNetworkRead() {
		long now = System.currentTimeMillis();
		this.timeSpentInNetworkReadMilis += now - this.lastNetworkReadStartTimestampMilis;
	}

	public void startInsertBlocks() {
		this.lastInsertBlocksStartTimestampMilis = System.currentTimeMillis();
	}

	public void finishInsertBlocks() {
		long now = System.currentTimeMillis();
		this.timeSpentInsertingBlocksMilis += now - this.lastInsertBlocksStartTimestampMilis;
	}

	public void startReadMD5Sums() {
		this.lastReadMD5SumsTimestampMilis = System.currentTimeMillis();
	}

	public void finishReadMD5Sums() {
		long now = System.currentTimeMillis();
		this.timeSpentReadingMD5SumsMilis += now - this.lastReadMD5SumsTimestampMilis;
	}

	public void startWriteMD5SumsToNetwork() {
		this.lastWriteMD5SumsToNetworkMilis = System.currentTimeMillis();
	}

	public void finishWriteMD5SumsToNetwork() {
		long now = System.currentTimeMillis();
		this.timeSpentWritingMD5SumsToNetworkMilis += now - this.lastWriteMD5SumsToNetworkMilis;
	}

	/**
	 * Besides starting the inherited timer, this moves the state to TRANSFER, which is one of the
	 * states isProgressAvailable accepts.
	 */
	@Override
	public void startTiming() {
		super.startTiming();
		this.state = DataProtectionPolicyDeviceState.TRANSFER;
	}

	@Override
	public void endTiming() {
		super.endTiming();
		this.state = DataProtectionPolicyDeviceState.TRANSFER_ENDED;
	}

	public Device getDevice() {
		return this.device;
	}

	/**
	 * The length of the block's data counts both as processed bytes for the base class and as
	 * compressed bytes; the uncompressed size is derived later from the block count and the
	 * file-system block size.
	 */
	public synchronized void processedBlock(Block block) {
		processedBytes(block.getBlockData().length);
		this.currentBlocks += 1L;
		this.currentCompressedBlockBytes += block.getBlockData().length;
	}

	/**
	 * Calls startTiming on every request, so each MD5 request also resets the state to TRANSFER.
	 */
	public synchronized void processedMD5Request(long blockMD5sSent) {
		startTiming();
		this.currentMD5Requests += 1L;
		this.currentBlockMD5sSent += blockMD5sSent;
	}

	@Override
	public synchronized void clearLastPeriod() {
		super.clearLastPeriod();
		this.lastPeriodBlocks = 0L;
		this.lastPeriodMD5Requests = 0L;
		this.lastPeriodBlockMD5sSent = 0L;

		this.lastNetworkReadStartTimestampMilis = 0L;
		this.lastInsertBlocksStartTimestampMilis = 0L;
		this.lastReadMD5SumsTimestampMilis = 0L;
		this.lastWriteMD5SumsToNetworkMilis = 0L;
	}

	@Override
	protected synchronized void sample(long milis) {
		super.sample(milis);
		this.lastPeriodBlocks = this.currentBlocks;
		this.totalBlocks += this.lastPeriodBlocks;

		this.lastPeriodCompressedBlockBytes = this.currentCompressedBlockBytes;
		this.totalCompressedBlockBytes += this.currentCompressedBlockBytes;

		this.lastPeriodMD5Requests = this.currentMD5Requests;
		this.totalMD5Requests += this.lastPeriodMD5Requests;

		this.lastPeriodBlockMD5sSent = this.currentBlockMD5sSent;
		this.totalBlockMD5sSent += this.lastPeriodBlockMD5sSent;

		double lastPeriodLengthSeconds = this.lastPeriodLengthMilis / 1000.0D;
		long lastPeriodBlocksPerSecond = (long) (this.lastPeriodBlocks / lastPeriodLengthSeconds);
		// A zero minimum is treated as unset, so the first rate seeds it; later only rates above
		// zero may lower it. With rates 50, 0, 30 the minimum goes 50, stays 50, then becomes 30.
		if (this.minBlocksPerSecond == 0L) {
			this.minBlocksPerSecond = lastPeriodBlocksPerSecond;
		}

		if ((lastPeriodBlocksPerSecond < this.minBlocksPerSecond) && (lastPeriodBlocksPerSecond > 0L)) {
			this.minBlocksPerSecond = lastPeriodBlocksPerSecond;
		}

		if (lastPeriodBlocksPerSecond > this.maxBlocksPerSecond) {
			this.maxBlocksPerSecond = lastPeriodBlocksPerSecond;
		}

		long lastPeriodMD5RequestsPerSecond = (long) (this.lastPeriodMD5Requests / lastPeriodLengthSeconds);
		if (this.minMD5RequestsPerSecond == 0L) {
			this.minMD5RequestsPerSecond = lastPeriodMD5RequestsPerSecond;
		}

		if ((lastPeriodMD5RequestsPerSecond < this.minMD5RequestsPerSecond) && (lastPeriodMD5RequestsPerSecond > 0L)) {
			this.minMD5RequestsPerSecond = lastPeriodMD5RequestsPerSecond;
		}

		if (lastPeriodMD5RequestsPerSecond > this.maxMD5RequestsPerSecond) {
			this.maxMD5RequestsPerSecond = lastPeriodMD5RequestsPerSecond;
		}

		long lastPeriodBlockMD5sSentPerSecond = (long) (this.lastPeriodBlockMD5sSent / lastPeriodLengthSeconds);
		if (this.minBlockMD5sSentPerSecond == 0L) {
			this.minBlockMD5sSentPerSecond = lastPeriodBlockMD5sSentPerSecond;
		}

		if ((lastPeriodBlockMD5sSentPerSecond < this.minBlockMD5sSentPerSecond)
				&& (lastPeriodBlockMD5sSentPerSecond > 0L)) {
			this.minBlockMD5sSentPerSecond = lastPeriodBlockMD5sSentPerSecond;
		}

		if (lastPeriodBlockMD5sSentPerSecond > this.maxBlockMD5sSentPerSecond) {
			this.maxBlockMD5sSentPerSecond = lastPeriodBlockMD5sSentPerSecond;
		}

		// Zeroing the current counters after folding them in keeps each event in exactly one
		// period's totals.
		this.currentBlocks = 0L;
		this.currentCompressedBlockBytes = 0L;
		this.currentMD5Requests = 0L;
		this.currentBlockMD5sSent = 0L;
	}

	/**
	 * Average blocks per second over the whole timed run times the file-system block size, e.g.
	 * 250 blocks/s at 4096 bytes gives 1,024,000 bytes/s; zero if the device, its properties or
	 * the rate are missing.
	 */
	public long getTotalThroughput() {
		if (this.device == null) {
			return 0L;
		}
		if (this.device.getLastFileSystemProperties() == null) {
			return 0L;
		}
		if (getTotalBlocksPerSecond() <= 0L) {
			return 0L;
		}
		return getTotalBlocksPerSecond() * this.device.getLastFileSystemProperties().getBlockSize().intValue();
	}

	public long getLastPeriodThroughput() {
		if (this.device == null) {
			return 0L;
		}
		if (this.device.getLastFileSystemProperties() == null) {
			return 0L;
		}
		if (getLastPeriodBlocksPerSecond() <= 0L) {
			return 0L;
		}
		return getLastPeriodBlocksPerSecond() * this.device.getLastFileSystemProperties().getBlockSize().intValue();
	}

	public long getTotalBlocks() {
		return this.totalBlocks;
	}

	public long getMaxBlocksPerSecond() {
		return this.maxBlocksPerSecond;
	}

	public long getMinBlocksPerSecond() {
		return this.minBlocksPerSecond;
	}

	public long getCurrentBlocks() {
		return this.currentBlocks;
	}

	public long getLastPeriodBlocks() {
		return this.lastPeriodBlocks;
	}

	/**
	 * Includes blocks not yet folded in by sample, so it can run ahead of getTotalBlocks between
	 * samples.
	 */
	public long getCurrentTotalBlocks() {
		return this.totalBlocks + this.currentBlocks;
	}

	public long getTotalBlocksPerSecond() {
		if (getTotalTimeSecondsDecimal() <= 0.0D) {
			return 0L;
		}
		return (long) (this.totalBlocks / getTotalTimeSecondsDecimal());
	}

	/**
	 * Integer division, so slow runs truncate to zero, e.g. 500 blocks over 2000 ms gives 0.
	 */
	public long getTotalBlocksPerMilliSecond() {
		if (getTotalTimeMilis() <= 0L) {
			return 0L;
		}
		return this.totalBlocks / getTotalTimeMilis();
	}

	/**
	 * Uses only the last sampled period, with no guard on its length, unlike the total-rate
	 * getters.
	 */
	public long getLastPeriodBlocksPerSecond() {
		return (long) (this.lastPeriodBlocks / (this.lastPeriodLengthMilis / 1000.0D));
	}

	public long getLastPeriodBlockMD5sSentPerSecond() {
		if (this.lastPeriodBlockMD5sSent <= 0L) {
			return 0L;
		}
		return (long) (this.lastPeriodBlockMD5sSent / (this.lastPeriodLengthMilis / 1000.0D));
	}

	public long getTotalUnCompressedBytes() {
		if (this.device == null) {
			return 0L;
		}
		if (this.device.getLastFileSystemProperties() == null) {
			return 0L;
		}
		return this.totalBlocks * this.device.getLastFileSystemProperties().getBlockSize().intValue();
	}

	public long getLastPeriodUnCompressedBytes() {
		if (this.device == null) {
			return 0L;
		}
		if (this.device.getLastFileSystemProperties() == null) {
			return 0L;
		}
		return this.lastPeriodBlocks * this.device.getLastFileSystemProperties().getBlockSize().intValue();
	}

	public long getTotalCompressedBlockBytes() {
		return this.totalCompressedBlockBytes;
	}

	public long getLastPeriodCompressedBlockBytes() {
		return this.lastPeriodCompressedBlockBytes;
	}

	public long getTotalMD5Requests() {
		return this.totalMD5Requests;
	}

	public long getMaxMD5RequestsPerSecond() {
		return this.maxMD5RequestsPerSecond;
	}

	public long getMinMD5RequestsPerSecond() {
		return this.minMD5RequestsPerSecond;
	}

	public long getTotalBlockMD5sSent() {
		return this.totalBlockMD5sSent;
	}

	/**
	 * Guards on the count rather than on elapsed time; with a positive count the rate is the total
	 * sent divided by the inherited total time in seconds.
	 */
	public long getTotalBlockMD5sSentPerSecond() {
		if (getTotalBlockMD5sSent() <= 0L) {
			return 0L;
		}
		return (long) (this.totalBlockMD5sSent / getTotalTimeSecondsDecimal());
	}

	public long getMaxBlockMD5sSentPerSecond() {
		return this.maxBlockMD5sSentPerSecond;
	}

	public long getMinBlockMD5sSentPerSecond() {
		return this.minBlockMD5sSentPerSecond;
	}

	public long getCurrentMD5Requests() {
		return this.currentMD5Requests;
	}

	public long getCurrentBlockMD5sSent() {
		return this.currentBlockMD5sSent;
	}

	public long getLastPeriodMD5Requests() {
		return this.lastPeriodMD5Requests;
	}

	public long getLastPeriodBlockMD5sSent() {
		return this.lastPeriodBlockMD5sSent;
	}

	/**
	 * Uncompressed bytes over compressed bytes, e.g. 1000 blocks of 4096 bytes (4,096,000) against
	 * 1,024,000 compressed bytes gives 4.0; zero when nothing compressed has been counted.
	 */
	public double getCompressionRatio() {
		if (getTotalCompressedBlockBytes() == 0L) {
			return 0.0D;
		}
		return (double) getTotalUnCompressedBytes() / getTotalCompressedBlockBytes();
	}

	public DataProtectionPolicyDeviceState getState() {
		return this.state;
	}

	public void setState(DataProtectionPolicyDeviceState state) {
		this.state = state;
	}

	/**
	 * Which states count as ended is decided by DataProtectionPolicyDeviceState.isEnded.
	 */
	public boolean isEnded() {
		return DataProtectionPolicyDeviceState.isEnded(this.state);
	}

	public boolean getEnded() {
		return isEnded();
	}

	public boolean isHasDetails() {
		return DataProtectionPolicyDeviceState.isHasDetails(this.state);
	}

	public boolean getHasDetails() {
		return isHasDetails();
	}

	public boolean isRunning() {
		return (this.state != DataProtectionPolicyDeviceState.TODO) && (!isEnded());
	}

	public boolean getRunning() {
		return isRunning();
	}

	public void startedDevice() {
		this.startedDeviceTimestamp = new Date();
		setState(DataProtectionPolicyDeviceState.STARTED);
	}

	/**
	 * Stamps the finish time in both outcomes; the flag chooses FINISHED or ERROR.
	 */
	public void finishedDevice(boolean successful) {
		this.finishedDeviceTimestamp = new Date();
		if (successful) {
			setState(DataProtectionPolicyDeviceState.FINISHED);
		} else {
			setState(DataProtectionPolicyDeviceState.ERROR);
		}
	}

	public void startedSnapshot() {
		this.startedSnapshotTimestamp = new Date();
		setState(DataProtectionPolicyDeviceState.SNAPSHOT);
	}

	/**
	 * Records only the time; the state stays SNAPSHOT until another method changes it.
	 */
	public void finishedSnapshot() {
		this.finishedSnapshotTimestamp = new Date();
	}

	public void startedExcludes() {
		this.startedExcludesTimestamp = new Date();
		setState(DataProtectionPolicyDeviceState.EXCLUDES);
	}

	public void finishedExcludes() {
		this.finishedExcludesTimestamp = new Date();
	}

	public boolean isHasStartedSnapshot() {
		return (this.startedSnapshotTimestamp != null);
	}

	public boolean getHasStartedSnapshot() {
		return isHasStartedSnapshot();
	}

	public boolean isHasFinishedSnapshot() {
		return (this.finishedSnapshotTimestamp != null);
	}

	public boolean getHasFinishedSnapshot() {
		return isHasFinishedSnapshot();
	}

	/**
	 * An ERROR state hides an unfinished snapshot, so a failed device does not report that the
	 * snapshot is still running.
	 */
	public boolean getIsPerformingSnapshot() {
		if (this.state == DataProtectionPolicyDeviceState.ERROR) {
			return false;
		}
		return (getHasStartedSnapshot()) && (!getHasFinishedSnapshot());
	}

	public boolean isHasStartedExcludes() {
		return (this.startedExcludesTimestamp != null);
	}

	public boolean getHasStartedExclueds() {
		return isHasStartedExcludes();
	}

	public boolean isHasFinishedExcludes() {
		return (this.finishedExcludesTimestamp != null);
	}

	public boolean getHasFinishedExcludes() {
		return isHasFinishedExcludes();
	}

	/**
	 * Same rule as for snapshots: ERROR reports false even when excludes started and never
	 * finished.
	 */
	public boolean getIsPerformingExcludes() {
		if (this.state == DataProtectionPolicyDeviceState.ERROR) {
			return false;
		}
		return (isHasStartedExcludes()) && (!isHasFinishedExcludes());
	}

	public Date getStartedDeviceTimestamp() {
		return this.startedDeviceTimestamp;
	}

	public Date getFinishedDeviceTimestamp() {
		return this.finishedDeviceTimestamp;
	}

	public Date getStartedSnapshotTimestamp() {
		return this.startedSnapshotTimestamp;
	}

	public Date getFinishedSnapshotTimestamp() {
		return this.finishedSnapshotTimestamp;
	}

	public Date getStartedExcludesTimestamp() {
		return this.startedExcludesTimestamp;
	}

	public Date getFinishedExcludesTimestamp() {
		return this.finishedExcludesTimestamp;
	}

	/**
	 * Four cases: not started gives 0; started but unfinished gives now minus start while the task
	 * runs, or the task's completion time minus start once it has stopped; finished gives finish
	 * minus start.
	 */
	public long getTimeElapsedForDeviceMilis(TaskExecutionContext context) {
		if (this.startedDeviceTimestamp == null) {
			return 0L;
		}
		if ((context.isRunning()) && (this.finishedDeviceTimestamp == null)) {
			return new Date().getTime() - this.startedDeviceTimestamp.getTime();
		}
		if ((!context.isRunning()) && (this.finishedDeviceTimestamp == null)) {
			return context.getCompletionTime().getTime() - this.startedDeviceTimestamp.getTime();
		}

		return this.finishedDeviceTimestamp.getTime() - this.startedDeviceTimestamp.getTime();
	}

	/**
	 * Same rules as the overload above, but the task context is looked up by this object's context
	 * ID through EntityManagerFacade on every call.
	 */
	public long getTimeElapsedForDeviceMilis() {
		if (this.startedDeviceTimestamp == null) {
			return 0L;
		}
		TaskExecutionContext context = EntityManagerFacade.findPOJO(TaskExecutionContext.class,
				this.contextID);
		if ((context.isRunning()) && (this.finishedDeviceTimestamp == null)) {
			return new Date().getTime() - this.startedDeviceTimestamp.getTime();
		}
		if ((!context.isRunning()) && (this.finishedDeviceTimestamp == null)) {
			return context.getCompletionTime().getTime() - this.startedDeviceTimestamp.getTime();
		}

		return this.finishedDeviceTimestamp.getTime() - this.startedDeviceTimestamp.getTime();
	}

	/**
	 * Same four cases as the device timer, applied to the snapshot timestamps.
	 */
	public long getTimeElapsedForSnapshotMilis(TaskExecutionContext context) {
		if (this.startedSnapshotTimestamp == null) {
			return 0L;
		}
		if ((context.isRunning()) && (this.finishedSnapshotTimestamp == null)) {
			return new Date().getTime() - this.startedSnapshotTimestamp.getTime();
		}
		if ((!context.isRunning()) && (this.finishedSnapshotTimestamp == null)) {
			return context.getCompletionTime().getTime() - this.startedSnapshotTimestamp.getTime();
		}

		return this.finishedSnapshotTimestamp.getTime() - this.startedSnapshotTimestamp.getTime();
	}

	/**
	 * Snapshot timer with the context looked up by context ID.
	 */
	public long getTimeElapsedForSnapshotMilis() {
		if (this.startedSnapshotTimestamp == null) {
			return 0L;
		}
		TaskExecutionContext context = EntityManagerFacade.findPOJO(TaskExecutionContext.class,
				this.contextID);
		if ((context.isRunning()) && (this.finishedSnapshotTimestamp == null)) {
			return new Date().getTime() - this.startedSnapshotTimestamp.getTime();
		}
		if ((!context.isRunning()) && (this.finishedSnapshotTimestamp == null)) {
			return context.getCompletionTime().getTime() - this.startedSnapshotTimestamp.getTime();
		}

		return this.finishedSnapshotTimestamp.getTime() - this.startedSnapshotTimestamp.getTime();
	}

	/**
	 * Same four cases as the device timer, applied to the excludes timestamps.
	 */
	public long getTimeElapsedForExcludesMilis(TaskExecutionContext context) {
		if (this.startedExcludesTimestamp == null) {
			return 0L;
		}
		if ((context.isRunning()) && (this.finishedExcludesTimestamp == null)) {
			return new Date().getTime() - this.startedExcludesTimestamp.getTime();
		}
		if ((!context.isRunning()) && (this.finishedExcludesTimestamp == null)) {
			return context.getCompletionTime().getTime() - this.startedExcludesTimestamp.getTime();
		}

		return this.finishedExcludesTimestamp.getTime() - this.startedExcludesTimestamp.getTime();
	}

	/**
	 * Excludes timer with the context looked up by context ID.
	 */
	public long getTimeElapsedForExcludesMilis() {
		if (this.startedExcludesTimestamp == null) {
			return 0L;
		}
		TaskExecutionContext context = EntityManagerFacade.findPOJO(TaskExecutionContext.class,
				this.contextID);
		if ((context.isRunning()) && (this.finishedExcludesTimestamp == null)) {
			return new Date().getTime() - this.startedExcludesTimestamp.getTime();
		}
		if ((!context.isRunning()) && (this.finishedExcludesTimestamp == null)) {
			return context.getCompletionTime().getTime() - this.startedExcludesTimestamp.getTime();
		}

		return this.finishedExcludesTimestamp.getTime() - this.startedExcludesTimestamp.getTime();
	}

	public long getTimeSpentInNetworkReadMilis() {
		return this.timeSpentInNetworkReadMilis;
	}

	public long getTimeSpentInsertingBlocksMilis() {
		return this.timeSpentInsertingBlocksMilis;
	}

	public long getTimeSpentReadingMD5SumsMilis() {
		return this.timeSpentReadingMD5SumsMilis;
	}

	public long getTimeSpentWritingMD5SumsToNetworkMilis() {
		return this.timeSpentWritingMD5SumsToNetworkMilis;
	}

	public long getProgressTotalBlocksProcessed() {
		return this.progressTotalBlocksProcessed;
	}

	public void setProgressTotalBlocksProcessed(long progressTotalBlocksProcessed) {
		this.progressTotalBlocksProcessed = progressTotalBlocksProcessed;
	}

	public long getProgressTotalBlocksToProcess() {
		return this.progressTotalBlocksToProcess;
	}

	public void setProgressTotalBlocksToProcess(long progressTotalBlocksToProcess) {
		this.progressTotalBlocksToProcess = progressTotalBlocksToProcess;
	}

	/**
	 * Reported progress blocks times the file-system block size; zero while the device or its
	 * properties are unknown.
	 */
	public long getProgressTotalBytesProcessed() {
		if (this.device == null) {
			return 0L;
		}
		if (this.device.getLastFileSystemProperties() == null) {
			return 0L;
		}
		return getProgressTotalBlocksProcessed() * this.device.getLastFileSystemProperties().getBlockSize().intValue();
	}

	public long getProgressTotalBytesToProcess() {
		if (this.device == null) {
			return 0L;
		}
		if (this.device.getLastFileSystemProperties() == null) {
			return 0L;
		}
		return getProgressTotalBlocksToProcess() * this.device.getLastFileSystemProperties().getBlockSize().intValue();
	}

	/**
	 * Needs a backup type; for any type but PARTITION_TABLE also a positive block target; then a
	 * state that has details and is TRANSFER, TRANSFER_ENDED or FINISHED. Any other combination
	 * reports no progress.
	 */
	public boolean isProgressAvailable() {
		if (this.backupType == null) {
			return false;
		}

		if (this.backupType != RecoveryPointMembership.BackupType.PARTITION_TABLE) {
			if (getProgressTotalBlocksToProcess() <= 0L) {
				return false;
			}
		}

		if (!getHasDetails()) {
			return false;
		}
		if ((getState() != DataProtectionPolicyDeviceState.TRANSFER)
				&& (getState() != DataProtectionPolicyDeviceState.TRANSFER_ENDED)
				&& (getState() != DataProtectionPolicyDeviceState.FINISHED)) {
			return false;
		}
		return true;
	}

	public boolean getProgressAvailable() {
		return isProgressAvailable();
	}

	/**
	 * Scales the fraction by the inherited full-progress constant and truncates toward zero.
	 */
	public int getProgress() {
		double progressDouble = PROGRESS_100_PERCENT * getProgressPercent();
		int progressInt = (int) progressDouble;
		if ((progressInt < 1) && (progressInt > 0)) {
			return 1;
		}
		return progressInt;
	}

	/**
	 * An ended device reports 1.0 whatever the counters say; otherwise processed over target,
	 * capped at 1.0, e.g. 300 of 1200 blocks gives 0.25.
	 */
	public double getProgressPercent() {
		if (isEnded()) {
			return 1.0D;
		}
		if (!isProgressAvailable()) {
			return 0.0D;
		}
		double tmpPercent = (double) getProgressTotalBlocksProcessed() / getProgressTotalBlocksToProcess();
		if (tmpPercent > 1.0D) {
			return 1.0D;
		}
		return tmpPercent;
	}

	/**
	 * Goes negative when the processed count passes the target; the time estimate clamps that case
	 * to zero.
	 */
	public long getProgressBlocksRemaining() {
		return getProgressTotalBlocksToProcess() - getProgressTotalBlocksProcessed();
	}

	/**
	 * Only CHECKSUM backups report a scan rate: reported progress blocks divided by total timed
	 * seconds, e.g. 9000 blocks in 60 s gives 150.0.
	 */
	public double getAverageBlocksScannedPerSecondDouble() {
		if ((this.backupType == null) || (!isBackupTypeChecksum())) {
			return 0.0D;
		}

		if (getTotalTimeSecondsDecimal() <= 0.0D) {
			return 0.0D;
		}

		return getProgressTotalBlocksProcessed() / (getTotalTimeSecondsDecimal() + 0.0D);
	}

	public long getAverageBlocksScannedPerSecond() {
		return (long) getAverageBlocksScannedPerSecondDouble();
	}

	public long getProgressBytesPerSecond() {
		if (this.device == null) {
			return 0L;
		}
		if (this.device.getLastFileSystemProperties() == null) {
			return 0L;
		}
		return getProgressBlocksPerSecond() * this.device.getLastFileSystemProperties().getBlockSize().intValue();
	}

	/**
	 * Checksum backups measure speed by blocks scanned from the progress counter; every other type
	 * uses the sampled rate of transferred blocks.
	 */
	public double getProgressBlocksPerSecondDouble() {
		if (isBackupTypeChecksum()) {
			return getAverageBlocksScannedPerSecondDouble();
		}
		return getTotalBlocksPerSecond();
	}

	public Long getProgressBlocksPerSecond() {
		return (long) getProgressBlocksPerSecondDouble();
	}

	/**
	 * Null means no estimate; zero is returned when the rate is zero, the device has ended or
	 * progress reads full. Otherwise remaining blocks over the rate, truncated, e.g. 6000 blocks
	 * at 150 blocks/s gives 40 s.
	 */
	public Long getEstimatedTimeRemainingSeconds() {
		if (!isProgressAvailable()) {
			return null;
		}

		if (getProgressBlocksPerSecondDouble() == 0.0D) {
			return Long.valueOf(0L);
		}

		if (isEnded()) {
			return Long.valueOf(0L);
		}

		if (getProgress() == PROGRESS_100_PERCENT) {
			return Long.valueOf(0L);
		}

		double remaining = getProgressBlocksRemaining() / getProgressBlocksPerSecondDouble();
		if (remaining < 0.0D) {
			return Long.valueOf(0L);
		}

		return Long.valueOf((long) remaining);
	}

	public Long getEstimatedTimeRemainingMilis() {
		Long remaining = getEstimatedTimeRemainingSeconds();
		// No estimate while progress is unavailable
		if (remaining == null) {
			return null;
		}
		return Long.valueOf(remaining.longValue() * 1000L);
	}

	/**
	 * A null backup type counts as none of the three types checked here.
	 */
	public boolean isBackupTypeChecksum() {
		if (this.backupType == null) {
			return false;
		}
		if (this.backupType == RecoveryPointMembership.BackupType.CHECKSUM) {
			return true;
		}
		return false;
	}

	public boolean isBackupTypeChangeTracking() {
		if (this.backupType == null) {
			return false;
		}
		if (this.backupType == RecoveryPointMembership.BackupType.CHANGE_TRACKING) {
			return true;
		}
		return false;
	}

	public boolean isBackupTypeSeed() {
		if (this.backupType == null) {
			return false;
		}
		if (this.backupType == RecoveryPointMembership.BackupType.SEED) {
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DataProtectionPolicyDeviceStats)) {
			return false;
		}
		DataProtectionPolicyDeviceStats rhs = (DataProtectionPolicyDeviceStats) o;
		if ((this.contextID == null) && (rhs.contextID == null) && (this.device == null) && (rhs.device == null)) {
			return true;
		}

		if (((this.contextID != null) && (rhs.contextID == null)) || ((this.contextID == null) && (rhs.contextID != null))) {
			return false;
		}

		if (((this.device != null) && (rhs.device == null)) || ((this.device == null) && (rhs.device != null))) {
			return false;
		}

		return (this.contextID.equals(rhs.contextID)) && (this.device.equals(rhs.device));
	}
}
