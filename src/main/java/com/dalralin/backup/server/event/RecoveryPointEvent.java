package com.dalralin.backup.server.event;

import com.dalralin.backup.server.facade.RecoveryPointInfo;

/**
 * Event to represent an action related to a recovery point.
 */
public class RecoveryPointEvent extends Event {
    //
    // STATIC FIELDS
    /**
     * Version.
     */
    static final long serialVersionUID = 1L;

    //
    // CONSTRUCTORS
    /**
     * Creates an event for listeners interested in a recovery point related
     * event.
     * 
     * @param eventName Event name
     * @param recoveryPointInfo Info of the recovery point
     */
    public RecoveryPointEvent(String eventName, RecoveryPointInfo recoveryPointInfo) {
        // The info is stored as the event data and is read back through getRecoveryPointInfo.
        super(eventName, recoveryPointInfo);
    }

    //
    // ACCESSORS/MUTATORS
    /**
     * Returns the info of the recovery point associated with this message.
     */
    public RecoveryPointInfo getRecoveryPointInfo() {
        // This cast holds because the constructor only accepts a RecoveryPointInfo as data.
        return (RecoveryPointInfo) super.getData();
    }
}
