package com.dalralin.backup.server.event;

import com.dalralin.EventServiceWrapper;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

/**
 * Look up shared queues
 */
public class EventQueues {
    //
    // STATIC FIELDS
    /**
     * Map of all the queues
     */
    private static final Map<String, EventQueue> QUEUES = new HashMap<String, EventQueue>();

    //
    // PUBLIC METHODS
    /**
     * Returns a reference to the named queue, if there is any. Sets up the
     * queue if it doesn't exist and the setUp flag is set to true.
     * 
     * @param queueName Name of the queue to obtain
     * @param setUp Flag indicating if set up should be attempted if the queue
     *            doesn't exist
     * 
     * @return A reference to the requested queue
     */
    public static EventQueue lookup(String queueName, boolean setUp) {
        // Do we have it already?
        if (!QUEUES.containsKey(queueName) && setUp) {
            // Set up
            try {
                // The topic takes the queue's name, and the queue shares the wrapper's session for
                // both producing and consuming.
                QUEUES.put(queueName, new EventQueue(EventServiceWrapper.getInstance().getSession(), EventServiceWrapper.getInstance().getSession().createTopic(queueName)));
            } catch (JMSException jmsx) {
                throw new RuntimeException(jmsx);
            }
        }
        // This returns null when the queue was never set up and setUp is false.
        return QUEUES.get(queueName);
    }
}
