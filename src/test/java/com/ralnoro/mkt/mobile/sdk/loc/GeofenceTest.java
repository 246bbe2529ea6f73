package com.ralnoro.mkt.mobile.sdk.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.util.SecureStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import tagserver.TagServer;

/** Geofences: the collector, the tag-server stand-in, Robolectric's LocationManager and Play services played by the test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayServices.ShadowGoogleApiAvailability.class, PlayServices.ShadowLocationServices.class})
public class GeofenceTest {

    private Application app;
    private SASCollector collector;
    private TagServer server;
    private PlayServices playServices;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
        playServices = PlayServices.reset();
        collector = SASCollector.getInstance();
        collector.initialize(app);
        try (ServerSocket free = new ServerSocket(0)) { // a free port: other checkouts' tests may hold the usual one
            collector.setTagServer("http://localhost:" + free.getLocalPort() + "/collector");
        }
        server = TagServer.start(collector.getTagServer());
        server.addGeofence("test.app", "harbour", 59.905, 10.735, 200);
        server.addGeofence("test.app", "station", 59.911, 10.750, 300);
    }

    @After
    public void tearDown() throws InterruptedException {
        collector.shutdown();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SASCollector Event Thread")) {
                thread.join(20000);
            }
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void monitoringRegistersAndKeepsTheGeofencesAroundAFixAndDisablingClearsThem() throws Exception {
        collector.startMonitoringLocation();
        // no recent fix: one is asked for, and the location manager hands it to the collector's intent service
        Shadows.shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(LocationManager.GPS_PROVIDER, 59.906, 10.736));
        Intent update = Shadows.shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(SASCollectorIntentService.class, update).create().handleIntent();

        awaitTrue(() -> SecureStorage.getInstance().readSimple(app, "geofences.enc", "").contains("\"id\":\"station\""));
        assertEquals(Arrays.asList("harbour", "station"), playServices.registered());
        assertTrue(server.requests().contains("GET /apps/test.app/geofences"));

        collector.disableLocationMonitoring();
        awaitTrue(() -> SecureStorage.getInstance().readSimple(app, "geofences.enc", null) == null);
        assertTrue(playServices.registered().isEmpty());
    }

    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Waits for background work, running the main looper (where Play services' task results arrive). */
    static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
