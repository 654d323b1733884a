package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.blockstore.DeleteProgressListener;
import com.dalralin.backup.server.disksafe.blockstore.OperationState;
import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.Date;

public class MergeRecoveryPointDeviceStats extends DeleteProgressListener {
    public static final double PROGRESS_100_PERCENT = 100.0;
    static final long serialVersionUID = 1L;
    protected UUID contextID;
    protected Device device = null;

    public MergeRecoveryPointDeviceStats(UUID taskExecutionContextID, Device device) {
        this.contextID = taskExecutionContextID;
        this.device = device;
    }

    public UUID getTaskExecutionContextID() {
        return contextID;
    }

    public Device getDevice() {
        return device;
    }

    // Time elapsed for the whole operation, in milliseconds.
    public long getTimeElapsedMilis() {
        // Each call loads the task context again. Loops over many devices should fetch it once and
        // pass it to the overload below.
        TaskExecutionContext ctx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, getTaskExecutionContextID());
        return getTimeElapsedMilis(ctx);
    }

    // Time elapsed for the whole operation, in milliseconds.
    public long getTimeElapsedMilis(TaskExecutionContext ctx) {
        // Not started yet
        if (startTime == null) {
            return 0;
        }
        // Still running: measure up to now
        if (ctx.isRunning() && endTime == null) {
            return (new Date().getTime()) - startTime.getTime();
        }
        // Task ended without an end time: measure up to the task's completion time
        if (!ctx.isRunning() && endTime == null) {
            return ctx.getCompletionTime().getTime() - startTime.getTime();
        }
        // Finished: full duration
        return endTime.getTime() - startTime.getTime();
    }

    // Time elapsed calculating unallocated blocks, in milliseconds.
    public long getTimeElapsedCalculateUnallocatedMilis() {
        TaskExecutionContext ctx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, getTaskExecutionContextID());
        return getTimeElapsedCalculateUnallocatedMilis(ctx);
    }

    // Time elapsed calculating unallocated blocks, in milliseconds.
    public long getTimeElapsedCalculateUnallocatedMilis(TaskExecutionContext ctx) {
        // Not started yet
        if (unallocatedStartTime == null) {
            return 0;
        }
        // Still running: measure up to now
        if (ctx.isRunning() && unallocatedEndTime == null) {
            return (new Date().getTime()) - unallocatedStartTime.getTime();
        }
        // Task ended without an end time: measure up to the task's completion time
        if (!ctx.isRunning() && unallocatedEndTime == null) {
            return ctx.getCompletionTime().getTime() - unallocatedStartTime.getTime();
        }
        // Finished: full duration
        return unallocatedEndTime.getTime() - unallocatedStartTime.getTime();
    }

    // Time elapsed calculating resized blocks, in milliseconds.
    public long getTimeElapsedCalculateResizedMilis() {
        TaskExecutionContext ctx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, getTaskExecutionContextID());
        return getTimeElapsedCalculateResizedMilis(ctx);
    }

    // Time elapsed calculating resized blocks, in milliseconds.
    public long getTimeElapsedCalculateResizedMilis(TaskExecutionContext ctx) {
        // Not started yet
        if (resizedStartTime == null) {
            return 0;
        }
        // Still running: measure up to now
        if (ctx.isRunning() && resizedEndTime == null) {
            return (new Date().getTime()) - resizedStartTime.getTime();
        }
        // Task ended without an end time: measure up to the task's completion time
        if (!ctx.isRunning() && resizedEndTime == null) {
            return ctx.getCompletionTime().getTime() - resizedStartTime.getTime();
        }
        // Finished: full duration
        return resizedEndTime.getTime() - resizedStartTime.getTime();
    }

    // Time elapsed calculating overwritten blocks, in milliseconds.
    public long getTimeElapsedCalculateOverwrittenMilis() {
        TaskExecutionContext ctx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, getTaskExecutionContextID());
        return getTimeElapsedCalculateOverwrittenMilis(ctx);
    }

    // Time elapsed calculating overwritten blocks, in milliseconds.
    public long getTimeElapsedCalculateOverwrittenMilis(TaskExecutionContext ctx) {
        // Not started yet
        if (overwrittenStartTime == null) {
            return 0;
        }
        // Still running: measure up to now
        if (ctx.isRunning() && overwrittenEndTime == null) {
            return (new Date().getTime()) - overwrittenStartTime.getTime();
        }
        // Task ended without an end time: measure up to the task's completion time
        if (!ctx.isRunning() && overwrittenEndTime == null) {
            return ctx.getCompletionTime().getTime() - overwrittenStartTime.getTime();
        }
        // Finished: full duration
        return overwrittenEndTime.getTime() - overwrittenStartTime.getTime();
    }

    // Total time elapsed in all calculation phases, in milliseconds.
    public long getTimeElapsedCalculateMilis() {
        TaskExecutionContext ctx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, getTaskExecutionContextID());
        return getTimeElapsedCalculateMilis(ctx);
    }

    // Total time elapsed in all calculation phases, in milliseconds.
    public long getTimeElapsedCalculateMilis(TaskExecutionContext ctx) {
        return getTimeElapsedCalculateUnallocatedMilis(ctx) + getTimeElapsedCalculateResizedMilis(ctx) + getTimeElapsedCalculateOverwrittenMilis(ctx);
    }

    // Time elapsed deleting blocks, in milliseconds.
    public long getTimeElapsedDeleteMilis(TaskExecutionContext ctx) {
        // Not started yet
        if (deleteStartTime == null) {
            return 0;
        }
        // Still running: measure up to now
        if (ctx.isRunning() && deleteEndTime == null) {
            return (new Date().getTime()) - deleteStartTime.getTime();
        }
        // Task ended without an end time: measure up to the task's completion time
        if (!ctx.isRunning() && deleteEndTime == null) {
            return ctx.getCompletionTime().getTime() - deleteStartTime.getTime();
        }
        // Finished: full duration
        return deleteEndTime.getTime() - deleteStartTime.getTime();
    }

    // Time elapsed deleting blocks, in seconds.
    public long getTimeElapsedDeleteSeconds(TaskExecutionContext ctx) {
        // Integer division truncates, so 2999 ms gives 2 s.
        return getTimeElapsedDeleteMilis(ctx) / 1000;
    }

    /**
     * Bytes use the block size from the device's last file system properties. The result is 0 when
     * the device or those properties are missing, for example 4096-byte blocks * 1000 blocks =
     * 4,096,000.
     */
    public long getUncompressedCalculatedBytes() {
        if (getDevice() == null) {
            return 0;
        }
        if (getDevice().getLastFileSystemProperties() == null) {
            return 0;
        }
        return getDevice().getLastFileSystemProperties().getBlockSize().intValue() * getCalculatedBlocks();
    }

    public long getUncompressedCalculatedUnallocatedBytes() {
        if (getDevice() == null) {
            return 0;
        }
        if (getDevice().getLastFileSystemProperties() == null) {
            return 0;
        }
        return getDevice().getLastFileSystemProperties().getBlockSize().intValue() * getCalculatedUnallocatedBlocks();
    }

    public long getUncompressedCalculatedResizedBytes() {
        if (getDevice() == null) {
            return 0;
        }
        if (getDevice().getLastFileSystemProperties() == null) {
            return 0;
        }
        return getDevice().getLastFileSystemProperties().getBlockSize().intValue() * getCalculatedResizedBlocks();
    }

    public long getUncompressedCalculatedOverwrittenBytes() {
        if (getDevice() == null) {
            return 0;
        }
        if (getDevice().getLastFileSystemProperties() == null) {
            return 0;
        }
        return getDevice().getLastFileSystemProperties().getBlockSize().intValue() * getCalculatedOverwrittenBlocks();
    }

    public long getUncompressedBytesDeleted() {
        if (getDevice() == null) {
            return 0;
        }
        if (getDevice().getLastFileSystemProperties() == null) {
            return 0;
        }
        return getDevice().getLastFileSystemProperties().getBlockSize().intValue() * getDeletedBlocks();
    }

    /**
     * The state field is inherited. Whether it carries progress is decided by OperationState.
     */
    public boolean isProgressAvailable() {
        return OperationState.isHasProgress(state);
    }

    /**
     * Any value strictly between 0 and 1 reports 1, so a started operation never shows 0%. Higher
     * values truncate, so 57.9 becomes 57.
     */
    public int getProgress() {
        if (getProgressPercent() < 1 && getProgressPercent() > 0) {
            return 1;
        }
        return (int) getProgressPercent();
    }

    public double getProgressPercent() {
        return PROGRESS_100_PERCENT * getProgressPercentValue();
    }

    public long getDeletedBlocksPerSecond() {
        TaskExecutionContext ctx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, getTaskExecutionContextID());
        return getDeletedBlocksPerSecond(ctx);
    }

    /**
     * The elapsed time is whole seconds, so the rate stays 0 during the first second. This also
     * keeps the division below from dividing by zero. For example, 5000 blocks in 2.9 s counts as
     * 2 s and gives 2500 blocks per second.
     */
    public long getDeletedBlocksPerSecond(TaskExecutionContext ctx) {
        if (getTimeElapsedDeleteSeconds(ctx) == 0) {
            return 0;
        }
        return getDeletedBlocks() / getTimeElapsedDeleteSeconds(ctx);
    }

    /**
     * This is clamped at 0 when more blocks were deleted than were calculated.
     */
    public long getBlocksToDeleteRemaining() {
        long blocksRemaining = getCalculatedBlocks() - getDeletedBlocks();
        if (blocksRemaining < 0) {
            return 0;
        }
        return blocksRemaining;
    }

    /**
     * The result is null when no progress is available, meaning the remaining time is unknown. It
     * is 0 when the rate is zero or nothing remains.
     */
    public Long getEstimatedDeleteTimeRemainingSeconds(TaskExecutionContext ctx) {
        if (!isProgressAvailable()) {
            return null;
        }
        if (getDeletedBlocksPerSecond(ctx) == 0) {
            return 0l;
        }
        if (getBlocksToDeleteRemaining() == 0) {
            return 0l;
        }
        if (isFinished() || getProgress() == PROGRESS_100_PERCENT) {
            return 0l;
        }
        // Both operands are long, so the division truncates before the value becomes a double. For
        // example, 10000 blocks at 3000 per second gives 3.
        double v = getBlocksToDeleteRemaining() / getDeletedBlocksPerSecond(ctx);
        if (v < 0) {
            return 0l;
        }
        return Double.valueOf(v).longValue();

    }

    public Long getEstimatedDeleteTimeRemainingMilis() {

        TaskExecutionContext ctx = EntityManagerFacade.findPOJO(TaskExecutionContext.class, getTaskExecutionContextID());
        // Without this check, the null from the seconds variant would be unboxed and throw a
        // NullPointerException.
        if (!isProgressAvailable()) {
            return 0l;
        }

        return getEstimatedDeleteTimeRemainingSeconds(ctx) * 1000;

    }

    /**
     * The value ranges from 0.0 to 1.0, and a finished operation always reports 1.0. When zero
     * blocks are calculated but some were deleted, the double division gives Infinity, which the
     * clamp turns into 1.
     */
    public double getProgressPercentValue() {
        if (isFinished()) {
            return 1.0;
        }
        if (!isProgressAvailable()) {
            return 0.0;
        }
        double residue = Double.valueOf((double) getDeletedBlocks()) / (getCalculatedBlocks());
        if (residue > 1) {
            return 1D;
        }
        return residue;
    }

    /**
     * The result is 0 when the free page count dropped during the operation, so it never goes
     * negative.
     */
    public long getPagesFreed() {
        if (getFreePagesAfter() < getFreePagesBefore()) {
            return 0;
        }
        return getFreePagesAfter() - getFreePagesBefore();
    }

    public long getPageBytesFreed() {
        if (getFreePageBytesAfter() < getFreePageBytesBefore()) {
            return 0;
        }
        return getFreePageBytesAfter() - getFreePageBytesBefore();
    }

    /**
     * Two stats are equal when they share the task context ID and the device. Both IDs and this
     * device must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MergeRecoveryPointDeviceStats == false) {
            return false;
        }

        MergeRecoveryPointDeviceStats rp = (MergeRecoveryPointDeviceStats) o;
        if (rp.getTaskExecutionContextID().equals(this.getTaskExecutionContextID())) {
            if (this.device.equals(rp.getDevice())) {
                return true;
            }
        }
        return false;
    }

}
