package com.dalralin.backup.server.disksafe.blockstore;

/**
 * The stages of deleting a recovery point from a block store.
 */
public enum OperationState {
    NOT_STARTED,
    STARTED,
    CALCULATING_UNALLOCATED,
    CALCULATING_RESIZED,
    CALCULATING_OVERWRITTEN,
    DELETING,
    FINISHED,
    ERROR;

    public static boolean isRunning(OperationState state) {
        return state != null && state != NOT_STARTED && state != FINISHED && state != ERROR;
    }

    /**
     * Progress (blocks deleted of blocks to delete) is known once deleting has started.
     */
    public static boolean isHasProgress(OperationState state) {
        return state == DELETING || state == FINISHED;
    }
}
