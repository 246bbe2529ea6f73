package com.ralnoro.mkt.mobile.sdk.loc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.tasks.SASCollectorExecutor;
import com.ralnoro.mkt.mobile.sdk.util.SecureStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Geofences: the collector, the tag-server stand-in, Robolectric's LocationManager and Play services played by the test. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends GeofencingTestBase {

    @Test
    public void monitoringRegistersAndKeepsTheGeofencesAroundAFixAndDisablingClearsThem() throws Exception {
        server.addGeofence("test.app", "harbour", 59.905, 10.735, 200);
        server.addGeofence("test.app", "station", 59.911, 10.750, 300);
        collector.startMonitoringLocation();
        // no recent fix: one is asked for, and the location manager hands it to the collector's intent service
        Shadows.shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(59.906, 10.736));
        Intent update = Shadows.shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(SASCollectorIntentService.class, update).create().handleIntent();

        awaitTrue(() -> SecureStorage.getInstance().readSimple(app, "geofences.enc", "").contains("\"id\":\"station\""));
        assertEquals(Arrays.asList("harbour", "station"), playServices.registered());
        assertTrue(server.requests().contains("GET /apps/test.app/geofences"));
        Geofence station = playServices.geofence("station");
        assertEquals(59.911, station.getLatitude(), 1e-9);
        assertEquals(300, station.getRadius(), 0);
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT, station.getTransitionTypes());
        assertEquals(GeofencingRequest.INITIAL_TRIGGER_ENTER, playServices.initialTrigger());

        collector.disableLocationMonitoring();
        awaitTrue(() -> SecureStorage.getInstance().readSimple(app, "geofences.enc", null) == null);
        assertTrue(playServices.registered().isEmpty());
    }

    @Test
    public void inALaterRunWithMonitoringOnTheAppComingToTheForegroundLoadsTheGeofences() throws Exception {
        server.addGeofence("test.app", "harbour", 59.905, 10.735, 200);
        monitorAt(59.906, 10.736);
        shutdown(); // the app ends, its geofences are cleared
        awaitTrue(() -> SecureStorage.getInstance().readSimple(app, "geofences.enc", null) == null);
        collector.initialize(app);
        collector.setTagServer(server.url());

        Robolectric.buildActivity(Activity.class).setup();
        awaitTrue(() -> SecureStorage.getInstance().readSimple(app, "geofences.enc", null) != null);
        assertEquals(Collections.singletonList("harbour"), playServices.registered());
        assertEquals(2, Collections.frequency(server.requests(), "GET /apps/test.app/geofences"));
    }

    @Test
    public void transitionsSendEnterAndExitAndCallTheCallbackOncePerStay() throws Exception {
        server.addGeofence("test.app", "harbour", 59.905, 10.735, 200);
        monitorAt(59.906, 10.736);
        playServices.transition(app, Geofence.GEOFENCE_TRANSITION_ENTER, fix(59.905, 10.735), "harbour");
        playServices.transition(app, Geofence.GEOFENCE_TRANSITION_ENTER, fix(59.905, 10.735), "harbour"); // still inside
        playServices.transition(app, -1, null); // an error from Play services: nothing
        playServices.transition(app, Geofence.GEOFENCE_TRANSITION_EXIT, fix(59.91, 10.74), "harbour");
        ShadowLooper.idleMainLooper();

        awaitTrue(() -> serverEvents("exit_geofence").size() == 1);
        assertEquals(1, serverEvents("enter_geofence").size());
        assertEquals("harbour", serverEvents("enter_geofence").get(0).getEventDetail("geofence_id"));
        assertEquals("harbour", serverEvents("exit_geofence").get(0).getEventDetail("geofence_id"));
        assertEquals(Arrays.asList("entered harbour", "entered harbour", "exited harbour"), callbacks);
    }

    @Test
    public void leavingTheBoundingRegionReloadsTheGeofencesAndBootRestoresTheKeptOnes() throws Exception {
        server.addGeofence("test.app", "harbour", 59.905, 10.735, 200);
        for (int i = 0; i < 20; i++) { // more than the server answers at once: it adds a bounding region
            server.addGeofence("test.app", "north" + i, 60.0 + i * 0.01, 10.736, 100);
        }
        monitorAt(59.906, 10.736);
        assertTrue(playServices.registered().contains("INDEX"));
        assertFalse(playServices.registered().contains("north19"));

        playServices.transition(app, Geofence.GEOFENCE_TRANSITION_EXIT, fix(60.19, 10.736), "INDEX");
        awaitTrue(() -> playServices.registered().contains("north19"));
        awaitTrue(() -> SecureStorage.getInstance().readSimple(app, "geofences.enc", "").contains("north19"));
        assertFalse(playServices.registered().contains("harbour"));
        assertEquals(2, Collections.frequency(server.requests(), "GET /apps/test.app/geofences"));
        assertTrue(serverEvents("exit_geofence").isEmpty());

        List<String> kept = playServices.registered();
        PlayServices.reset(); // a reboot: Play services has forgotten them
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitTrue(() -> playServices.registered().equals(kept));
    }

    @Test
    public void aFailedRemovalKeepsTheGeofencesAndWithoutPlayServicesNoneAreLoaded() throws Exception {
        server.addGeofence("test.app", "harbour", 59.905, 10.735, 200);
        monitorAt(59.906, 10.736);
        playServices.fail(new ApiException(new Status(1000))); // GEOFENCE_NOT_AVAILABLE: the user turned location off
        collector.disableLocationMonitoring();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("harbour"), playServices.registered());
        assertTrue(SecureStorage.getInstance().readSimple(app, "geofences.enc", "").contains("harbour"));

        PlayServices.setAvailable(false);
        shutdown();
        collector.initialize(app);
        collector.setTagServer(server.url());
        collector.startMonitoringLocation(); // the fix is still recent
        SASCollectorExecutor tasks = InternalSingleton.get().getCommonExecutor();
        awaitTrue(() -> tasks.getCompletedTaskCount() == tasks.getTaskCount());
        assertEquals(1, Collections.frequency(server.requests(), "GET /apps/test.app/geofences"));
    }
}
