package com.ralnoro.mkt.mobile.sdk.domain;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.List;

/**
 * Inspects the application environment to determine the state of permissions,
 * methods of integration, and required libraries.
 * 
 */
public class AppEnvironment {
	public static final String TAG = AppEnvironment.class.getSimpleName();
	/**
	 * Configure the AppEnvironment object by checking permissions and services,
	 * and by using reflection to see which libraries are available.
	 * 
	 * This includes some properties which are handled or used by the SDK. Other properties
	 * are provided as informational only and may be asked at runtime to see what options are
	 * configured.
	 * 
	 * @param appContext
	 */
	public static AppEnvironment initialize(Context appContext) {
		AppEnvironment env = new AppEnvironment();
		// Permission results are captured once here and are not refreshed if grants change later.
		env.internetPermissions = (appContext.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED);
		env.locationPermissions = (appContext.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
		
		// Zero means no extra match flags for the service query.
		int flags = 0;
		
		Intent serviceIntent = new Intent(appContext, SASCollectorIntentService.class);
		
		List<ResolveInfo> resolveAds = appContext.getPackageManager().queryIntentServices(serviceIntent, flags);
	    
		// True only when the manifest declares SASCollectorIntentService so the package manager
		// resolves it. A null or empty result counts as not declared.
		env.sdkIntentService = (resolveAds != null && resolveAds.size() > 0);
		
		// Test for Google Play Services
		try {
			// These probes run before GoogleApiAvailability is called. If any class is missing,
			// the availability check is skipped and playServices stays false.
			Class.forName("com.google.android.gms.common.GoogleApiAvailability");
			Class.forName("com.google.android.gms.location.LocationServices");
			Class.forName("com.google.android.gms.location.GeofencingClient");

			// check that Google Play Services are available on this device
			env.playServices = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS);
		} catch(ClassNotFoundException e) {
			SLog.d(TAG, "Play Services not available due to ClassNotFoundException: "+e.getLocalizedMessage());
		}

		// This log runs before the Jetpack and GSON checks, so it omits those two values.
		SLog.d(TAG, "AppEnvironment initialized.  Internet=%s Location=%s PlayServices=%s SDKIntentService=%s", env.internetPermissions, env.locationPermissions, env.playServices, env.sdkIntentService);
		// Test for Jetpack Fragments
		try {
			Class.forName("androidx.fragment.app.FragmentActivity");
			env.jetpackFragments = true;
		} catch (ClassNotFoundException e) {
			SLog.d(TAG, "Jetpack fragments not available.");
			env.jetpackFragments = false;
		}

		// test for GSON
		try {
			Class.forName("com.google.gson.GsonBuilder");
			env.gsonAvailable = true;
		} catch (ClassNotFoundException e) {
			// gsonAvailable keeps its false default when the class is absent.
			SLog.d(TAG, "GsonBuilder class not available.");
		}

		return env;
	}

	private boolean gsonAvailable = false;
	private boolean internetPermissions = false;
	private boolean jetpackFragments = false;
	private boolean locationPermissions = false;
	private boolean playServices = false; 
	private boolean sdkIntentService = false;

	/**
	 * Instances come only from initialize, which fills every flag.
	 */
	private AppEnvironment() {
		// intentionally private
	}
	
	/**
	 * @return Whether the GSON library is available.
	 */
	public boolean hasGSONAvailable() {
		return gsonAvailable;
	}
	
	/**
	 * @return Whether the Manifest contains the INTERNET permission.
	 */
	public boolean hasInternetPermissions() {
		return internetPermissions;
	}
	
	/**
	 * @return Whether Jetpack Fragments are available.
	 */
	public boolean hasJetpackFragments() {
		return jetpackFragments;
	}
	
	/**
	 * 
	 * @return Whether play services are available for geofencing.
	 */
	public boolean hasPlayServices() {
		return playServices;
	}
	
	/**
	 * @return Whether the SDK Intent Service is configured in the manifest.
	 */
	public boolean hasSDKIntentService() {
		return sdkIntentService;
	}

}
