package com.dalralin.backup.server.event;

import com.dalralin.backup.server.cache.DiskSafeCacheEntry;

/**
 * Event representing a diskSafeCache entry opening, closure, or update.
 */
public class DiskSafeCacheEvent extends Event {
    //
    // STATIC FIELDS
    /**
     * Version.
     */
    private static final long serialVersionUID = 1L;

    //
    // CONSTRUCTORS
    /**
     * Creates an event to notify subscribers that a diskSafe has been opened,
     * closed, or updated.
     * 
     * @param eventName Event name
     * @param entry DiskSafe cache entry (will be stored as data)
     */
    public DiskSafeCacheEvent(String eventName, DiskSafeCacheEntry entry) {
        // The entry is stored as the event data and is read back through getDiskSafeCacheEntry.
        super(eventName, entry);
    }

    //
    // ACCESSORS/MUTATORS
    /**
     * Returns the diskSafeCache entry associated with this message.
     */
    public DiskSafeCacheEntry getDiskSafeCacheEntry() {
        // This cast holds because the constructor only accepts a DiskSafeCacheEntry as data.
        return (DiskSafeCacheEntry) super.getData();
    }
}
