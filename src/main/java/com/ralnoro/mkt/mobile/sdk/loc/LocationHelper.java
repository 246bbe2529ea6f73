package com.ralnoro.mkt.mobile.sdk.loc;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.domain.AppEnvironment;
import com.ralnoro.mkt.mobile.sdk.tasks.LoadGeofencesTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

/**
 * Requests at most one location per sync and uses it to load geofences. resetState re-arms the
 * request.
 */
public class LocationHelper
{
	private static final String TAG = "LocationHelper";

	/**
	 * Stays true until a request passes all checks, then stays false until resetState.
	 */
	private boolean syncLocation = true;


	/**
	 * Requests a single location update via the Location Manager leveraging either the network or GPS provider based on device provider availability. This is applied only once per
	 * sync.
	 * @param context The Android context for this application.
	 */
	public void requestLocationUpdate(Context context)
	{
		// only sync location upon first time app is loaded. We don't want to re-check location for each session start of the app.
		if(context == null)
		{
			SLog.e(TAG, "Null context provided to requestLocationUpdate");

			return;
		}
		else if(!syncLocation)
		{
			SLog.d(TAG, "App is already resident, no location update.");

			return;
		}

		AppEnvironment appEnv = InternalSingleton.get().getAppEnvironment();

		if(!appEnv.hasSDKIntentService())
		{
			SLog.e(TAG, "SASCollectorIntentService is not registered, unable to request location update.");

			return;
		}
		// updating the location via Location Manager requires either network or GPS providers and both require the Fine Location permission.
		else if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			SLog.e(TAG, "ACCESS_FINE_LOCATION permission is not granted, unable to request location update.");

			return;
		}

		// only request once until resetState() is called
		syncLocation = false;

		// request a one-shot location update via the location manager
		requestLocationUpdateViaLocationManager(context);
	}

	/**
	 * Uses Android location manager in order to get location update.
	 * A recent cached location is reused if available.
	 */
	private void requestLocationUpdateViaLocationManager(Context context)
	{
		Activity activity = InternalSingleton.get().getCurrentActivity();

		if(activity != null)
		{
			// Checked again against the current activity when there is one; with no activity, the
			// earlier check stands.
			if(activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				SLog.e(TAG, "Location permission not granted, unable request location update.");

				return;
			}
		}

		SLog.d(TAG, "Requesting location update via location manager.");

		Intent intent = new Intent(context, SASCollectorIntentService.class);

		intent.setAction(SASCollectorIntentService.ACTION_LOCATION_UPDATE);

		// see if we can use a cached location value
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// A GPS fix less than 60 seconds old (1000 * 60 ms) loads geofences directly, with no
		// accuracy limit.
		Location lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

		// check the time/date of the cached location value
		if((lastGpsLocation != null) && ((System.currentTimeMillis() - lastGpsLocation.getTime()) < 1000 * 60))
		{
			SLog.d(TAG, "Using cached GPS location: " + lastGpsLocation.getAccuracy());

			// use the cached location to load the geofences directly
			InternalSingleton.exec(new LoadGeofencesTask(context, lastGpsLocation));
		}
		else
		{
			// A network fix must also be under 60 seconds old and more accurate than 50 meters. It
			// is sent under KEY_LOCATION_CHANGED, the extra that a requested single update also
			// carries.
			Location lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// check the time/date of the cached location value
			if((lastNetworkLocation != null) && ((System.currentTimeMillis() - lastNetworkLocation.getTime()) < 1000 * 60) && (lastNetworkLocation.getAccuracy() < 50))
			{
				SLog.d(TAG, "Using cached Network location: " + lastNetworkLocation.getAccuracy());

				// use the cached location to initialize the geofences via the intent service
				intent.putExtra(LocationManager.KEY_LOCATION_CHANGED, lastNetworkLocation);
				context.startService(intent);
			}
			else
			{
				// An empty Criteria with enabled-only set picks any enabled provider, and the same
				// criteria drive the single update.
				Criteria criteria = new Criteria();
				String provider = locationManager.getBestProvider(criteria, true);

				if(provider != null)
				{
					SLog.d(TAG, "Best provider is " + provider);

					// we'll request a single location update to the intent service that'll initialize the geofences
					locationManager.requestSingleUpdate(criteria, PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
				}
				else
				{
					SLog.w(TAG, "No location provider available.");
				}
			}
		}
	}

	/**
	 * Lets the next requestLocationUpdate fetch a location again.
	 */
	public void resetState()
	{
		// reset location
		syncLocation = true;
	}
}
