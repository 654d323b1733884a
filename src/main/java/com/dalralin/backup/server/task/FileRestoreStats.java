/*
 * Tracks the progress of a file restore. It counts restored and failed objects and bytes, holds
 * the estimated total size and object count, and stamps the start and end of the estimate and
 * transfer phases. Callers report each finished object through objectProcessed and partial bytes
 * through processedBytesOnCurrentFile. These land in transient per-period counters, which sample
 * folds into the persisted totals and then resets. Readers derive percent progress and remaining
 * time by comparing the totals with the estimate, but only once a transfer has started.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.Date;

public class FileRestoreStats extends BaseBytesProcessedStats {
	/**
	 * Phase of the restore. finishedEstimate leaves the state unchanged, so ESTIMATE_RESTORE holds
	 * until startedTransfer replaces it.
	 */
	public static enum FileRestoreState {
		TRANSFER, TRANSFER_ENDED, ESTIMATE_RESTORE
	}
	static final long serialVersionUID = 1L;
	/**
	 * Null means no estimate was supplied. canEstimateBytesProgress and canEstimateObjectProgress
	 * test exactly this, and a null size also makes isProgressAvailable false.
	 */
	protected Long estimatedRestoreSize = null;
	protected Long estimatedObjectCount = null;

	/**
	 * Each counter has three tiers: current collects events since the last sample, lastPeriod
	 * holds what the latest sample moved, and total accumulates across samples. Only the totals
	 * are serialized, and Java deserialization leaves the transient tiers null.
	 */
	protected transient Long currentSuccessfulObjectCount = 0l;
	protected transient Long lastPeriodSuccessfulObjectCount = 0l;
	protected Long totalObjectSuccessfulCount = 0l;

	protected transient Long currentFailedObjectCount = 0l;
	protected transient Long lastPeriodFailedObjectCount = 0l;
	protected Long totalObjectFailedCount = 0l;

	protected transient Long currentRestoredBytes = 0l;
	protected transient Long lastPeriodRestoredBytes = 0l;
	protected Long totalRestoredBytes = 0l;

	protected transient Long currentFailedBytes = 0l;
	protected transient Long lastPeriodFailedBytes = 0l;
	protected Long totalFailedBytes = 0l;

	/**
	 * Bytes of the object still in transfer. They are added to the restored-byte total so that
	 * progress moves within a large file, and they are cleared when that object finishes, whether
	 * it succeeded or failed.
	 */
	transient Long currentFileProcessedBytes = 0l;

	protected FileRestoreState state;
	protected Date estimateRestoreStart;
	protected Date estimateRestoreEnd;
	protected Date transferStart;
	protected Date transferEnd;
	protected Date recoveryPointCreatedOnTimeStamp;

	public FileRestoreStats(UUID parentTaskExecutionID) {
		super(parentTaskExecutionID);
	}

	/**
	 * Counts one success. Its bytes go to the current period and reach totalRestoredBytes only at
	 * the next sample. A null size still counts the object.
	 */
	private synchronized void objectRestored(Long numBytes) {
		currentSuccessfulObjectCount += 1;
		if (numBytes != null) {
			currentRestoredBytes += numBytes;
		}
		// Cleared so that the finished object's partial bytes are not added again once its full
		// size reaches the totals.
		currentFileProcessedBytes = 0l;
	}

	/**
	 * Mirrors objectRestored for failed objects and failed bytes.
	 */
	private synchronized void objectFailed(Long numBytes) {
		currentFailedObjectCount += 1;
		if (numBytes != null) {
			currentFailedBytes += numBytes;
		}
		currentFileProcessedBytes = 0l;
	}

	public Long getEstimatedRestoreSize() {
		return this.estimatedRestoreSize;
	}

	/**
	 * Unboxing a null estimatedRestoreSize throws, so getEstimatedTimeRemainingTransferSeconds
	 * checks isProgressAvailable first. The result goes negative when processing overshoots the
	 * estimate: 1000 estimated and 1200 processed gives -200.
	 */
	public Long getEstimatedBytesRemaining() {
		return getEstimatedRestoreSize() - getTotalBytesProcessed();
	}

	public void setEstimatedRestoreSize(Long estimatedRestoreSize) {
		this.estimatedRestoreSize = estimatedRestoreSize;
	}

	public Long getEstimatedObjectCount() {
		return estimatedObjectCount;
	}

	public void setEstimatedObjectCount(Long estimatedObjectCount) {
		this.estimatedObjectCount = estimatedObjectCount;
	}

	/**
	 * Sets both estimates together; a null in either one turns off the matching kind of progress.
	 */
	public void setEstimate(Long estimatedRestoreSize, Long estimatedObjectCount) {
		this.estimatedRestoreSize = estimatedRestoreSize;
		this.estimatedObjectCount = estimatedObjectCount;
	}

	public synchronized void startTiming() {
		super.startTiming();

	}

	public void endTiming() {
		super.endTiming();
	}

	/**
	 * Routes one finished object to the success or failure counters. A null success flag throws on
	 * unboxing.
	 */
	public synchronized void objectProcessed(Boolean success, Long numBytes) {
		if (success) {
			objectRestored(numBytes);
		} else {
			objectFailed(numBytes);
		}

	}

	/**
	 * May be called many times for one object; objectProcessed clears the running total.
	 */
	public synchronized void processedBytesOnCurrentFile(long processed) {
		currentFileProcessedBytes += processed;
	}

	public boolean canEstimateBytesProgress() {
		return this.estimatedRestoreSize != null;
	}

	public boolean getCanEstimateBytesProgress() {
		return this.canEstimateBytesProgress();
	}

	public boolean canEstimateObjectProgress() {
		return this.estimatedObjectCount != null;
	}

	public boolean getCanEstimateObjectProgress() {
		return this.canEstimateObjectProgress();
	}

	public Long getTotalSuccessfulObjectCount() {
		return totalObjectSuccessfulCount;
	}

	public Long getTotalFailedObjectCount() {
		return totalObjectFailedCount;
	}

	/**
	 * Adds the sampled restored bytes to the in-flight object's partial bytes. Bytes of objects
	 * finished since the last sample are left out until sample runs. A null total falls back to
	 * the base class's getTotalBytes.
	 */
	public synchronized Long getTotalRestoredBytes() {
		if (this.totalRestoredBytes == null) {
			return this.getTotalBytes();
		}
		return totalRestoredBytes + this.getCurrentFileProcessedBytes();
	}

	public Long getTotalFailedBytes() {
		return this.totalFailedBytes;
	}

	/**
	 * Restored plus failed bytes, so failed objects still advance byte progress.
	 */
	public Long getTotalBytesProcessed() {
		return this.getTotalRestoredBytes() + this.getTotalFailedBytes();
	}

	/**
	 * After deserialization this transient field is null, so it reads as 0.
	 */
	public synchronized Long getCurrentFileProcessedBytes() {
		if (currentFileProcessedBytes == null) {
			return 0L;
		}
		return currentFileProcessedBytes;
	}

	/**
	 * ESTIMATE_RESTORE keeps isProgressAvailable false until the transfer starts.
	 */
	public void startedEstimate() {
		this.estimateRestoreStart = new Date();
		this.state = FileRestoreState.ESTIMATE_RESTORE;
	}

	public void finishedEstimate() {
		this.estimateRestoreEnd = new Date();
	}

	public void startedTransfer() {
		this.transferStart = new Date();
		this.state = FileRestoreState.TRANSFER;
	}

	/**
	 * TRANSFER_ENDED makes isFinished true, which pins byte progress at 1.
	 */
	public void finishedTransfer() {
		this.transferEnd = new Date();
		this.state = FileRestoreState.TRANSFER_ENDED;
	}

	public boolean isFinished() {
		return FileRestoreState.TRANSFER_ENDED == state;
	}

	/**
	 * True only when there is a size estimate and a transfer is under way or has ended. During
	 * estimation, or before any phase, it is false.
	 */
	public boolean isProgressAvailable() {
		if (this.getEstimatedRestoreSize() == null) {
			return false;
		}
		if (state == FileRestoreState.TRANSFER || state == FileRestoreState.TRANSFER_ENDED) {
			return true;
		}
		return false;
	}

	/**
	 * Truncates the percent to an int, but lifts any value strictly between 0 and 1 to 1 so a
	 * started restore never shows 0. For example, 0.3 gives 1 and 42.8 gives 42.
	 */
	public int getProgress() {
		if (this.getProgressPercent() < 1 && this.getProgressPercent() > 0) {
			return 1;
		}
		return (int) this.getProgressPercent();
	}

	public double getProgressPercent() {
		return getProgressPercentValue() * PROGRESS_100_PERCENT;
	}

	/**
	 * Fraction of the estimated bytes processed, between 0 and 1. Finishing is checked before
	 * availability, so a restore without an estimate still reports 1 at the end. For example, 250
	 * of 1000 bytes gives 0.25, and 1200 of 1000 clamps to 1.0.
	 */
	public double getProgressPercentValue() {
		if (this.isFinished()) {
			return 1;
		}
		if (!this.isProgressAvailable()) {
			return 0.0;
		}
		double progress = this.getTotalBytesProcessed().doubleValue() / this.getEstimatedRestoreSize().doubleValue();
		if (progress > 1.0) {
			return 1.0;
		}
		return progress;
	}

	public int getObjectsRestoredProgress() {
		if (this.getObjectsRestoredProgressPercent() < 1 && this.getObjectsRestoredProgressPercent() > 0) {
			return 1;
		}
		return (int) this.getObjectsRestoredProgressPercent();
	}

	public double getObjectsRestoredProgressPercent() {
		return getObjectsRestoredProgressPercentValue() * PROGRESS_100_PERCENT;
	}

	/**
	 * Uses the same availability test as byte progress but divides by estimatedObjectCount. Unlike
	 * byte progress, finishing does not force the result to 1. A zero object estimate with
	 * successes gives infinity, which the clamp turns into 1.0.
	 */
	public double getObjectsRestoredProgressPercentValue() {
		if (!this.isProgressAvailable()) {
			return 0.0;
		}
		double progress = this.getTotalSuccessfulObjectCount().doubleValue()
				/ this.getEstimatedObjectCount().doubleValue();
		if (progress > 1.0) {
			return 1.0;
		}
		return progress;
	}

	/**
	 * Same rounding as getProgress, applied to failed objects.
	 */
	public int getObjectsFailedProgress() {
		if (this.getObjectsFailedProgressPercent() < 1 && this.getObjectsFailedProgressPercent() > 0) {
			return 1;
		}
		return (int) this.getObjectsFailedProgressPercent();
	}

	public double getObjectsFailedProgressPercent() {
		return getObjectsFailedProgressPercentValue() * PROGRESS_100_PERCENT;
	}

	public double getObjectsFailedProgressPercentValue() {
		if (!this.isProgressAvailable()) {
			return 0.0;
		}
		double progress = this.getTotalFailedObjectCount().doubleValue() / this.getEstimatedObjectCount().doubleValue();
		if (progress > 1.0) {
			return 1.0;
		}
		return progress;
	}

	/**
	 * Returns 0 if the estimate never began. While the task runs and the estimate is unfinished,
	 * the result is now minus start. If the task stopped before finishedEstimate, it is completion
	 * time minus start. Otherwise it is end minus start.
	 */
	public long getTimeElapsedForEstimateMillis(TaskExecutionContext jobCtx) {
		if (this.estimateRestoreStart == null) {
			return 0;
		}
		if (jobCtx.isRunning() && estimateRestoreEnd == null) {
			return new Date().getTime() - this.estimateRestoreStart.getTime();
		} else if (!jobCtx.isRunning() && estimateRestoreEnd == null) {
			return jobCtx.getCompletionTime().getTime() - this.estimateRestoreStart.getTime();
		} else {
			return estimateRestoreEnd.getTime() - this.estimateRestoreStart.getTime();
		}
	}

	/**
	 * Loads the context by contextID on every call, then returns its job run time.
	 */
	public long getTotalTimeElapsedForRestore() {
		TaskExecutionContext jobCtx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, contextID);
		return jobCtx.getJobRunTime();
	}

	public long getTotalTimeElapsedForRestore(TaskExecutionContext context) {
		return context.getJobRunTime();
	}

	/**
	 * Same rule as the one-argument form, except it first loads the context by contextID, even
	 * when the estimate never started.
	 */
	public long getTimeElapsedForEstimateMillis() {
		TaskExecutionContext jobCtx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, contextID);
		if (this.estimateRestoreStart == null) {
			return 0;
		}
		if (jobCtx.isRunning() && estimateRestoreEnd == null) {
			return new Date().getTime() - this.estimateRestoreStart.getTime();
		} else if (!jobCtx.isRunning() && estimateRestoreEnd == null) {
			return jobCtx.getCompletionTime().getTime() - this.estimateRestoreStart.getTime();
		} else {
			return estimateRestoreEnd.getTime() - this.estimateRestoreStart.getTime();
		}
	}

	/**
	 * Applies the estimate timer's three-case rule to transferStart and transferEnd.
	 */
	public long getTimeElapsedForTransferMillis(TaskExecutionContext jobCtx) {
		if (this.transferStart == null) {
			return 0;
		}
		if (jobCtx.isRunning() && transferEnd == null) {
			return new Date().getTime() - this.transferStart.getTime();
		} else if (!jobCtx.isRunning() && transferEnd == null) {
			return jobCtx.getCompletionTime().getTime() - this.transferStart.getTime();
		} else {
			return transferEnd.getTime() - this.transferStart.getTime();
		}
	}

	/**
	 * Loads the context by contextID, then applies the transfer timer rule.
	 */
	public long getTimeElapsedForTransferMillis() {
		TaskExecutionContext jobCtx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, contextID);
		if (this.transferStart == null) {
			return 0;
		}
		if (jobCtx.isRunning() && transferEnd == null) {
			return new Date().getTime() - this.transferStart.getTime();
		} else if (!jobCtx.isRunning() && transferEnd == null) {
			return jobCtx.getCompletionTime().getTime() - this.transferStart.getTime();
		} else {
			return transferEnd.getTime() - this.transferStart.getTime();
		}
	}

	/**
	 * Returns null without progress. Returns 0 when the rate is zero (which also avoids dividing
	 * by zero), when finished, or when getProgress reaches PROGRESS_100_PERCENT. Otherwise it is
	 * remaining bytes over rate: 600,000 bytes remaining at 20,000 per second gives 30.
	 * Overshooting the estimate makes the remainder negative, which yields 0.
	 */
	public Long getEstimatedTimeRemainingTransferSeconds() {
		double estimatedSecondsRemaining = 0;
		if (!this.isProgressAvailable()) {
			return null;
		}
		if (this.getTotalBytesPerSecond() == 0) {
			return 0L;
		}
		if (this.isFinished() || this.getProgress() == PROGRESS_100_PERCENT) {
			return 0L;
		}

		estimatedSecondsRemaining = this.getEstimatedBytesRemaining() / this.getTotalBytesPerSecond();

		if (estimatedSecondsRemaining < 0) {
			return 0L;
		}
		return (long) estimatedSecondsRemaining;
	}

	/**
	 * Returns 0, not null, when progress is unavailable. The unboxing below therefore runs only
	 * when the seconds call yields a value.
	 */
	public Long getEstimatedTimeRemainingTransferMilis() {
		if (!this.isProgressAvailable()) {
			return 0L;
		}
		return this.getEstimatedTimeRemainingTransferSeconds() * 1000;

	}

	public Date getRecoveryPointCreatedOnTimeStamp() {
		return recoveryPointCreatedOnTimeStamp;
	}

	public void setRecoveryPointCreatedOnTimeStamp(Date recoveryPointCreatedOnTimeStamp) {
		this.recoveryPointCreatedOnTimeStamp = recoveryPointCreatedOnTimeStamp;
	}

	/**
	 * Moves each current counter into lastPeriod and total, then zeroes it. This runs under the
	 * same lock as the increments, so no event lands between the copy and the reset.
	 * currentFileProcessedBytes is left alone because it belongs to the unfinished object.
	 */
	@Override
	protected synchronized void sample(long elapsed) {
		super.sample(elapsed);

		lastPeriodSuccessfulObjectCount = this.currentSuccessfulObjectCount;
		this.totalObjectSuccessfulCount += lastPeriodSuccessfulObjectCount;
		currentSuccessfulObjectCount = 0L;

		lastPeriodFailedObjectCount = this.currentFailedObjectCount;
		totalObjectFailedCount += lastPeriodFailedObjectCount;
		currentFailedObjectCount = 0l;

		lastPeriodRestoredBytes = currentRestoredBytes;
		totalRestoredBytes += this.lastPeriodRestoredBytes;
		currentRestoredBytes = 0l;

		lastPeriodFailedBytes = currentFailedBytes;
		totalFailedBytes += lastPeriodFailedBytes;
		currentFailedBytes = 0l;

	}

	/**
	 * Adds the estimates, every counter tier and the state to the base comparison. The dates and
	 * currentFileProcessedBytes take no part.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof FileRestoreStats)) {
			return false;
		}
		if (!super.equals(obj)) {
			return false;
		}
		FileRestoreStats other = (FileRestoreStats) obj;
		if (this.estimatedRestoreSize != other.estimatedRestoreSize) {
			return false;
		}
		if (this.estimatedObjectCount != other.estimatedObjectCount) {
			return false;
		}
		if (this.currentSuccessfulObjectCount != other.currentSuccessfulObjectCount) {
			return false;
		}
		if (this.lastPeriodSuccessfulObjectCount != other.lastPeriodSuccessfulObjectCount) {
			return false;
		}
		if (this.totalObjectSuccessfulCount != other.totalObjectSuccessfulCount) {
			return false;
		}
		if (this.currentFailedObjectCount != other.currentFailedObjectCount) {
			return false;
		}
		if (this.lastPeriodFailedObjectCount != other.lastPeriodFailedObjectCount) {
			return false;
		}
		if (this.totalObjectFailedCount != other.totalObjectFailedCount) {
			return false;
		}
		if (this.currentRestoredBytes != other.currentRestoredBytes) {
			return false;
		}
		if (this.lastPeriodRestoredBytes != other.lastPeriodRestoredBytes) {
			return false;
		}
		if (this.totalRestoredBytes != other.totalRestoredBytes) {
			return false;
		}
		if (this.currentFailedBytes != other.currentFailedBytes) {
			return false;
		}
		if (this.lastPeriodFailedBytes != other.lastPeriodFailedBytes) {
			return false;
		}
		if (this.totalFailedBytes != other.totalFailedBytes) {
			return false;
		}
		if (this.state != other.state) {
			return false;
		}
		return true;
	}

}
