/*
 * Tracks page counts, throughput and progress for a vacuum run. Each processed page reports one
 * page's worth of bytes to the base class and increments both a per-period page counter and a
 * running progress counter. Each call to sample folds the per-period count into totalPages,
 * updates the min and max pages-per-second rates, and resets the period counter. Progress percent
 * and time remaining combine the externally set progressTotalPagesToProcess with the average rate
 * over total time. Page counting, sampling and clearing are synchronized; the getters and setters
 * are not.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.Date;

public class VacuumStats extends BaseBytesProcessedStats {
	static final long serialVersionUID = 1L;
	protected UUID taskCTXId = null;
	protected Date startedOnTimestamp = null;
	protected VacuumDeviceState state = null;
	/**
	 * Every page counts as 32768 bytes, so the uncompressed byte totals are page counts times
	 * this, e.g. 10 pages gives 327680 bytes.
	 */
	public static final int PAGE_SIZE = 32768;

	public static final double PROGRESS_100_PERCENT = 100.0;
	
	// Totals
	protected long totalPages = 0;
	protected long maxPagesPerSecond = 0;
	/**
	 * Zero means no minimum has been recorded yet, so the next sample sets it whatever its rate;
	 * after that, only a lower rate that is above zero replaces it.
	 */
	protected long minPagesPerSecond = 0;
	
	/**
	 * Sampling never resets this counter, unlike currentPages, so it keeps counting every page
	 * since construction or the last set call.
	 */
	protected long progressTotalPagesProcessed = 0;
	protected long progressTotalPagesToProcess = 0;
	
	protected long bytesBeforeVacuum = 0;
	protected long bytesAfterVacuum = 0;
	
	/**
	 * Transient, so a deserialized copy starts both per-period counters at 0.
	 */
	protected transient long currentPages = 0;
	protected transient long lastPeriodPages = 0;

	// -----------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------
	public VacuumStats(TaskExecutionContext ctx) {
		super(ctx.getId());
	}
	
	public VacuumStats(TaskExecutionContext ctx, Date startedOnTimestamp) {
		this(ctx);
		this.startedOnTimestamp = startedOnTimestamp;
	}

	// -----------------------------------------------------------------------
	// Sampling
	// -----------------------------------------------------------------------
	public synchronized void processedPage() {
		super.processedBytes(PAGE_SIZE);
		currentPages++;
		progressTotalPagesProcessed++;
	}

	@Override
	public synchronized void clearLastPeriod() {
		super.clearLastPeriod();
		lastPeriodPages = 0;
	}
	@Override
	protected synchronized void sample(long totalTimeMilis) {
		super.sample(totalTimeMilis);
		lastPeriodPages = currentPages;
		totalPages += lastPeriodPages;
		double currentSeconds = lastPeriodLengthMilis/1000.0;
		long pagesPerSecond = (long)(lastPeriodPages / currentSeconds);

		if(minPagesPerSecond == 0) {
			minPagesPerSecond = pagesPerSecond;
		}
		if(pagesPerSecond < minPagesPerSecond && pagesPerSecond > 0) {
			minPagesPerSecond = pagesPerSecond;
		}
		if(pagesPerSecond > maxPagesPerSecond) {
			maxPagesPerSecond = pagesPerSecond;
		}
		// The period's pages are already added to totalPages, so the counter starts again from
		// zero for the next period.
		currentPages = 0;
	}
	
	
	
	// -----------------------------------------------------------------------
	// Getters
	// -----------------------------------------------------------------------	

	public long getTotalPages() {
		return totalPages;
	}

	public long getMaxPagesPerSecond() {
		return maxPagesPerSecond;
	}

	public long getMinPagesPerSecond() {
		return minPagesPerSecond;
	}

	
	public long getCurrentPages() {
		return currentPages;
	}
	

	public long getLastPeriodPages() {
		return lastPeriodPages;
	}

	/**
	 * Includes pages counted since the last sample, which getTotalPages leaves out.
	 */
	public long getCurrentTotalPages() {
		return totalPages+currentPages;
	}

	/**
	 * Uses only sampled pages, so pages since the last sample are not in the rate, e.g. 6000 pages
	 * over 30.0 s gives 200.
	 */
	public long getTotalPagesPerSecond() {
		if(getTotalTimeSecondsDecimal() <= 0) {
			return 0L;
		}
		return (long)(totalPages / getTotalTimeSecondsDecimal());
	}
	
	/**
	 * Integer division truncates, so any rate below one page per millisecond returns 0.
	 */
	public long getTotalPagesPerMilliSecond() {
		if(getTotalTimeMilis() <= 0) {
			return 0L;
		}
		return totalPages/getTotalTimeMilis();
	}

	/**
	 * The same double division and long cast as in sample, with the same zero-length-period
	 * results.
	 */
	public long getLastPeriodPagesPerSecond() {
		double currentSeconds = lastPeriodLengthMilis/1000.0;
		return (long)(lastPeriodPages / currentSeconds);
	}

	public long getTotalUnCompressedBytes() {
		return totalPages * PAGE_SIZE;
	}

	public long getLastPeriodUnCompressedBytes() {
		return lastPeriodPages * PAGE_SIZE;
	}

	
	// -----------------------------------------------------------------------
	// State Checks
	// -----------------------------------------------------------------------
	public boolean isFinished() {
		return VacuumDeviceState.isFinished(state);
	}

	public boolean isHasDetails() {
		return VacuumDeviceState.isHasDetails(state);
	}
	
	public boolean isRunning() {
		if(state == VacuumDeviceState.TODO) {
			return false;
		}

		if(isFinished()) {
			return false;
		}
		return true;
	}
	
	
	// -----------------------------------------------------------------------
	// Progress
	// -----------------------------------------------------------------------
	public long getProgressTotalPagesProcessed() {
		return progressTotalPagesProcessed;
	}

	public void setProgressTotalPagesProcessed(long progressTotalPagesProcessed) {
		this.progressTotalPagesProcessed = progressTotalPagesProcessed;
	}

	public long getProgressTotalPagesToProcess() {
		return progressTotalPagesToProcess;
	}

	public void setProgressTotalPagesToProcess(long progressTotalPagesToProcess) {
		this.progressTotalPagesToProcess = progressTotalPagesToProcess;
	}
		
	public boolean isProgressAvailable() {
		return progressTotalPagesToProcess > 0;
	}
	
	public boolean getProgressAvailable() {
		return isProgressAvailable();
	}
	

	/**
	 * Scales the 0.0 to 1.0 fraction to whole percent and truncates it, e.g. 0.999 becomes 99.
	 */
	public int getProgress() {
		return (int)(getProgressPercent()*PROGRESS_100_PERCENT);
	}
	
	/**
	 * A finished state reports 1.0 whatever the counts say. Otherwise the result is processed over
	 * total, e.g. 150/600 = 0.25. It is capped at 1.0 because processed can exceed the total set
	 * beforehand.
	 */
	public double getProgressPercent() {
		if(isFinished()) {
			return 1.0d;
		}
		if(!isProgressAvailable()) {
			return 0.0d;
		}
		double pct = ((double)progressTotalPagesProcessed/(double)progressTotalPagesToProcess);
		if(pct > 1.0) {
			return 1.0;
		}
		return pct;
	}
	/**
	 * Negative when more pages were processed than the total to process.
	 */
	public long getProgressPagesRemaining() {
		return progressTotalPagesToProcess - progressTotalPagesProcessed;
	}

	public double getProgressPagesPerSecondDouble() {	
		return getTotalPagesPerSecond();		
	}
	
	public Long getProgressPagesPerSecond() {
		double pps = getProgressPagesPerSecondDouble();
		return (long)pps;
	}
	
	/**
	 * Returns null when there is no total, 0 when finished or at 100 percent, and null when the
	 * average rate is zero. Otherwise it returns remaining pages divided by the average rate, e.g.
	 * 4000 remaining at 200 pages per second gives 20 s. A negative remaining count returns 0.
	 */
	public Long getEstimatedTimeRemainingSeconds() {
		if(isProgressAvailable() == false) {
			return null;
		}
		if(isFinished() || getProgress() == PROGRESS_100_PERCENT) {
			return 0L;
		}
		if(getProgressPagesPerSecondDouble() <= 0) {
			return null;
		}
		double seconds = getProgressPagesRemaining()/getProgressPagesPerSecondDouble();
		if(seconds < 0) {
			return 0L;
		}
		return (long)seconds;			
	}


	public Long getEstimatedTimeRemainingMilis() {
		Long seconds = getEstimatedTimeRemainingSeconds();
		// no estimate while progress or rate is unavailable
		if(seconds == null) {
			return null;
		}
		return seconds*1000L;
	}

	public Date getStartedOnTimestamp() {
		return startedOnTimestamp;
	}
	

	public long getBytesBeforeVacuum() {
		return bytesBeforeVacuum;
	}

	public void setBytesBeforeVacuum(long bytesBeforeVacuum) {
		this.bytesBeforeVacuum = bytesBeforeVacuum;
	}

	public long getBytesAfterVacuum() {
		return bytesAfterVacuum;
	}

	public void setBytesAfterVacuum(long bytesAfterVacuum) {
		this.bytesAfterVacuum = bytesAfterVacuum;
	}



}
