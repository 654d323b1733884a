package com.dalralin.backup.server.event;

import java.util.HashSet;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Wrapper for an instance of a JMS topic that provides the subscribe/unsubscribe/publish
 * paradigm. 
 */
public class EventQueue {
    //
    // FIELDS
    /**
     * Topic to send messages through.
     */
    protected Topic topic;
    /**
     * Session to with which to connect to the topic.
     */
    protected Session session;
    /**
     * Message producer for the topic.
     */
    protected MessageProducer producer;
    /**
     * Set of consumers on the topic
     */
    protected Set<MessageConsumer> consumers = new HashSet<MessageConsumer>();

    //
    // CONSTRUCTORS
    public EventQueue(Session session, Topic topic) {
        this.session = session;
        this.topic = topic;
        try {
            // One producer is created per queue, here, and publish reuses it for every send.
            producer = session.createProducer(topic);
        } catch (JMSException jmsx) {
            throw new RuntimeException(jmsx);
        }
    }

    //
    // PUBLIC METHODS
    /**
     * Subscribe
     * 
     * @param listener Listener to subscribe with
     */
    public void subscribe(MessageListener listener) {
        try {
            // Each subscriber gets its own consumer on the topic, so every listener receives each
            // published message.
            MessageConsumer c = session.createConsumer(topic);
            c.setMessageListener(listener);
            // Consumers are tracked so that unsubscribe can find and close them.
            consumers.add(c);
        } catch (JMSException jmsx) {
            throw new RuntimeException(jmsx);
        }
    }

    /**
     * Unsubscribe the listener from this topic and close its connection
     * 
     * @param listener Listener to unsubscribe
     */
    public void unsubscribe(MessageListener listener) {
        try {
            for (MessageConsumer consumer : consumers) {
                // Listeners are matched with equals, and only the first matching consumer is
                // removed.
                if (consumer.getMessageListener().equals(listener)) {
                    consumers.remove(consumer);
                    consumer.close();
                    // The loop must stop right after removing from the HashSet, because continuing
                    // the iteration would throw ConcurrentModificationException.
                    break;
                }
            }
        } catch (JMSException jmsx) {
            throw new RuntimeException(jmsx);
        }
    }

    /**
     * Publish an event to queue
     * 
     * @param event
     */
    public void publish(Event event) {
        try {
            // The event is serialized into an ObjectMessage. JMS failures surface as
            // RuntimeException.
            ObjectMessage message = session.createObjectMessage(event);
            producer.send(message);
        } catch (JMSException jmsx) {
            throw new RuntimeException(jmsx);
        }
    }
}
