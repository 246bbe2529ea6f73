package com.ralnoro.mkt.mobile.sdk;

import android.content.Context;

import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tagserver.TagServer;

/** The tag-server stand-in (stubs/tagserver) for the collector tests, and the events of a type it got. */
public class CollectorTestServer {

    private final TagServer server;
    private final String url;

    /** Starts on a free port and points the collector at it. */
    public CollectorTestServer(SASCollector collector) throws IOException {
        server = TagServer.start(collector.getTagServer());
        url = server.url();
        collector.setTagServer(url);
    }

    public List<MobileEvent> events(String type) {
        List<MobileEvent> found = new ArrayList<>();
        for (MobileEvent event : server.events()) {
            if (type.equals(event.getEventType())) {
                found.add(event);
            }
        }
        return found;
    }

    public MobileEvent awaitEvent(String type) throws InterruptedException {
        for (int i = 0; i < 400 && events(type).isEmpty(); i++) {
            Thread.sleep(50);
        }
        if (events(type).isEmpty()) {
            throw new AssertionError("No " + type + " event reached the server");
        }
        return events(type).get(0);
    }

    /** Shuts the collector down and waits for its event thread, so that the next initialize starts a new one. */
    public static void shutdown(SASCollector collector) throws InterruptedException {
        collector.shutdown();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SASCollector Event Thread")) {
                thread.join(20000);
            }
        }
    }

    /** The events waiting in the offline store. */
    static List<MobileEvent> storedEvents() {
        EventsDataSource ds = EventsDataSource.getInstance();
        synchronized (ds) {
            ds.open();
            List<MobileEvent> events = ds.getAllEvents();
            ds.close();
            return events;
        }
    }

    /** Initializes the collector again (it reads its settings again) on this server. */
    public void reinitialize(SASCollector collector, Context context) throws InterruptedException {
        shutdown(collector);
        collector.initialize(context);
        collector.setTagServer(url);
    }

    public void stop() {
        server.stop();
    }
}
