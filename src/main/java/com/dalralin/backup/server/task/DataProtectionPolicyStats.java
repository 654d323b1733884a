/*
 * Collects per-device protection statistics for one task execution, keyed by each device's unique
 * ID in insertion order. addDevice fills the map, and the map values are the live per-device
 * objects whose later updates show up here. Every filter, count and aggregate rescans the map on
 * each call; nothing is cached between calls. The state filters, progress and backup-type counts
 * work on a snapshot list, while the byte, block, throughput and time aggregates read the map
 * values directly. Progress compares finished or failed devices against scheduled ones and rounds
 * the result for display.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Container of device data protection statistics for a data protection task's execution
 */
public class DataProtectionPolicyStats implements Serializable {
	/**
	 * Fixed serial version so instances serialized with the same field layout can be read back.
	 */
	static final long serialVersionUID = 1L;
	
	/**
	 * Copied from the context at construction, passed into every per-device stats object that
	 * addDevice creates, and the only value equals compares.
	 */
	protected UUID taskCTXId = null;
	/**
	 * Stays null unless the three-argument constructor or a setter supplies a value; the same
	 * holds for createdOnTimestamp.
	 */
	protected Long recoveryPointID = null;
	protected Date createdOnTimestamp = null;
	
	/**
	 * Keyed by device unique ID. The LinkedHashMap keeps insertion order, so every collection and
	 * aggregate visits devices in the order they were added.
	 */
	protected Map<String, DataProtectionPolicyDeviceStats> deviceStats = null;
	
	/**
	 * Starts as an empty list, but the setter replaces the reference, so passing null makes the
	 * getter return null.
	 */
	protected List<String> defaultPathsExcluded;
	
	/**
	 * ctx must be non-null because its ID is read at once; the map and list are created here so
	 * later calls find them ready.
	 */
	public DataProtectionPolicyStats(TaskExecutionContext ctx) {
		this.taskCTXId = ctx.getId();
		this.deviceStats = new LinkedHashMap<String, DataProtectionPolicyDeviceStats>();
		this.defaultPathsExcluded = new ArrayList<String>();
	}
	
	public DataProtectionPolicyStats(TaskExecutionContext ctx, Long recoveryPointID, Date createdOnTimestamp) {
		// Delegating first makes sure the map and exclusion list exist before the recovery point
		// fields are assigned.
		this(ctx); 
		this.recoveryPointID = recoveryPointID;
		this.createdOnTimestamp = createdOnTimestamp;
	}
	
	public Map<String, DataProtectionPolicyDeviceStats> getDeviceStats() {
		return this.deviceStats;
	}
	
	/**
	 * Copies the values into a new list, so the filters below iterate a snapshot and callers can
	 * change the result without touching the map.
	 */
	public Collection<DataProtectionPolicyDeviceStats> getDeviceStatsCollection() {
		return new ArrayList<DataProtectionPolicyDeviceStats>(deviceStats.values());
	}

