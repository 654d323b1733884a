package com.dalralin.backup.server.event;

import com.dalralin.backup.server.om.pojo.Volume;

/**
 * Event to represent an action related to a volume.
 */
public class VolumeEvent extends Event {
    //
    // STATIC FIELDS
    /**
     * Component version identifier.
     */
    static final long serialVersionUID = 1L;

    //
    // CONSTRUCTORS
    /**
     * Creates an event for listeners interested in a volume related
     * event.
     * 
     * @param eventName Name of the event
     * @param volume Volume associated with this event
     */
    public VolumeEvent(String eventName, Volume volume) {
        // The volume is stored as the event data and is read back through getVolume.
        super(eventName, volume);
    }

    //
    // ACCESSORS/MUTATORS
    /**
     * Returns the volume associated with this event.
     */
    public Volume getVolume() {
        // This cast holds because the constructor only accepts a Volume as data.
        return (Volume) super.getData();
    }
}
