package com.ralnoro.mkt.mobile.sdk.loc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper playing Google Play services, the device program Robolectric lacks: through the shadows below
 * (tests name them in {@code @Config(shadows = ...)}) it answers whether it is available and hands out its geofencing
 * client, which keeps the geofences registered with it (or answers a failure); {@link #transition} sends a geofence transition to the
 * registered PendingIntent with the extras Play services sets (read by GeofencingEvent.fromIntent).
 */
public class PlayServices implements GeofencingClient {

    private static final PlayServices DEVICE = new PlayServices();

    private static volatile boolean available;

    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private Exception failure;
    private PendingIntent pendingIntent;
    private int initialTrigger;

    /** A device with Play services and nothing registered (also after a reboot). */
    public static PlayServices reset() {
        synchronized (DEVICE) {
            DEVICE.geofences.clear();
            DEVICE.pendingIntent = null;
            DEVICE.failure = null;
        }
        available = true;
        return DEVICE;
    }

    /** Whether Play services is on the device (as GoogleApiAvailability finds it). */
    public static void setAvailable(boolean installed) {
        available = installed;
    }

    /** Answers the next requests with this failure (null: success). */
    public synchronized void fail(Exception exception) {
        failure = exception;
    }

    public synchronized List<String> registered() {
        return new ArrayList<>(geofences.keySet());
    }

    public synchronized Geofence geofence(String id) {
        return geofences.get(id);
    }

    public synchronized int initialTrigger() {
        return initialTrigger;
    }

    /** Sends a transition of registered geofences as Play services does; -1 as transition sends an error. */
    public void transition(Context context, int transition, Location location, String... ids) throws Exception {
        ArrayList<byte[]> list = new ArrayList<>();
        PendingIntent target;
        synchronized (this) {
            for (String id : ids) {
                Parcel parcel = Parcel.obtain();
                ((Parcelable) geofences.get(id)).writeToParcel(parcel, 0);
                list.add(parcel.marshall());
                parcel.recycle();
            }
            target = pendingIntent;
        }
        Intent intent = new Intent();
        if (transition < 0) {
            intent.putExtra("gms_error_code", 1000); // GEOFENCE_NOT_AVAILABLE
        } else {
            intent.putExtra("com.google.android.location.intent.extra.transition", transition);
            intent.putExtra("com.google.android.location.intent.extra.geofence_list", list);
            intent.putExtra("com.google.android.location.intent.extra.triggering_location", location);
        }
        target.send(context, 0, intent);
    }

    @Override
    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent intent) {
        if (failure != null) {
            return Tasks.forException(failure);
        }
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
        }
        initialTrigger = request.getInitialTrigger();
        pendingIntent = intent;
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Void> removeGeofences(PendingIntent intent) {
        geofences.clear();
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Void> removeGeofences(List<String> ids) {
        if (failure != null) {
            return Tasks.forException(failure);
        }
        geofences.keySet().removeAll(ids);
        return Tasks.forResult(null);
    }

    @Override
    public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
        return null;
    }

    @Implements(GoogleApiAvailability.class)
    public static class ShadowGoogleApiAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return available ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
        }
    }

    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        @Implementation
        protected static GeofencingClient getGeofencingClient(Context context) {
            return DEVICE;
        }
    }
}
