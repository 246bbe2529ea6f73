package com.ralnoro.mkt.mobile.sdk.loc;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.ralnoro.mkt.mobile.sdk.CollectorTestServer;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.util.SecureStorage;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import tagserver.TagServer;

/**
 * Test helper: the initialized collector against the tag-server stand-in, with Play services played by the test
 * ({@link PlayServices}) and a geofence callback recording its calls.
 */
@Config(shadows = {PlayServices.ShadowGoogleApiAvailability.class, PlayServices.ShadowLocationServices.class})
public abstract class GeofencingTestBase {

    protected Application app;
    protected SASCollector collector;
    protected TagServer server;
    protected PlayServices playServices;
    protected final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
        playServices = PlayServices.reset();
        collector = SASCollector.getInstance();
        collector.initialize(app);
        collector.setGeofenceCallback(new SASCollector.GeofenceCallback() {
            public void geofenceEntered(String id) { callbacks.add("entered " + id); }
            public void geofenceExited(String id) { callbacks.add("exited " + id); }
            public void beaconDiscovered(String uuid, short major, short minor) { callbacks.add("beacon " + uuid + " " + major + " " + minor); }
        });
        server = TagServer.start(collector.getTagServer());
        collector.setTagServer(server.url());
    }

    @After
    public void tearDown() throws InterruptedException {
        collector.disableLocationMonitoring(); // also ends a beacon scan
        collector.setGeofenceCallback(null);
        shutdown();
        if (server != null) {
            server.stop();
        }
    }

    protected void shutdown() throws InterruptedException {
        CollectorTestServer.shutdown(collector); // the next initialize must not find the ending event manager
    }

    /** Starts monitoring with a recent GPS fix at hand and waits until the geofences around it are kept. */
    protected void monitorAt(double latitude, double longitude) throws InterruptedException {
        Shadows.shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(latitude, longitude));
        collector.startMonitoringLocation();
        awaitTrue(() -> SecureStorage.getInstance().readSimple(app, "geofences.enc", null) != null);
    }

    /** The events of a type the server got. */
    protected List<MobileEvent> serverEvents(String type) {
        List<MobileEvent> events = new ArrayList<>();
        for (MobileEvent event : server.events()) {
            if (event.getEventType().equals(type)) {
                events.add(event);
            }
        }
        return events;
    }

    protected static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Waits for background work, running the main looper (where broadcasts and Play services' task results arrive). */
    protected static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
