package com.dalralin.backup.server.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.dalralin.EventServiceWrapper;

public class EventQueuesTest {

    @Test
    public void eventReachesListenerThroughEmbeddedBroker() throws Exception {
        EventServiceWrapper.getInstance().start();
        final BlockingQueue<Event> received = new ArrayBlockingQueue<Event>(1);
        EventQueue queue = EventQueues.lookup(EventConstants.DISK_SAFE_EVENT_QUEUE, true);
        queue.subscribe(new EventListener() {
            @Override
            public void onEvent(Event event) {
                received.offer(event);
            }
        });
        queue.publish(new Event(EventConstants.DISK_SAFE_UPDATE_EVENT, "safe-1"));
        Event event = received.poll(10, TimeUnit.SECONDS);
        assertTrue(event != null);
        assertEquals(EventConstants.DISK_SAFE_UPDATE_EVENT, event.getName());
        assertEquals("safe-1", event.getData());
    }
}
