/*
 * Tracks progress and throughput for restoring one source device onto one target device, adding
 * block counts on top of the inherited byte counters. Callers report each transferred block
 * through processedBlock, which raises per-period working counters. The periodic sample call folds
 * those counters into running totals, records min and max blocks per second, and zeroes them.
 * State goes from STARTED through TRANSFER and TRANSFER_ENDED to FINISHED or ERROR as
 * startedDevice, startTiming, endTiming and finishedDevice are called. The progress getters report
 * a percentage only once the state and the block totals set from outside allow it, and byte
 * figures are block counts times the source device's block size.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.Date;
import java.util.List;

public class BareMetalRestoreDeviceStats extends BaseBytesProcessedStats {

	static final long serialVersionUID = 1L;

	/**
	 * Lifecycle of one device restore. The constant arrays group the values, and the static
	 * predicates test membership by identity, so each predicate returns false for a null state.
	 */
	public static enum BareMetalRestoreDeviceState {
		TODO, STARTED, TRANSFER, TRANSFER_ENDED, ERROR, FINISHED;

		public static final BareMetalRestoreDeviceState[] EndedStates = { FINISHED, ERROR };

		public static final BareMetalRestoreDeviceState[] UnfinishedStates = { TODO, STARTED, TRANSFER,
				TRANSFER_ENDED };

		/**
		 * Lists all six values, so isScheduled is true for any non-null state.
		 */
		public static final BareMetalRestoreDeviceState[] ScheduledStates = { TODO, STARTED, TRANSFER, TRANSFER_ENDED,
				ERROR, FINISHED };

		public static final BareMetalRestoreDeviceState[] FailedStates = { ERROR };

		public static final BareMetalRestoreDeviceState[] HasDetailsStates = { STARTED, TRANSFER, TRANSFER_ENDED,
				FINISHED, ERROR };

		public static Boolean isEnded(BareMetalRestoreDeviceState state) {
			for (BareMetalRestoreDeviceState s : EndedStates) {
				if (state == s) {
					return true;
				}
			}
			return false;
		}

		public static Boolean isHasDetails(BareMetalRestoreDeviceState state) {
			for (BareMetalRestoreDeviceState s : HasDetailsStates) {
				if (state == s) {
					return true;
				}
			}
			return false;
		}

		public static Boolean isUnfinished(BareMetalRestoreDeviceState state) {
			for (BareMetalRestoreDeviceState s : UnfinishedStates) {
				if (state == s) {
					return true;
				}
			}
			return false;
		}

		public static Boolean isScheduled(BareMetalRestoreDeviceState state) {
			for (BareMetalRestoreDeviceState s : ScheduledStates) {
				if (state == s) {
					return true;
				}
			}
			return false;
		}

		public static Boolean isFailed(BareMetalRestoreDeviceState state) {
			for (BareMetalRestoreDeviceState s : FailedStates) {
				if (state == s) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Stays null until a lifecycle method or setState assigns it, and the enum predicates treat
	 * null as not ended, not failed and without details.
	 */
	protected BareMetalRestoreDeviceState state;
	protected Device sourceDevice;
	protected Device targetDevice;

	/**
	 * Fed only by sample, so blocks reported since the last sample are not yet included here;
	 * getCurrentTotalBlocks adds them.
	 */
	protected long totalBlocks = 0;
	protected long totalCompressedBlockBytes = 0;
	protected long maxBlocksPerSecond = 0;
	/**
	 * Zero doubles as "not yet measured": sample replaces a zero minimum with the next period's
	 * rate.
	 */
	protected long minBlocksPerSecond = 0;
	protected Date startedDeviceTimestamp = null;
	protected Date finishedDeviceTimestamp = null;
	/**
	 * Summed by finishDiskSafeRead and finishNetworkWrite over their matching start calls.
	 */
	protected long timeSpentInDiskSafeReadMillis = 0;
	protected long timeSpentInNetworkWriteMillis = 0;
	/* Progress Bag */
	protected long progressTotalBlocksProcessed = 0;
	/**
	 * These and the processed count above are changed only through their setters, never by
	 * sampling; the progress getters compare processed against this target.
	 */
	protected long progressTotalBlocksToProcess = 0;

	/* transient values */
	protected transient long currentBlocks = 0;
	/**
	 * The working values are transient, so serialization leaves them out. The current* fields
	 * count work since the last sample, and the lastPeriod* fields hold the most recent sampled
	 * period.
	 */
	protected transient long lastPeriodBlocks = 0;
	protected transient long currentCompressedBlockBytes = 0;
	protected transient long lastPeriodCompressedBlockBytes = 0;
	/**
	 * Start marks for the paired timing calls, zero until the first start call.
	 */
	protected transient long lastDiskSafeReadStartTimestampMillis = 0;
	protected transient long lastNetworkWriteStartTimestampMillis = 0;

	/**
	 * Passes the context's id to the superclass; state stays null until a lifecycle method runs.
	 */
	public BareMetalRestoreDeviceStats(TaskExecutionContext ctx, Device sourceDevice, Device targetDevice) {
		super(ctx.getId());
		this.sourceDevice = sourceDevice;
		this.targetDevice = targetDevice;

	}

	public BareMetalRestoreDeviceStats(UUID contextID, Device sourceDevice, Device targetDevice) {
		super(contextID);
		this.sourceDevice = sourceDevice;
		this.targetDevice = targetDevice;
	}

	public BareMetalRestoreDeviceState getState() {
		return state;
	}

	public void setState(BareMetalRestoreDeviceState state) {
		this.state = state;
	}

	public Device getSourceDevice() {
		return sourceDevice;
	}

	public void setSourceDevice(Device sourceDevice) {
		this.sourceDevice = sourceDevice;
	}

	public Device getTargetDevice() {
		return targetDevice;
	}

	public void setTargetDevice(Device targetDevice) {
		this.targetDevice = targetDevice;
	}

	public long getTotalBlocks() {
		return totalBlocks;
	}

	public void setTotalBlocks(long totalBlocks) {
		this.totalBlocks = totalBlocks;
	}

	public long getTotalCompressedBlockBytes() {
		return totalCompressedBlockBytes;
	}

	public void setTotalCompressedBlockBytes(long totalCompressedBlockBytes) {
		this.totalCompressedBlockBytes = totalCompressedBlockBytes;
	}

	public long getMaxBlocksPerSecond() {
		return maxBlocksPerSecond;
	}

	public void setMaxBlocksPerSecond(long maxBlocksPerSecond) {
		this.maxBlocksPerSecond = maxBlocksPerSecond;
	}

	public long getMinBlocksPerSecond() {
		return minBlocksPerSecond;
	}

	public void setMinBlocksPerSecond(long minBlocksPerSecond) {
		this.minBlocksPerSecond = minBlocksPerSecond;
	}

	public Date getStartedDeviceTimestamp() {
		return startedDeviceTimestamp;
	}

	public void setStartedDeviceTimestamp(Date startedDeviceTimestamp) {
		this.startedDeviceTimestamp = startedDeviceTimestamp;
	}

	public Date getFinishedDeviceTimestamp() {
		return finishedDeviceTimestamp;
	}

	public void setFinishedDeviceTimestamp(Date finishedDeviceTimestamp) {
		this.finishedDeviceTimestamp = finishedDeviceTimestamp;
	}

	/**
	 * Backed by timeSpentInDiskSafeReadMillis, the total built from
	 * startDiskSafeRead/finishDiskSafeRead pairs.
	 */
	public long getTimeSpentInNetworkReadMillis() {
		return timeSpentInDiskSafeReadMillis;
	}

	public void setTimeSpentInNetworkReadMillis(long timeSpentInDiskSafeReadMillis) {
		this.timeSpentInDiskSafeReadMillis = timeSpentInDiskSafeReadMillis;
	}

	/**
	 * Backed by timeSpentInNetworkWriteMillis, which startNetworkWrite/finishNetworkWrite pairs
	 * add to.
	 */
	public long getTimeSpentWritingBlocksMillis() {
		return timeSpentInNetworkWriteMillis;
	}

	public void setTimeSpentWritingBlocksMillis(long timeSpentInNetworkWriteMillis) {
		this.timeSpentInNetworkWriteMillis = timeSpentInNetworkWriteMillis;
	}

	public long getProgressTotalBlocksProcessed() {
		return progressTotalBlocksProcessed;
	}

	public void setProgressTotalBlocksProcessed(long progressTotalBlocksProcessed) {
		this.progressTotalBlocksProcessed = progressTotalBlocksProcessed;
	}

	public long getProgressTotalBlocksToProcess() {
		return progressTotalBlocksToProcess;
	}

	public void setProgressTotalBlocksToProcess(long progressTotalBlocksToProcess) {
		this.progressTotalBlocksToProcess = progressTotalBlocksToProcess;
	}

	public long getCurrentBlocks() {
		return currentBlocks;
	}

	public void setCurrentBlocks(long currentBlocks) {
		this.currentBlocks = currentBlocks;
	}

	public long getLastPeriodBlocks() {
		return lastPeriodBlocks;
	}

	public void setLastPeriodBlocks(long lastPeriodBlocks) {
		this.lastPeriodBlocks = lastPeriodBlocks;
	}

	public long getCurrentCompressedBlockBytes() {
		return currentCompressedBlockBytes;
	}

	public void setCurrentCompressedBlockBytes(long currentCompressedBlockBytes) {
		this.currentCompressedBlockBytes = currentCompressedBlockBytes;
	}

	public long getLastPeriodCompressedBlockBytes() {
		return lastPeriodCompressedBlockBytes;
	}

	public void setLastPeriodCompressedBlockBytes(long lastPeriodCompressedBlockBytes) {
		this.lastPeriodCompressedBlockBytes = lastPeriodCompressedBlockBytes;
	}

	public long getLastNetworkWriteStartTimestampMillis() {
		return lastNetworkWriteStartTimestampMillis;
	}

	public void setLastNetworkWriteStartTimestampMillis(long lastNetworkWriteStartTimestampMillis) {
		this.lastNetworkWriteStartTimestampMillis = lastNetworkWriteStartTimestampMillis;
	}

	/**
	 * Enters TRANSFER after the superclass starts timing; isProgressAvailable reports progress
	 * only from TRANSFER onward.
	 */
	@Override
	public void startTiming() {
		super.startTiming();
		this.state = BareMetalRestoreDeviceState.TRANSFER;
	}

	/**
	 * TRANSFER_ENDED still counts as unfinished; only finishedDevice moves the state to an ended
	 * value.
	 */
	@Override
	public void endTiming() {
		super.endTiming();

		this.state = BareMetalRestoreDeviceState.TRANSFER_ENDED;
	}

	public boolean isEnded() {
		return BareMetalRestoreDeviceState.isEnded(this.getState());
	}

	public boolean getEnded() {
		return this.isEnded();
	}

	public boolean isHasDetails() {
		return BareMetalRestoreDeviceState.isHasDetails(this.getState());
	}

	public boolean getHasDetails() {
		return this.isHasDetails();
	}

	/**
	 * @return the running
	 */
	public boolean isRunning() {
		return this.getState() != BareMetalRestoreDeviceState.TODO && !isEnded();
	}

	public boolean getRunning() {
		return this.isRunning();
	}

	/**
	 * Holds this object's lock for the whole batch so a concurrent sample cannot split it; each
	 * nested processedBlock call re-enters the same lock.
	 */
	public synchronized void processedBlocks(List<BackupProto.BlockData> blocks) {
		for (BackupProto.BlockData b : blocks) {
			processedBlock(b);
		}
	}

	public synchronized void processedBlock(BackupProto.BlockData block) {
		// The whole serialized message size goes to the inherited processedBytes, while only the
		// block payload counts as compressed bytes. For example, a 4,120-byte message carrying a
		// 4,000-byte payload adds 4,120 and 4,000 respectively.
		processedBytes(block.getSerializedSize());
		this.currentBlocks++;
		currentCompressedBlockBytes += block.getBlockBytes().size();
	}

	@Override
	public synchronized void clearLastPeriod() {
		super.clearLastPeriod();
		// Resets the per-period block count along with whatever the superclass clears.
		this.lastPeriodBlocks = 0;
	}

	@Override
	protected synchronized void sample(long periodLengthMilis) {
		// The superclass runs first, and the rate below then reads the inherited
		// lastPeriodLengthMilis.
		super.sample(periodLengthMilis);
		this.lastPeriodBlocks = this.currentBlocks;
		// Moves the blocks counted since the previous sample into the totals; the counters are
		// zeroed at the end so each block is counted once.
		this.totalBlocks += this.lastPeriodBlocks;

		this.lastPeriodCompressedBlockBytes = this.currentCompressedBlockBytes;
		this.totalCompressedBlockBytes += this.currentCompressedBlockBytes;

		double secondsForPeriod = (double) this.lastPeriodLengthMilis / 1000;

		// For example, 1,500 blocks over a 3,000 ms period gives 3 seconds and 500 blocks per
		// second, truncated toward zero by the cast.
		long lastPeriodBlocksPerSecond = (long) ((double) this.lastPeriodBlocks / secondsForPeriod);

		// Zero means unset, so the first rate is taken as is, and after that only a smaller
		// positive rate replaces it. Rates of 0, 50 and 30 leave the minimum at 0, then 50, then
		// 30, and the maximum at 50.
		if (minBlocksPerSecond == 0) {
			minBlocksPerSecond = lastPeriodBlocksPerSecond;
		}
		if (lastPeriodBlocksPerSecond < minBlocksPerSecond && lastPeriodBlocksPerSecond > 0) {
			minBlocksPerSecond = lastPeriodBlocksPerSecond;
		}
		if (lastPeriodBlocksPerSecond > maxBlocksPerSecond) {
			maxBlocksPerSecond = lastPeriodBlocksPerSecond;
		}

		// Zeroed last, under the same lock as processedBlock, so blocks arriving after this point
		// count toward the next period.
		this.currentBlocks = 0;
		this.currentCompressedBlockBytes = 0;

	}

	/**
	 * Average bytes per second over the whole run, e.g. 200 blocks per second with a 4,096-byte
	 * block size yields 819,200. Returns 0 when the source device or its filesystem properties are
	 * missing or no rate has been measured.
	 */
	public long getTotalThroughput() {

		if (this.sourceDevice == null) {
			return 0;
		}
		if (this.sourceDevice.getLastFileSystemProperties() == null) {
			return 0;
		}

		if (getTotalBlocksPerSecond() <= 0) {
			return 0;
		}

		return getTotalBlocksPerSecond() * sourceDevice.getLastFileSystemProperties().getBlockSize();
	}

	/**
	 * Same calculation, using only the most recent sampled period's rate.
	 */
	public long getLastPeriodThroughput() {
		if (this.sourceDevice == null) {
			return 0;
		}
		if (this.sourceDevice.getLastFileSystemProperties() == null) {
			return 0;
		}
		if (getLastPeriodBlocksPerSecond() <= 0) {
			return 0;
		}
		return getLastPeriodBlocksPerSecond() * sourceDevice.getLastFileSystemProperties().getBlockSize();
	}

	/**
	 * Must come before finishDiskSafeRead: while the mark is still zero, a finish would add the
	 * whole current epoch time.
	 */
	public void startDiskSafeRead() {
		lastDiskSafeReadStartTimestampMillis = System.currentTimeMillis();
	}

	public void finishDiskSafeRead() {
		long nowTimestampMillis = System.currentTimeMillis();
		// Adds to the total rather than replacing it, so reads of 30 ms and 45 ms sum to 75 ms.
		this.timeSpentInDiskSafeReadMillis += (nowTimestampMillis - lastDiskSafeReadStartTimestampMillis);
	}

	/**
	 * The same pairing rule applies with finishNetworkWrite.
	 */
	public void startNetworkWrite() {
		lastNetworkWriteStartTimestampMillis = System.currentTimeMillis();
	}

	public void finishNetworkWrite() {
		long nowTimestampMillis = System.currentTimeMillis();
		this.timeSpentInNetworkWriteMillis += (nowTimestampMillis - lastNetworkWriteStartTimestampMillis);
	}

	/**
	 * Unlike totalBlocks, this includes blocks not yet folded in by sample.
	 */
	public long getCurrentTotalBlocks() {
		return (this.totalBlocks + this.currentBlocks);
	}

	/**
	 * Divides only the sampled totals by the inherited elapsed time in seconds; returns 0 before
	 * any time has elapsed.
	 */
	public long getTotalBlocksPerSecond() {
		if (this.getTotalTimeSecondsDecimal() <= 0) {
			return 0;
		}

		return (long) ((double) this.totalBlocks / this.getTotalTimeSecondsDecimal());
	}

	public long getTotalBlocksPerMilliSecond() {
		if (this.getTotalTimeMilis() <= 0) {
			return 0;
		}
		// Integer division, so 500 blocks over 1,000 ms gives 0.
		return this.totalBlocks / this.getTotalTimeMilis();
	}

	public long getLastPeriodBlocksPerSecond() {
		// There is no guard here. A zero period length makes the division infinite, or NaN with
		// zero blocks, and the long cast turns those into Long.MAX_VALUE or 0.
		double secondsForPeriod = (double) this.lastPeriodLengthMilis / 1000;

		return (long) ((double) this.lastPeriodBlocks / secondsForPeriod);
	}

	public long getTotalUnCompressedBytes() {
		if (this.sourceDevice == null) {
			return 0;
		}
		if (this.sourceDevice.getLastFileSystemProperties() == null) {
			return 0;
		}

		// Counts every block at full block size, so 1,000 blocks at 4,096 bytes give 4,096,000.
		return (this.totalBlocks * this.sourceDevice.getLastFileSystemProperties().getBlockSize());
	}

	public long getLastPeriodUnCompressedBytes() {
		if (this.sourceDevice == null) {
			return 0;
		}
		if (this.sourceDevice.getLastFileSystemProperties() == null) {
			return 0;
		}

		return (this.lastPeriodBlocks * this.sourceDevice.getLastFileSystemProperties().getBlockSize());
	}

	/**
	 * Compressed over uncompressed bytes, e.g. 1,000,000 / 4,096,000 is about 0.244. Returns 0
	 * before anything is compressed; if compressed bytes exist but no block size is known, the
	 * double division gives infinity.
	 */
	public double getCompressionRatio() {
		if (getTotalCompressedBlockBytes() == 0) {
			return 0;
		}
		
		return (double) getTotalCompressedBlockBytes() / (double) getTotalUnCompressedBytes();
	}

	/* Progress */

	public void startedDevice() {
		// Stamps the start time that getTimeElapsedForDeviceMillis measures from.
		this.startedDeviceTimestamp = new Date();
		this.setState(BareMetalRestoreDeviceState.STARTED);
	}

	/**
	 * Moves to one of the EndedStates, after which getProgressPercent reports 1 whatever the
	 * counters say.
	 */
	public void finishedDevice(boolean success) {
		this.finishedDeviceTimestamp = new Date();
		this.setState(success ? BareMetalRestoreDeviceState.FINISHED : BareMetalRestoreDeviceState.ERROR);

	}

	/**
	 * Picks the end point by case. While the context runs and the device has no finish stamp, it
	 * measures to now. If the context has stopped without the device finishing, it measures to the
	 * context's completion time. Otherwise it measures to the device's own finish time. E.g. a
	 * start at t and a context completion at t plus 300 seconds gives 300,000.
	 */
	public long getTimeElapsedForDeviceMillis(TaskExecutionContext ctx) {
		if (this.startedDeviceTimestamp == null) {
			return 0;
		}
		if (ctx.isRunning() && this.finishedDeviceTimestamp == null) {
			return (new Date().getTime()) - this.startedDeviceTimestamp.getTime();
		} else if (!ctx.isRunning() && this.finishedDeviceTimestamp == null) {
			return ctx.getCompletionTime().getTime() - this.startedDeviceTimestamp.getTime();
		} else {
			return this.finishedDeviceTimestamp.getTime() - this.startedDeviceTimestamp.getTime();
		}
	}

	public long getTimeElapsedForDeviceMillis() {
		if (this.startedDeviceTimestamp == null) {
			return 0;
		}

		// Looks the context up by the inherited contextID on each call, then applies the same
		// three cases as the overload above.
		TaskExecutionContext ctx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, contextID);

		if (ctx.isRunning() && this.finishedDeviceTimestamp == null) {
			return (new Date().getTime()) - this.startedDeviceTimestamp.getTime();
		} else if (!ctx.isRunning() && this.finishedDeviceTimestamp == null) {
			return ctx.getCompletionTime().getTime() - this.startedDeviceTimestamp.getTime();
		} else {
			return this.finishedDeviceTimestamp.getTime() - this.startedDeviceTimestamp.getTime();
		}
	}

	public long getProgressTotalBytesProcessed() {
		if (this.sourceDevice == null) {
			return 0;
		}
		if (this.sourceDevice.getLastFileSystemProperties() == null) {
			return 0;
		}
		return (this.getProgressTotalBlocksProcessed() * this.sourceDevice.getLastFileSystemProperties()
				.getBlockSize());
	}

	public long getProgressTotalBytesToProcess() {
		if (this.sourceDevice == null) {
			return 0;
		}
		if (this.sourceDevice.getLastFileSystemProperties() == null) {
			return 0;
		}
		return (this.getProgressTotalBlocksToProcess() * this.sourceDevice.getLastFileSystemProperties().getBlockSize());
	}

	public boolean isProgressAvailable() {
		// Progress needs a positive target, a state with details, and one of TRANSFER,
		// TRANSFER_ENDED or FINISHED, so STARTED and ERROR never show progress.
		if (this.getProgressTotalBlocksToProcess() <= 0) {
			return false;
		}
		if (!this.getHasDetails()) {
			return false;
		}
		if (this.getState() != BareMetalRestoreDeviceState.TRANSFER
				&& this.getState() != BareMetalRestoreDeviceState.TRANSFER_ENDED
				&& this.getState() != BareMetalRestoreDeviceState.FINISHED) {
			return false;
		}
		return true;
	}

	public boolean getProgressAvailable() {
		return this.isProgressAvailable();
	}

	// Integer between 0 -100
	public int getProgress() {
		// Scales the fraction by the inherited PROGRESS_100_PERCENT and truncates;
		// getProgressPercent caps the fraction at 1.
		int progress = (int) (PROGRESS_100_PERCENT * this.getProgressPercent());
		if (progress < 1 && progress > 0) {
			progress = 1;
		}
		return progress;
	}

	public double getProgressPercent() {
		// Any ended state, ERROR included, reports complete before the counters are checked.
		if (this.isEnded()) {
			return 1;
		}
		if (!isProgressAvailable()) {
			return 0;
		}

		// E.g. 2,500 of 10,000 blocks gives 0.25; anything past the target is clamped to 1.
		double progress = (double) this.getProgressTotalBlocksProcessed()
				/ (double) this.getProgressTotalBlocksToProcess();

		if (progress > 1.0) {
			return 1;
		}
		return progress;
	}

	public long getProgressBlocksRemaining() {
		// Goes negative when the processed count exceeds the target; the estimate below clamps
		// that to 0.
		return this.getProgressTotalBlocksToProcess() - this.getProgressTotalBlocksProcessed();
	}

	public long getProgressBytesPerSecond() {
		if (this.sourceDevice == null) {
			return 0;
		}
		if (this.sourceDevice.getLastFileSystemProperties() == null) {
			return 0;
		}

		return (this.getProgressBlocksPerSecond() * this.sourceDevice.getLastFileSystemProperties().getBlockSize());
	}

	public double getProgressBlocksPerSecondDouble() {
		// Uses the whole-run average from getTotalBlocksPerSecond, a long, so any fraction of a
		// block per second is already dropped.
		return this.getTotalBlocksPerSecond();
	}

	public Long getProgressBlocksPerSecond() {
		return (long) this.getProgressBlocksPerSecondDouble();
	}

	/**
	 * Gets the estimated time remaining in seconds
	 * 
	 * @return the estimated seconds remaining, or null if no progress is available
	 */
	public Long getEstimatedTimeRemainingSeconds() {
		if (!this.isProgressAvailable()) {
			return null;
		}
		// A zero rate returns 0 instead of dividing by zero.
		if (this.getProgressBlocksPerSecondDouble() == 0) {
			return 0l;
		}
		if (this.isEnded() || this.getProgress() == PROGRESS_100_PERCENT) {
			return 0l;
		} else {
			// E.g. 10,000 blocks remaining at 250 blocks per second gives 40, truncated to whole
			// seconds.
			double timeRemaining = ((double) this.getProgressBlocksRemaining() / (double) this
					.getProgressBlocksPerSecondDouble());
			if (timeRemaining < 0) {
				return 0l;
			} else {
				return (long) timeRemaining;
			}
		}
	}

	/**
	 * Gets the estimated time remaining in milleseconds
	 * 
	 * @return the estimated milliseconds remaining, or null if no progress is available
	 */
	public Long getEstimatedTimeRemainingMillis() {
		Long seconds = getEstimatedTimeRemainingSeconds();
		if (seconds == null) {
			return null;
		}
		// Works from the truncated seconds, so a non-null result is always a multiple of 1,000.
		return seconds * 1000l;
	}

	@Override
	public boolean equals(Object obj) {
		// Identity is the context ID plus the source and target devices, each compared
		// null-safely; state, counters and timestamps are ignored, and a null argument gives
		// false.
		if (!(obj instanceof BareMetalRestoreDeviceStats)) {
			return false;
		}
		BareMetalRestoreDeviceStats b = (BareMetalRestoreDeviceStats) obj;
		if (this.contextID == null && b.contextID != null) {
			return false;
		}
		if (this.contextID != null && b.contextID == null) {
			return false;
		}
		if (this.contextID != null && b.contextID != null) {
			if (!this.contextID.equals(b.contextID)) {
				return false;
			}
		}

		if (this.sourceDevice == null && b.sourceDevice != null) {
			return false;
		}
		if (this.sourceDevice != null && b.sourceDevice == null) {
			return false;
		}
		if (this.sourceDevice != null && b.sourceDevice != null) {
			if (!this.sourceDevice.equals(b.sourceDevice)) {
				return false;
			}
		}

		if (this.targetDevice == null && b.targetDevice != null) {
			return false;
		}
		if (this.targetDevice != null && b.targetDevice == null) {
			return false;
		}
		if (this.targetDevice != null && b.targetDevice != null) {
			if (!this.targetDevice.equals(b.targetDevice)) {
				return false;
			}
		}

		return true;
	}

}
