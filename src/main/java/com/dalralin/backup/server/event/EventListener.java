/*
 * Adapts JMS message delivery to typed events. Each incoming message is checked to be an
 * ObjectMessage, its payload is unwrapped as an Event, and the result is passed to the subclass's
 * onEvent.
 */
package com.dalralin.backup.server.event;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * Convenience class to listen for and deconstruct object messages.
 */
public abstract class EventListener implements MessageListener {
    //
    // PUBLIC METHODS
    /**
     * Event triggered.
     * 
     * @param event
     */
    public abstract void onEvent(Event event);

    /**
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    @Override
    public void onMessage(Message message) {
        // A null message also fails this check, so it is rejected with IllegalArgumentException.
        if (!(message instanceof ObjectMessage)) {
            throw new IllegalArgumentException("Got: " + ((message != null) ? message.getClass() : null) + ", expected: " + ObjectMessage.class);
        }
        ObjectMessage objMessage = (ObjectMessage) message;
        Event event = null;
        try {
            event = (Event) objMessage.getObject();
        } catch (JMSException jmsx) {
            // onMessage cannot throw checked exceptions, so JMS failures are rethrown unchecked.
            throw new RuntimeException(jmsx);
        } catch (ClassCastException cce) {
            throw new IllegalArgumentException("Data in event was: " + ((event != null) ? event.getClass() : null) + ", expected: " + Event.class);
        }
        // Subclasses receive only payloads that were successfully cast to Event.
        onEvent(event);
    }
}
