package com.dalralin.backup.server.event;

import java.io.Serializable;

/**
 * An event sent through an EventQueue (a JMS topic of the embedded ActiveMQ broker): a name
 * and the data it is about. The data must be Serializable, since the event travels as a JMS
 * ObjectMessage.
 */
public class Event implements Serializable {
    //
    // STATIC FIELDS
    /**
     * Component version identifier.
     */
    private static final long serialVersionUID = 1L;

    //
    // FIELDS
    /**
     * Name of the event (see EventConstants).
     */
    protected String name;
    /**
     * Data associated with the event.
     */
    protected Serializable data;

    //
    // CONSTRUCTORS
    public Event(String name, Serializable data) {
        this.name = name;
        this.data = data;
    }

    //
    // ACCESSORS/MUTATORS
    public String getName() {
        return name;
    }

    public Serializable getData() {
        return data;
    }
}
