/*
 * Records the progress of deleting a recovery point. Each started call moves state to the next
 * stage and, using one timestamp, closes the previous stage's time span if it was opened and not
 * yet closed, then opens the new one. Counters add up blocks found per stage and blocks and bytes
 * deleted, while the free page counts are set directly. The stage and counter methods are
 * synchronized; the getters and the free page setters are not.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.io.Serializable;
import java.util.Date;

/**
 * Follows the deletion of a recovery point from a block store: the stages
 * with their times, the blocks found to delete, the blocks deleted and the
 * free pages before and after.
 */
public class DeleteProgressListener implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The stage that calculatedBlocks credits; NOT_STARTED until startedMerge.
     */
    protected OperationState state = OperationState.NOT_STARTED;
    protected Date startTime;
    protected Date endTime;
    protected Date unallocatedStartTime;
    protected Date unallocatedEndTime;
    protected Date resizedStartTime;
    protected Date resizedEndTime;
    protected Date overwrittenStartTime;
    protected Date overwrittenEndTime;
    protected Date deleteStartTime;
    protected Date deleteEndTime;

    protected long calculatedUnallocatedBlocks;
    protected long calculatedResizedBlocks;
    protected long calculatedOverwrittenBlocks;
    protected long deletedBlocks;
    protected long deletedBlockBytes;
    protected long freePagesBefore;
    protected long freePagesAfter;

    public synchronized void startedMerge() {
        startTime = new Date();
        state = OperationState.STARTED;
    }

    public synchronized void startedCalculatingUnallocated() {
        unallocatedStartTime = new Date();
        state = OperationState.CALCULATING_UNALLOCATED;
    }

    public synchronized void startedCalculatingResized() {
        Date now = new Date();
        // Ends the unallocated span only if it was started and not yet ended, so a skipped or
        // repeated stage leaves earlier times as they were.
        if (unallocatedStartTime != null && unallocatedEndTime == null) {
            unallocatedEndTime = now;
        }
        resizedStartTime = now;
        state = OperationState.CALCULATING_RESIZED;
    }

    public synchronized void startedCalculatingOverwritten() {
        Date now = new Date();
        if (resizedStartTime != null && resizedEndTime == null) {
            resizedEndTime = now;
        }
        overwrittenStartTime = now;
        state = OperationState.CALCULATING_OVERWRITTEN;
    }

    public synchronized void startedDeleting() {
        Date now = new Date();
        if (overwrittenStartTime != null && overwrittenEndTime == null) {
            overwrittenEndTime = now;
        }
        deleteStartTime = now;
        state = OperationState.DELETING;
    }

    /**
     * Counts blocks found to delete in the current stage.
     */
    public synchronized void calculatedBlocks(long count) {
        // Counts arriving in any other state, such as STARTED or DELETING, are dropped; in
        // CALCULATING_RESIZED, calculatedBlocks(10) adds 10 to the resized total only.
        if (state == OperationState.CALCULATING_UNALLOCATED) {
            calculatedUnallocatedBlocks += count;
        } else if (state == OperationState.CALCULATING_RESIZED) {
            calculatedResizedBlocks += count;
        } else if (state == OperationState.CALCULATING_OVERWRITTEN) {
            calculatedOverwrittenBlocks += count;
        }
    }

    /**
     * Adds to the running totals whatever the current state.
     */
    public synchronized void deletedBlocks(long count, long bytes) {
        deletedBlocks += count;
        deletedBlockBytes += bytes;
    }

    /**
     * Closes the deleting span when it is open and sets the overall end; success false ends in
     * ERROR, so isFinished stays false.
     */
    public synchronized void finishedMerge(boolean success) {
        Date now = new Date();
        if (deleteStartTime != null && deleteEndTime == null) {
            deleteEndTime = now;
        }
        endTime = now;
        state = success ? OperationState.FINISHED : OperationState.ERROR;
    }

    public OperationState getState() {
        return state;
    }

    public boolean isFinished() {
        return state == OperationState.FINISHED;
    }

    /**
     * Sum of the three stage totals, e.g. 100 unallocated, 20 resized and 5 overwritten give 125.
     */
    public long getCalculatedBlocks() {
        return calculatedUnallocatedBlocks + calculatedResizedBlocks + calculatedOverwrittenBlocks;
    }

    public long getCalculatedUnallocatedBlocks() {
        return calculatedUnallocatedBlocks;
    }

    public long getCalculatedResizedBlocks() {
        return calculatedResizedBlocks;
    }

    public long getCalculatedOverwrittenBlocks() {
        return calculatedOverwrittenBlocks;
    }

    public long getDeletedBlocks() {
        return deletedBlocks;
    }

    public long getDeletedBlockBytes() {
        return deletedBlockBytes;
    }

    public long getFreePagesBefore() {
        return freePagesBefore;
    }

    public void setFreePagesBefore(long freePagesBefore) {
        this.freePagesBefore = freePagesBefore;
    }

    public long getFreePagesAfter() {
        return freePagesAfter;
    }

    public void setFreePagesAfter(long freePagesAfter) {
        this.freePagesAfter = freePagesAfter;
    }

    /**
     * Free pages times the 4096-byte page size, e.g. 10 free pages are 40960 bytes.
     */
    public long getFreePageBytesBefore() {
        return freePagesBefore * BlockStoreConfig.PAGE_SIZE;
    }

    public long getFreePageBytesAfter() {
        return freePagesAfter * BlockStoreConfig.PAGE_SIZE;
    }
}
