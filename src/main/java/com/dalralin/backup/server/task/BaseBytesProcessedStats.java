package com.dalralin.backup.server.task;

import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;

/**
 * Performance statistics entries for tasks that process bytes (file streams, directories,...)
 */
public class BaseBytesProcessedStats implements Serializable
{
	static final long serialVersionUID = 1L;
	
	//The sample period to evaluate bytes written.
	public static final int SAMPLING_PERIOD_MILLIS = 1000;
	
	//The 100 percent mark.
	public static final double PROGRESS_100_PERCENT = 100.0;
	
	protected UUID contextID;
	
	//The total bytes of data that was processed
	protected long totalBytes = 0;
	
	//The total time for the process (in milliseconds)
	protected long totalTimeMilis = 0;
	
	//The maximum amount of bytes per second that was processed
	protected long maxBytesPerSecond = 0;
	
	//The minimum rate of bytes processed.
	protected long minBytesPerSecond = 0;
	
	//Whether performance counting has been completed.
	protected boolean perfCountingComplete = false;
	
	//The length in milis of the last performance counting period (samplings)
	protected transient long lastPeriodLengthMilis = 0;

	//The amount of bytes processed in the last period (samplings)
	protected transient long lastPeriodBytes = 0;

	//The bytes processed so far during the current sampling period
	protected transient long currentBytes = 0;
	
	/**
	 * Transient, so a deserialized instance reports that counting has not started. A later
	 * processedBytes call starts a new sampler.
	 */
	protected transient PerfCounterThread perfCounter = null;
	
	public BaseBytesProcessedStats( UUID tctxID )
	{
		this.contextID = tctxID;
	}
	
	public synchronized void startTiming()
	{
		if( perfCounter == null )
		{
			perfCounter = new PerfCounterThread();
			perfCounter.start();
		}
	}
	
	public void endTiming()
	{
		if( perfCounter == null )
			return;
		
		// The sampler wakes and takes one last sample of the partial period, so those bytes are
		// counted. Bytes processed after that are not counted. Calling this before any timing has
		// started does nothing.
		perfCounter.endPerfCounter();
	}
	
	/**
	 * The first call starts the sampler. Bytes counted here reach totalBytes only at the next
	 * sample, so totals lag by up to one period.
	 */
	public synchronized void processedBytes( long bytesProcessed )
	{
		if( perfCounter == null )
			startTiming();
		
		currentBytes += bytesProcessed;
	}
	
	public synchronized void clearLastPeriod()
	{
		this.lastPeriodBytes = 0;
		this.lastPeriodLengthMilis = 0;
	}
	
	/**
	 * A basic sampler thread.
	 */
	private class PerfCounterThread extends Thread
	{	
		protected transient boolean stopPerfCounter = false;
		protected transient long lastSampleTime = 0;
		
		public PerfCounterThread()
		{
			
		}
		
		/**
		 * Sets the stop flag, which the sampler checks before each wait,
		 * and wakes the sampler if it is waiting.
		 */
		public synchronized void endPerfCounter()
		{
			if( stopPerfCounter )
				return;
			
			stopPerfCounter = true;
			
			notify();
		}
		
		@Override
		public void run()
		{
			lastSampleTime = System.currentTimeMillis();
			
			while( true )
			{
				// While waiting, the sampler holds only its own monitor. sample() and
				// clearLastPeriod() take the stats monitor separately.
				synchronized (this)
				{	
					if( stopPerfCounter )
					{
						// Once counting completes, the last-period values read zero while the
						// totals are kept.
						clearLastPeriod();
						
						perfCountingComplete = true;
						break;
					}
					
					try
					{
						// An interrupt is ignored. It only ends the current period early.
						wait(SAMPLING_PERIOD_MILLIS);
					}
					catch( InterruptedException e )
					{
					}
					
					long endTime = System.currentTimeMillis();
					
					long periodSampleDuration = endTime - lastSampleTime;
					
					lastSampleTime = endTime;
					
					sample(periodSampleDuration);
				}
			}
		}

	}
	
