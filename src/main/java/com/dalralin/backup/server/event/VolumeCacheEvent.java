package com.dalralin.backup.server.event;

import com.dalralin.backup.server.cache.VolumeCacheEntry;

/**
 * Event to represent an action related to a volume cache entry.
 */
public class VolumeCacheEvent extends Event {
    //
    // STATIC FIELDS
    /**
     * Component version identifier
     */
    static final long serialVersionUID = 1L;

    //
    // CONSTRUCTORS
    /**
     * Creates an event for listeners interested in an action related for volume
     * cache entry.
     * 
     * @param eventName Name of the event
     * @param volumeCacheEntry Volume cache entry associated with this event
     */
    public VolumeCacheEvent(String eventName, VolumeCacheEntry volumeCacheEntry) {
        // The entry is stored as the event data and is read back through getVolumeCacheEntry.
        super(eventName, volumeCacheEntry);
    }

    //
    // ACCESSORS/MUTATORS
    /**
     * Returns the volume cache entry associated with this event.
     */
    public VolumeCacheEntry getVolumeCacheEntry() {
        // This cast holds because the constructor only accepts a VolumeCacheEntry as data.
        return (VolumeCacheEntry) super.getData();
    }
}
