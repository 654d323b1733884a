/*
 * Runs an in-JVM, non-persistent ActiveMQ broker and opens one client connection and session to
 * it, which other code gets through getConnection and getSession. start creates the broker first
 * and then connects over the vm transport, so both getters return null until start succeeds.
 * shutdown stops the broker.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

public class EventServiceWrapper implements Wrapper {
    public static final String BROKER_NAME = "jmsbroker";
    public static final String BROKER_URI = "vm://" + BROKER_NAME
            + "?marshal=false";
    private static EventServiceWrapper instance = null;
    protected static final String NAME = "Event Service Wrapper";
    protected Boolean started = false;

    /**
     * Stays null until start runs, which makes shutdown a no-op before then.
     */
    protected BrokerService broker;
    protected Connection connection;
    protected Session session;

    private EventServiceWrapper() {
    }

    public static EventServiceWrapper getInstance() {
        if (instance == null) {
            instance = new EventServiceWrapper();
        }
        return instance;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Boolean isStarted() {
        return started;
    }

    public Connection getConnection() {
        return connection;
    }

    public Session getSession() {
        return session;
    }

    @Override
    public void shutdown() throws ShutdownException {
        if (broker != null) {
            try {
                broker.stop();
            } catch (Exception e) {
                throw new ShutdownException(e);
            }
        }
    }

    @Override
    public void start() throws StartupException {
        // Start the in memory broker service
        broker = new BrokerService();
        broker.setBrokerName(BROKER_NAME);
        // Messages are kept only in memory and are lost when the broker stops.
        broker.setPersistent(false);

        try {
            // The broker must be running before the factory connects to it; if it fails, no client
            // is created.
            broker.start();
        } catch (Exception e) {
            throw new StartupException(e);
        }

        // Start the event service client
        try {
            ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
                    BROKER_URI);
            connection = connectionFactory.createConnection();
            // A non-transacted session that acknowledges each message automatically.
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Under JMS, messages are not delivered to consumers until the connection is started.
            connection.start();
        } catch (JMSException e) {
            throw new StartupException(e);
        }
        // Set only after both the broker and the client are up.
        started = true;
    }
}
