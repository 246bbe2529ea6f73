/*
 * Fetches geofences near a given location from the midtier and hands them all to GeofenceManager
 * in one call, but only when the device has Play services. The server's regions come first in the
 * array, then the bounding region renamed INDEX when one is returned. Beacon scanning is turned
 * off at the start and not turned back on here. Every error is caught and logged.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.content.Context;
import android.location.Location;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.domain.GeofenceContainer;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence;
import com.ralnoro.mkt.mobile.sdk.loc.GeofenceManager;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;

public class LoadGeofencesTask extends BaseSASCollectorTask {

    private final String TAG = "LoadGeofencesTask";

    private Context context;
    private Location location;

    public LoadGeofencesTask(Context context, Location location) {
        super();
        this.location = location;
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        MidtierServices services = MidtierServicesFactory.newMidtierServices();

        try {
            // Turn off beacons as we process.
            InternalSingleton.get().disableBeaconScan();

            if (InternalSingleton.get().getAppEnvironment().hasPlayServices()) {
                // A null location throws NullPointerException here, which the outer catch logs.
                GeofenceContainer geofenceContainer = services.getGeofences(
                        location.getLatitude(), location.getLongitude());

                // A null container leaves the geofences already held by GeofenceManager untouched.
                if (geofenceContainer != null) {

                    ArrayList<SimpleGeofence> geofenceList = new ArrayList<SimpleGeofence>();

                    // Queue normal geofences for update
                    if (geofenceContainer.getRegions() != null) {
                        for (SimpleGeofence r : geofenceContainer.getRegions()) {
                            geofenceList.add(r);
                        }
                    }

                    // Queue bounding region (if available) for update
                    if (geofenceContainer.getBoundingRegion() != null) {
                        // The id is overwritten on the object the container holds, before it is
                        // added after the regular regions.
                        geofenceContainer.getBoundingRegion().setId("INDEX");
                        geofenceList.add(geofenceContainer.getBoundingRegion());
                    }

                    // Update all geofences
                    new GeofenceManager().setGeofences(context, geofenceList.toArray(new SimpleGeofence[0]));
                } else {
                    SLog.d(TAG, "No geofences available for this app.");
                }
            }  else {
                SLog.w(TAG, "Play services not available, geofences will not be queried.");
            }
        } catch (Throwable throwable) {
            SLog.e(TAG, "Error refreshing geofences: " + throwable.getLocalizedMessage());
            // The error is logged twice: a one-line message above and the full exception here.
            SLog.fullException(TAG, "Refreshing Geofences", throwable);
        }
    }
}
