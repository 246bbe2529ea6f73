/*
 * Handles two broadcasts. On boot it calls GeofenceManager.restoreGeofences on a background thread
 * while goAsync keeps the broadcast open. On a geofence transition it stops beacon scanning and
 * handles each triggering fence in turn. The special INDEX fence reloads geofences around the
 * triggering location when exited. Ordinary fences record or clear current.fence in shared
 * preferences, restart beacon scanning on entry when the fence has beacons, notify any
 * GeofenceCallback, and queue an enter_geofence or exit_geofence event with NO_NEW_SESSION.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;
import com.ralnoro.mkt.mobile.sdk.loc.GeofenceManager;
import com.ralnoro.mkt.mobile.sdk.tasks.LoadGeofencesTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SASCollectorBroadcastReceiver extends BroadcastReceiver {
    
    public static final String ACTION_GEOFENCE_TRANSITION = SASCollectorBroadcastReceiver.class.getName() + "_GEOFENCE_TRANSITION";

    private final String TAG = SASCollectorBroadcastReceiver.class.getSimpleName();			
	private Context context = null;
	/**
	 * Opened lazily on the first transition and reused by later calls on the same instance; it is
	 * the same preferences file that SASCollectorIntentService opens.
	 */
	private SharedPreferences sharedPreferences = null;

    @Override
    public void onReceive(Context context, Intent intent) {

		// save context for use in the restore thread.
		this.context = context;

		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			SLog.d(TAG, "Boot Complete detected.");
			// keep the broadcast alive until the geofences are restored
			final PendingResult pendingResult = goAsync();
			// The finally block finishes the pending result even if restoreGeofences throws, so
			// the broadcast is released on failure too.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						new GeofenceManager().restoreGeofences(SASCollectorBroadcastReceiver.this.context);
					} finally {
						pendingResult.finish();
					}
				}
			}).start();
		}
		else if (ACTION_GEOFENCE_TRANSITION.equals(intent.getAction())) {
			GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
			// An errored event is dropped after its error code is logged, so no callback fires and
			// no event is queued.
			if (geofencingEvent.hasError()) {
				SLog.e(TAG, "Error in geofencing event: " + geofencingEvent.getErrorCode());
				return;
			}
			handleGeofenceTransition(context, geofencingEvent);
		}
		else {
			SLog.w(TAG, "Unexpected intent action: " + intent.getAction());
		}
    }

    private void handleGeofenceTransition(Context context, GeofencingEvent geofencingEvent) {
        if (sharedPreferences == null)
            sharedPreferences = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);

		// Scanning stops on every transition, enter or exit; only an ENTER of a fence with
		// registered beacons turns it back on below.
		InternalSingleton.get().disableBeaconScan();

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        List<Geofence> triggered = geofencingEvent.getTriggeringGeofences();
		GeofenceManager geofenceManager = new GeofenceManager();

		// A null list ends the method after only disabling beacon scanning.
		if (triggered != null) {
			for (Geofence geofence : triggered) {
				SLog.d(TAG, "Geofence transition: " + geofence.getRequestId() + " " + geofenceTransition);

                String event = null;
				// INDEX never produces events or callbacks: its exit loads geofences for the
				// triggering location, and any other transition on it is skipped.
				if (geofence.getRequestId().equals("INDEX")) {
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        Location location = geofencingEvent.getTriggeringLocation();
                        InternalSingleton.exec(new LoadGeofencesTask(InternalSingleton.get().getApplication(), location));
                    }
					continue;
				}

				// Only ENTER and EXIT are acted on; any other transition, such as dwell, leaves
				// event null.
				switch (geofenceTransition) {
					default:
						SLog.d(TAG, "Discarding transition.");
						break;

					case Geofence.GEOFENCE_TRANSITION_EXIT:
					{
                        // Removed whichever fence exits, so exiting fence B while current.fence is
                        // A also clears A, and a later ENTER of A is reported again.
                        sharedPreferences.edit().remove("current.fence").apply();
                        if(InternalSingleton.get().getGeofenceCallback() != null) {
                            InternalSingleton.get().getGeofenceCallback().geofenceExited(geofence.getRequestId());
                        }

						event = "exit_geofence";
						break;
                    }

                    case Geofence.GEOFENCE_TRANSITION_ENTER:
                    {
                        String oldFenceId = sharedPreferences.getString("current.fence", null);
                        // If current.fence is already A and A is entered again, event stays null
                        // and no enter_geofence is queued. Beacon lookup and geofenceEntered still
                        // run.
                        if (oldFenceId != null && oldFenceId.equals(geofence.getRequestId())) {
                            SLog.d(TAG, "Ignoring fence transition (%s) already in this fence.", geofence.getRequestId());
                        } else {
                            sharedPreferences.edit().putString("current.fence", geofence.getRequestId()).apply();
                            event = "enter_geofence";
                        }

						List<SimpleBeacon> beacons = geofenceManager.getBeaconsForGeofence(context, geofence.getRequestId());
						if (beacons != null && beacons.size() > 0) {
							InternalSingleton.get().enableBeaconScan(beacons, geofence.getRequestId());
						}
						else {
							SLog.d(TAG, "No beacons registered for region: " + geofence.getRequestId());
						}

                        if(InternalSingleton.get().getGeofenceCallback() != null) {
                            InternalSingleton.get().getGeofenceCallback().geofenceEntered(geofence.getRequestId());
                        }

                        break;
                    }
                }
				if (event != null) {
					Map<String, String> data = new HashMap<>();
					data.put("geofence_id", geofence.getRequestId());
					InternalSingleton.get().addAppEventInternal(new SASCollectorEvent(event, data), MobileEvent.SessionIndicator.NO_NEW_SESSION);
				}
            }
        }
    }
}
