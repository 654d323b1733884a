package com.dalralin.backup.server.event;

/**
 * Constants pertaining to events queues and names of events.
 */
public interface EventConstants {
    //
    // STATIC FIELDS
    /**
     * Name of the message queue for DiskSafe events.
     */
    String DISK_SAFE_EVENT_QUEUE = "diskSafeEventQueue";
    /**
     * Name of event to notify subscribers of diskSafes that it has been
     * changed, either through recovery point metadata being added or through
     * drive letter increment/removal.
     */
    String DISK_SAFE_UPDATE_EVENT = "diskSafeUpdated";
    /**
     * Name of event to notify subscribers that a diskSafe cache entry has been
     * updated.
     */
    String DISK_SAFE_CACHE_ENTRY_UPDATE_EVENT = "diskSafeCacheEntryUpdated";
    /**
     * Name of event to notify subscribers that a diskSafe has been deleted (not
     * closed - deleted).
     */
    String DISK_SAFE_DELETE_EVENT = "diskSafeDeleted";
    /**
     * Name of event to notify subscribers that a diskSafe has been removed.
     */
    String DISK_SAFE_REMOVE_EVENT = "diskSafeRemoved";
    /**
     * Name of event to notify subscribers that a diskSafe cache entry has been
     * removed.
     */
    String DISK_SAFE_CACHE_ENTRY_REMOVE_EVENT = "diskSafeCacheEntryRemoved";
    /**
     * Name of event to notify subscribers that a diskSafe has been created.
     */
    String DISK_SAFE_CREATE_EVENT = "diskSafeCreated";
    /**
     * Name of event to notify subscribers that a diskSafe has been opened.
     */
    String DISK_SAFE_OPEN_EVENT = "diskSafeOpened";
    /**
     * Name of event to notify subscribers that a diskSafe has been closed (not
     * deleted).
     */
    String DISK_SAFE_CLOSE_EVENT = "diskSafeClosed";
    /**
     * Message queue to receive <em>RecoveryPointEvent</em>s through.
     */
    String RECOVERY_POINT_EVENT_QUEUE = "recoveryPointEventQueue";
    /**
     * Name of event to send when a recovery point is created.
     */
    String RECOVERY_POINT_CREATE_EVENT = "recoveryPointCreated";
    /**
     * Name of event to send when a <em>RecoveryPointInfo</em> has finished an
     * update operation.
     */
    String RECOVERY_POINT_UPDATE_EVENT = "recoveryPointUpdated";
    /**
     * Name of the message queue for Volume messages.
     */
    String VOLUME_EVENT_QUEUE = "volumeEventQueue";
    /**
     * Name of the event message for Volume creations.
     */
    String VOLUME_CREATE_EVENT = "volumeCreated";
    /**
     * Name of the event message for Volume updates.
     */
    String VOLUME_UPDATE_EVENT = "volumeUpdated";
    /**
     * Name of an event to be sent through when a Volume is deleted.
     */
    String VOLUME_DELETE_EVENT = "volumeDeleted";
    /**
     * Name of an event to be sent through when a Volume is removed.
     */
    String VOLUME_REMOVE_EVENT = "volumeRemoved";
    /**
     * Name of an event to be sent through when the state of a VolumeCacheEntry
     * has been updated.
     */
    String VOLUME_CACHE_ENTRY_UPDATE_EVENT = "volumeCacheEntryUpdated";
    /**
     * Name of an event to be sent through when a VolumeCacheEntry has been
     * removed.
     */
    String VOLUME_CACHE_ENTRY_REMOVE_EVENT = "volumeCacheEntryRemoved";

}