	protected synchronized void sample(long duration)
	{
		lastPeriodBytes = currentBytes;
		lastPeriodLengthMilis = duration;
		totalBytes += lastPeriodBytes;
		totalTimeMilis += lastPeriodLengthMilis;
		
		// Example: 2,500,000 bytes over 1,250 ms gives 2,500,000 / 1.25 = 2,000,000 bytes per
		// second.
		long bytesPerSecond = (long)(lastPeriodBytes / (lastPeriodLengthMilis / 1000.0d) );
		
		// A zero minimum means unset. It takes the first rate, and after that only nonzero rates
		// lower it, so idle periods do not pull it to zero.
		if( minBytesPerSecond == 0 )
		{
			minBytesPerSecond = bytesPerSecond;
		}
		if( bytesPerSecond < minBytesPerSecond && bytesPerSecond > 0 )
		{
			minBytesPerSecond = bytesPerSecond;
		}
		if( bytesPerSecond > maxBytesPerSecond )
		{
			maxBytesPerSecond = bytesPerSecond;
		}
		
		currentBytes = 0;
	}
	
	public long getTotalBytes()
	{
		return totalBytes;
	}
	
	public long getTotalTimeMilis()
	{
		return totalTimeMilis;
	}
	
	public long getTotalTimeSeconds()
	{
		return totalTimeMilis / 1000;
	}
	
	public double getTotalTimeSecondsDecimal()
	{
		return ((double)totalTimeMilis) / 1000.0d;
	}

	public long getMaxBytesPerSecond()
	{
		return maxBytesPerSecond;
	}
	
	public long getMinBytesPerSecond()
	{
		return minBytesPerSecond;
	}
	
	public long getLastPeriodLengthMilis()
	{
		return lastPeriodLengthMilis;
	}
	
	/**
	 * Get the length of the last period in seconds.
	 */
	public double getLastPeriodLengthSeconds()
	{
		return ((double)lastPeriodLengthMilis)/1000.0d;
	}
	
	public long getLastPeriodBytes()
	{
		return lastPeriodBytes;
	}
	
	public long getTotalBytesPerSecond()
	{
		if( getTotalTimeSecondsDecimal() <= 0.0d )
			return 0;
		// Example: 10,000,000 bytes over 4,000 ms gives 2,500,000 bytes per second. No elapsed
		// time gives 0.
		return (long)(totalBytes / (getTotalTimeSecondsDecimal()) );
	}
	
	public long getLastPeriodBytesPerSecond()
	{
		return (long)(lastPeriodBytes / (((double)lastPeriodLengthMilis)/1000.0d));
	}
	
	public boolean isPerfCountingComplete()
	{
		return perfCountingComplete;
	}
	
	/**
	 * Gets whether performance counting 
	 * (the process of sampling performance)
	 * has started. 
	 */
	public boolean isHasPerfCountingStarted()
	{
		if( perfCounter == null )
			return false;
		return true;
	}

	/**
	 * Gets the ID of the task execution context that defined processing these bytes.
	 */
	public UUID getTaskExecutionContextID()
	{
		return contextID;
	}

	/**
	 * Compares only the serialized fields, not the transient period values. contextID must be
	 * non-null.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if( obj == null )
			return false;
		
		if( !(obj instanceof BaseBytesProcessedStats) )
			return false;
		
		BaseBytesProcessedStats cmp = (BaseBytesProcessedStats)obj;
		
		if( !contextID.equals(cmp.contextID) )
			return false;
		
		if( totalBytes != cmp.totalBytes )
			return false;
		
		if( totalTimeMilis != cmp.totalTimeMilis )
			return false;
		
		if( maxBytesPerSecond != cmp.maxBytesPerSecond )
			return false;
		
		if( minBytesPerSecond != cmp.minBytesPerSecond )
			return false;
		
		if( perfCountingComplete != cmp.perfCountingComplete )
			return false;
		
		return true;
	}

}
