package com.dalralin.backup.server.event;

import com.dalralin.backup.server.om.pojo.DiskSafePointer;

/**
 * Event to represent an action related to a diskSafe.
 */
public class DiskSafeEvent extends Event {
    //
    // STATIC FIELDS
    /**
     * Version.
     */
    static final long serialVersionUID = 1L;

    //
    // CONSTRUCTORS
    /**
     * Creates an event for listeners interested in a diskSafe related event.
     * 
     * @param eventName Event name
     * @param diskSafePointer Pointer to the diskSafe
     */
    public DiskSafeEvent(String eventName, DiskSafePointer diskSafePointer) {
        // The pointer is stored as the event data and is read back through getDiskSafePointer.
        super(eventName, diskSafePointer);
    }

    //
    // ACCESSORS/MUTATORS
    /**
     * Returns the diskSafePointer associated with this event.
     */
    public DiskSafePointer getDiskSafePointer() {
        // This cast holds because the constructor only accepts a DiskSafePointer as data.
        return (DiskSafePointer) super.getData();
    }
}