    /**
     * Matches FINISHED by identity on the state, while the other filters use the static predicates
     * on DataProtectionPolicyDeviceState.
     */
    public Collection<DataProtectionPolicyDeviceStats> getFinishedDeviceStatsCollection() {
        Collection<DataProtectionPolicyDeviceStats> retVal = new ArrayList<DataProtectionPolicyDeviceStats>();
        for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
            if ( stats.getState() == DataProtectionPolicyDeviceState.FINISHED ) {
                retVal.add(stats);
            }
        }
        return retVal;
    }

    /**
     * Applies the same test as getFinishedDeviceStatsCollection but only counts, rescanning every
     * device on each call.
     */
    public Integer getFinishedDeviceCount() {
        Integer count = 0;
        for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
            if ( stats.getState() == DataProtectionPolicyDeviceState.FINISHED ) {
                count++;
            }
        }
        return count;
    }

    public Collection<DataProtectionPolicyDeviceStats> getUnfinishedDeviceStatsCollection() {
        Collection<DataProtectionPolicyDeviceStats> retVal = new ArrayList<DataProtectionPolicyDeviceStats>();
        for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
            if ( DataProtectionPolicyDeviceState.isUnfinished(stats.getState()) ) {
                retVal.add(stats);
            }
        }
        return retVal;
    }

    public Integer getUnfinishedDeviceCount() {
        Integer count = 0;
        for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
            if ( DataProtectionPolicyDeviceState.isUnfinished(stats.getState()) ) {
                count++;
            }
        }
        return count;
    }
    
    public Collection<DataProtectionPolicyDeviceStats> getScheduledDeviceStatsCollection() {
        Collection<DataProtectionPolicyDeviceStats> retVal = new ArrayList<DataProtectionPolicyDeviceStats>();
        for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
            if ( DataProtectionPolicyDeviceState.isScheduled(stats.getState()) ) {
                retVal.add(stats);
            }
        }
        return retVal;
    }

    /**
     * Serves as the denominator of both progress ratios, so each progress call triggers a full
     * rescan here.
     */
    public Integer getScheduledDeviceCount() {
        Integer count = 0;
        for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
            if ( DataProtectionPolicyDeviceState.isScheduled(stats.getState()) ) {
                count++;
            }
        }
        return count;
    }
    
    public Collection<DataProtectionPolicyDeviceStats> getFailedDeviceStatsCollection() {
        Collection<DataProtectionPolicyDeviceStats> retVal = new ArrayList<DataProtectionPolicyDeviceStats>();
        for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
            if ( DataProtectionPolicyDeviceState.isFailed(stats.getState()) ) {
                retVal.add(stats);
            }
        }
        return retVal;
    }

    public Integer getFailedDeviceCount() {
        Integer count = 0;
        for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
            if ( DataProtectionPolicyDeviceState.isFailed(stats.getState()) ) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Rounds for display. A percentage strictly between 0 and 1 returns 1, so a run that has begun
     * never shows 0; anything else is truncated. For example, 1 of 200 scheduled is 0.5% and gives
     * 1, while 199 of 200 is 99.5% and gives 99.
     */
    public Integer getFinishedProgress() {
        if ( getFinishedProgressPercent() < 1 && getFinishedProgressPercent() > 0 ) {
            return 1;    
        }
        return new Integer(getFinishedProgressPercent().intValue());
    }

    public Double getFinishedProgressPercent() {
        return 100.0*getFinishedProgressPercentValue();
    }
    
    /**
     * Finished over scheduled, capped at 1.0 so the percentage never goes past 100: 3 of 4 gives
     * 0.75. With no scheduled devices, double division gives infinity when some have finished,
     * which is capped to 1.0, or NaN when none have, which passes through unchanged.
     */
    public Double getFinishedProgressPercentValue() {
        double val = getFinishedDeviceCount().doubleValue() / getScheduledDeviceCount().doubleValue();
        if ( val > 1) {
            return 1.0;    
        }
        return val;
    }
    
    /**
     * Uses the same rounding as getFinishedProgress on the failed share. A NaN percentage fails
     * both comparisons and intValue turns it into 0.
     */
    public Integer getFailedProgress() {
        if ( getFailedProgressPercent() < 1 && getFailedProgressPercent() > 0 ) {
            return 1;    
        }
        return new Integer(getFailedProgressPercent().intValue());
    }

    public Double getFailedProgressPercent() {
        return 100.0*getFailedProgressPercentValue();
    }
    
    public Double getFailedProgressPercentValue() {
        double val = getFailedDeviceCount().doubleValue() / getScheduledDeviceCount().doubleValue();
        if ( val > 1) {
            return 1.0;    
        }
        return val;
    }

    /**
     * Counts only devices that have details but no backup type. A device without details is left
     * out even when its type is null.
     */
    public Integer getBackupTypeUnknown() {
        Integer count = 0;
        for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
            if ( stats.getBackupType() == null && stats.isHasDetails() ) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Compares enum constants by identity. A device with a null type is counted by none of the
     * three per-type methods.
     */
    public Integer getBackupTypeSeedCount() {
        Integer count = 0;
        for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
            if ( stats.getBackupType() == RecoveryPointMembership.BackupType.SEED ) {
                count++;
            }
        }
        return count;
    }
    
    public Integer getBackupTypeChangeTrackingCount() {
        Integer count = 0;
        for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
            if ( stats.getBackupType() == RecoveryPointMembership.BackupType.CHANGE_TRACKING ) {
                count++;
            }
        }
        return count;
    }   
    
    public Integer getBackupTypeChecksumCount() {
        Integer count = 0;
        for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
            if ( stats.getBackupType() == RecoveryPointMembership.BackupType.CHECKSUM ) {
                count++;
            }
        }
        return count;
    }	
   
    /**
     * Returns null both when the map is missing and when no device was added under this ID.
     */
    public DataProtectionPolicyDeviceStats getStatsForDevice(String deviceUUID) {
        if ( this.deviceStats == null ) {
            return null;
        }
        return this.deviceStats.get(deviceUUID);
    }
    
    /**
     * Adding a device whose unique ID is already present replaces and discards the earlier stats.
     * The returned object is the one held in the map, so updates made through it reach every
     * aggregate.
     */
    public DataProtectionPolicyDeviceStats addDevice(Device device) {
        DataProtectionPolicyDeviceStats stats = new DataProtectionPolicyDeviceStats(this.taskCTXId, device);
        this.deviceStats.put(device.getUniqueID(), stats);
        return stats;
    }
    
    /**
     * Built from the snapshot copy, so it reflects running state only at the moment of the call.
     */
    public Collection<DataProtectionPolicyDeviceStats> getRunningDevices() {
        Collection<DataProtectionPolicyDeviceStats> runningDevices =  new ArrayList<DataProtectionPolicyDeviceStats>();
        for (DataProtectionPolicyDeviceStats stats : getDeviceStatsCollection()) {
            if ( stats.isRunning() ) {
                runningDevices.add(stats);
            }
        }
        return runningDevices;
    }
    
    /**
     * True when at least one device reports running.
     */
    public boolean hasRunningDevice() {
        if ( ! getRunningDevices().isEmpty() ) {
            return true;
        }
        return false;
    }
    
	public UUID getTaskExecutionContextID() {
		return this.taskCTXId;
	}
	
	public Long getRecoveryPointID() {
        return this.recoveryPointID;
    }

    public void setRecoveryPointID(Long recoveryPointID) {
        this.recoveryPointID = recoveryPointID;
    }

    public Date getCreatedOnTimestamp() {
        return this.createdOnTimestamp;
    }

    public void setCreatedOnTimestamp(Date createdOnTimestamp) {
        this.createdOnTimestamp = createdOnTimestamp;
    }

    /**
     * Iterates the live map values rather than the snapshot copy; an empty map sums to 0.
     */
    public long getCurrentTotalUnCompressedBytes() {
		long r = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			r+= stats.getTotalUnCompressedBytes();
		}
		return r;
	}
	
	public long getCurrentTotalCompressedBytes() {
		long r = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			r+= stats.getTotalCompressedBlockBytes();
		}
		return r;
	}
	
	/**
	 * Returns the mean per device, not a sum, using integer division: 100, 50 and 25 give 175 / 3
	 * = 58. An empty map returns 0 instead of dividing by zero.
	 */
	public long getCurrentTotalBlocksPerSecond() {
		long r = 0;
		int nodeCount = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			r+= stats.getTotalBlocksPerSecond();
			nodeCount++;
		}
		if ( nodeCount == 0 ) {
			return 0;
		}
		return r/nodeCount;
	}
	
	public long getCurrentTotalBlocks() {
		long r = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			r+= stats.getTotalBlocks();
		}
		return r;
	}

	/**
	 * Starts from 0, so the result is 0 when the map is empty or when every device reports 0 or
	 * less.
	 */
	public long getCurrentMaxBlocksPerSecond() {
		long max = 0;
		int nodeCount = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			if ( stats.getMaxBlocksPerSecond() > max ) {
				max = stats.getMaxBlocksPerSecond();
			}
			nodeCount++;
		}
		if ( nodeCount == 0 ) {
			return 0;
		}
		return max;
	}

	/**
	 * Treats 0 as unset: while min is 0 the current device's value is taken before comparing.
	 * Values 0, 5, 3 give 3, but 5, 0 give 0, because the later zero is smaller than 5.
	 */
	public long getCurrentMinBlocksPerSecond() {
		long min = 0;
		int nodeCount = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			if ( min == 0 ) {
				min = stats.getMinBlocksPerSecond();
			}
			if ( stats.getMinBlocksPerSecond() < min ) {
				min = stats.getMinBlocksPerSecond();
			}
			nodeCount++;
		}
		if ( nodeCount == 0 ) {
			return 0;
		}
		return min;
	}
	
	/**
	 * Averages only devices with positive throughput, so idle devices do not pull the mean down:
	 * 0, 200 and 100 give 300 / 2 = 150.
	 */
	public long getCurrentAverageThroughput() {
		long r = 0;
		int nodeCount = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			if ( stats.getTotalThroughput() > 0 ) {
				r+= stats.getTotalThroughput();
				nodeCount++;
			}
		}
		if ( nodeCount == 0 ) {
			return 0;
		}
		return r/nodeCount;
	}
	
	/**
	 * Total uncompressed bytes over total compressed bytes across all devices, for example 300 and
	 * 100 give 3.0. Returns 0 when either sum is 0.
	 */
	public double getCurrentCompressionRatio() {
		long compressedBytes = 0;
		long unCompressedBytes = 0;
		
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			unCompressedBytes += stats.getTotalUnCompressedBytes();
			compressedBytes += stats.getTotalCompressedBlockBytes();	
		}


		if (  compressedBytes == 0 || unCompressedBytes == 0 ) {
			return 0;
		}
		return ((double)unCompressedBytes)/((double)compressedBytes);
	}
	
	/**
	 * Uses the same per-device integer mean as getCurrentTotalBlocksPerSecond, applied to bytes.
	 */
	public long getCurrentTotalBytesPerSecond() {
		long r = 0;
		int nodeCount = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			r+= stats.getTotalBytesPerSecond();
			nodeCount++;
		}
		if ( nodeCount == 0 ) {
			return 0;
		}
		return r/nodeCount;
	}
	
	public long getCurrentMaxBytesPerSecond() {
		long max = 0;
		int nodeCount = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			if ( stats.getMaxBytesPerSecond() > max ) {
				max = stats.getMaxBytesPerSecond();
			}
			nodeCount++;
		}
		if ( nodeCount == 0 ) {
			return 0;
		}
		return max;
	}

	/**
	 * Uses the same zero-as-unset rule as getCurrentMinBlocksPerSecond.
	 */
	public long getCurrentMinBytesPerSecond() {
		long min = 0;
		int nodeCount = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			if ( min == 0 ) {
				min = stats.getMinBytesPerSecond();
			}
			if ( stats.getMinBytesPerSecond() < min ) {
				min = stats.getMinBytesPerSecond();
			}
			nodeCount++;
		}
		if ( nodeCount == 0 ) {
			return 0;
		}
		return min;
	}
	
	public long getCurrentTotalBytes() {
		long r = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			r+= stats.getTotalBytes();
		}
		return r;
	}
	
	/**
	 * Adds each device's own elapsed time, so devices that ran at the same time each contribute
	 * their full duration.
	 */
	public long getCurrentTotalTimeMilis() {
		long r = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			r+= stats.getTimeElapsedForDeviceMilis();
		}
		return r;
	}
	
	public long getCurrentTotalExcludesTimeMilis() {
		long r = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			r+= stats.getTimeElapsedForExcludesMilis();
		}
		return r;
	}
	
	/**
	 * Integer division truncates, so a 2500 ms sum gives 2 here while
	 * getCurrentTotalTimeSecondsDecimal gives 2.5.
	 */
	public long getCurrentTotalTimeSeconds() {
		long r = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			r+= stats.getTimeElapsedForDeviceMilis();
		}
		return r/1000;
	}
	
	public double getCurrentTotalTimeSecondsDecimal() {
		long r = 0;
		for ( DataProtectionPolicyDeviceStats stats : deviceStats.values() ) {
			r+= stats.getTimeElapsedForDeviceMilis();
		}
		return ((double)r)/(double)1000;
	}

    public List<String> getDefaultPathsExcluded() {
        return defaultPathsExcluded;
    }

    public void setDefaultPathsExcluded(List<String> defaultPathsExcluded) {
        this.defaultPathsExcluded = defaultPathsExcluded;
    }

    /**
     * Compares the context IDs with ==, so two instances are equal only when they hold the same
     * UUID object. A null argument fails instanceof and yields false.
     */
    @Override
    public boolean equals(Object obj) {
        
        if ( ! (obj instanceof DataProtectionPolicyStats) ) {
            return false;
        }
        if ( ((DataProtectionPolicyStats)obj).getTaskExecutionContextID() == this.getTaskExecutionContextID() ) {
            return true;
        }
        return false;
    }

}
