package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;
import com.ralnoro.mkt.mobile.sdk.offline.OfflineEventManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

/** The collector as the host app drives it: SASCollector.getInstance() with the test SASCollector.properties. */
@RunWith(RobolectricTestRunner.class)
public class SASCollectorTest {

    private Application app;
    private SASCollector collector;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // granted at install on a device (normal permission); Robolectric grants nothing by itself
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        collector = SASCollector.getInstance();
        collector.initialize(app);
    }

    @After
    public void tearDown() {
        collector.shutdown();
    }

    @Test
    public void initializeReadsSettingsKeepsDeviceIdAndStoresEventsOffline() throws Exception {
        assertTrue(collector.isInitialized());
        assertEquals("test-tenant", collector.getTenantID());
        assertEquals("test.app", collector.getApplicationID());
        assertEquals("http://localhost:0/collector", collector.getTagServer());
        String deviceId = collector.getDeviceID();
        assertNotNull(deviceId);

        // the tag server is unreachable: the event waits in the offline store
        collector.addAppEvent("purchase", Collections.singletonMap("item", "kit"));
        MobileEvent event = awaitStoredEvent("purchase");
        assertEquals(deviceId, event.getDeviceId());
        assertEquals("test.app", event.getAppId());
        assertEquals("kit", event.getEventDetail("item"));
        assertEquals("test.app/", event.getEventDetail("uri"));
        assertEquals("ns|nl", event.getEventDetail("flags"));

        Thread eventThread = thread("SASCollector Event Thread");
        collector.shutdown();
        assertFalse(collector.isInitialized());
        eventThread.join(5000);
        assertFalse(eventThread.isAlive());

        collector.initialize(app);
        assertEquals(deviceId, collector.getDeviceID());
    }

    @Test
    public void aStoppedEventManagerIsNeitherHandedToANewThreadNorRunByALateOne() throws Exception {
        collector.shutdown();
        OfflineEventManager stopped = OfflineEventManager.getInstance();
        stopped.stop();
        OfflineEventManager next = OfflineEventManager.getInstance();
        assertNotSame(stopped, next);

        Thread late = new Thread(stopped); // its thread begins only after the stop
        late.start();
        late.join(5000);
        assertFalse(late.isAlive());
        assertSame(next, OfflineEventManager.getInstance());
    }

    @Test
    public void appComingAndGoingSendsFocusAndDefocusButNotOnReload() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        awaitStoredEvent("focus");
        controller.recreate();
        controller.pause().stop();
        awaitStoredEvent("defocus");
        assertEquals(1, storedEvents("focus"));
        assertEquals(1, storedEvents("defocus"));
    }

    @Test
    public void sessionTimesOutAfterAPauseNotAfterItsStart() {
        SessionData session = new SessionData();
        long now = 60 * 60 * 1000;
        session.setLastNewSession(now - SessionData.sessionTimeout * 2);
        session.setLastEvent(now - SessionData.sessionTimeout / 2);
        assertFalse(session.isSessionTimeout(now));
        session.setLastEvent(now - SessionData.sessionTimeout - 1);
        assertTrue(session.isSessionTimeout(now));
    }

    @Test
    public void resetDeviceIdAndSettersChangeTheConfiguration() {
        String deviceId = collector.getDeviceID();
        collector.resetDeviceID();
        String newId = collector.getDeviceID();
        assertNotEquals(deviceId, newId);
        assertEquals(newId, app.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE)
                .getString("device.id", null));

        collector.setApplicationID(" other.app ");
        collector.setTenantID(" other-tenant ");
        collector.setTagServer(" https://tags.example.com ");
        collector.setApplicationVersion("2.1");
        assertEquals("other.app", collector.getApplicationID());
        assertEquals("other-tenant", collector.getTenantID());
        assertEquals("https://tags.example.com", collector.getTagServer());
        assertEquals("2.1", collector.getApplicationVersion());
    }

    private static Thread thread(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName())) {
                return thread;
            }
        }
        throw new AssertionError("No thread " + name);
    }

    private static int storedEvents(String type) {
        int count = 0;
        for (MobileEvent event : CollectorTestServer.storedEvents()) {
            count += type.equals(event.getEventType()) ? 1 : 0;
        }
        return count;
    }

    private static MobileEvent awaitStoredEvent(String type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (MobileEvent event : CollectorTestServer.storedEvents()) {
                if (type.equals(event.getEventType())) {
                    return event;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No stored " + type + " event");
    }
}
