package com.ralnoro.mkt.mobile.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralnoro.mkt.mobile.sdk.iam.SASMobileMessagingDelegate2;

import java.util.List;
import java.util.Map;

/**
 * The SASCollector provides access to the Mobile Marketing SDK.
 * Use {@link #getInstance()} to obtain the shared collector.
 * 
 * @see SASCollectorEvent
 */

public class SASCollector {

	public static final String IDENTITY_TYPE_EMAIL = "email_id";
	public static final String IDENTITY_TYPE_LOGIN = "login_id";
	public static final String IDENTITY_TYPE_CUSTOMER_ID = "customer_id";
	
	@SuppressWarnings("unused")
	protected final static String TAG = SASCollector.class.getSimpleName();
	
	private static SASCollector instance;

	SASCollector() {
	}

	public static SASCollector getInstance() {
		if(instance == null)
			instance = new InternalSingleton(){};
		return instance;
	}

	/**
	 * 
	 * Must be called before the collector is used.
	 * 
	 * @param context
	 *
	 */
	public void initialize(Context context) {}
	
	/**
	 * Call this method to shutdown collection.
	 */
	public void shutdown() {}

	/**
	 * Call this method to shutdown collection and detach the current identity.
	 */
	public void shutdownAndDetachIdentity(DetachIdentityCallback callback) {}

	/**
	 * Call this method to detach the current identity.
	 */
	public void detachIdentity(DetachIdentityCallback callback) {}

	/**
	 * See {@link #shutdownAndDetachIdentity(DetachIdentityCallback)} and {@link #detachIdentity(DetachIdentityCallback)}
	 */
	public static interface DetachIdentityCallback {
		public void onComplete(boolean success);
		
	}

	/**
	 * Start monitoring location for Geofences.
	 */
	public void startMonitoringLocation() {}
	
	public boolean isInitialized() {
		return false;
	}
	
	public void disableLocationMonitoring() {}
	
	/**
	 * Collects a SASCollectorEvent for processing.
	 * 
	 * @param event The event to add to the Collectors internal buffers for processing.  
	 * 
	 * @see SASCollectorEvent
	 */
	public void addAppEvent(SASCollectorEvent event) {}

	/**
	 * 
	 * @param events A collection of events to add.
	 * @see SASCollector#addAppEvent(SASCollectorEvent)
	 */
	public void addAppEvents(List<SASCollectorEvent> events) {}

	/**
	 * 
	 * @param eventKey The event name.
	 * @param attributes A name/value pair.
	 * 
	 * @see SASCollector#addAppEvent(SASCollectorEvent)
	 */
	public void addAppEvent(String eventKey, Map<String, String> attributes) {}

	/**
	 * @param callback Callback for delivered events.
	 *
	 * @see EventCallback
	 */
	public void setEventCallback(EventCallback callback) {}
	
	public static interface EventCallback {
		void eventDelivered(String eventKey);
	};


	/**
	 * Set a user id and its type for session logging.
	 * 
	 * @param customerId The customer id for session data.
	 * @param customerIdType Customer ID Type to use for tracking.
	 */
	public void identity(String customerId, String customerIdType, IdentityCallback callback) {}

	/**
	 * Used to track an identity at an application point of interest.
	 */
	public void identityWithType(String identity, String identityType) {}

	public static interface IdentityCallback {
		public void onComplete(boolean success);
	}
	
	public void identity(String customerId, String customerIdType, IdentityCallbackWithMessage callback) {}

	public static interface IdentityCallbackWithMessage {
		public void onComplete(boolean success, String message);
	}

	/**
	 * Call this method when you view a new page.
	 * 
	 * @param pageName The name of the page you are viewing.
	 */
	public void newPage(String pageName) {}
	
	/**
	 * 
	 * Return the session parameter, otherwise a null may be returned.
	 * 
	 * @return String The session parameter to be used.
	 */
	public String getSessionBindingParameter() {
		return null;
	}
	
	
	/**
	 * Get the original URL decorated with our tracking parameter to bind 
	 * all of the subpages for the same session.
	 * 
	 * @param url The original URL.
	 * @return The URL to be used.
	 */
	public String getDecoratedWebSessionURL(String url) {
		return null;
	}

	/**
	 * Register for mobile message (push notifications).
	 *
	 * @param senderId The sender id to register with.
	 */
	public void registerForMobileMessages(String senderId) {}

	/**
	 * Register for a push token to get mobile offer (push notifications).
	 *
	 * @param senderId The sender id to register with.
	 */
	public void registerForMobileMessages(String senderId, TokenRegistrationCallback callback) {}
	
	/**
	 * Callback for push token registration.
	 */
	public static interface TokenRegistrationCallback {
		public void onComplete(boolean tokenChanged);
	}


	/**
	 * @param val Whether to use local resource files.
	 */
	public void useLocalResources(boolean val) {}


	/**
	 * @param val Whether to use local resource files.
	 * @param pathOnDisk Where to find the files to use
	 */
	public void useLocalResourcesForSpots(boolean val, String pathOnDisk) {}

	/**
	 * Returns a String with the DeviceID.
	 */
	public String getDeviceID() {
		return null;
	}

	/**
	 * Reset the device id that was generated for this application.
	 */
	public void resetDeviceID() {}

	/**
	 * Set the application version in the tracking information.
	 *
	 * @param applicationVersion Version string.
	 */
	public void setApplicationVersion(String applicationVersion) {}

	/**
	 * Get the application version string.
	 */
	public String getApplicationVersion() {
		return null;
	}

	/**
	 * Set the application id in the tracking information.
	 *
	 * @param applicationID ID string.
	 */
	public void setApplicationID(String applicationID) {}

	/**
	 * Get the application id string.
	 */
	public String getApplicationID() {
		return null;
	}

	/**
	 * Sets the tenant id string.
	 *
	 * @param tenantID information.
	 */
	public void setTenantID(String tenantID) {}

	/**
	 * Get the tenant id string.
	 */
	public String getTenantID() {
		return null;
	}

	/**
	 * Set an external SASMobileMessagingDelegate2 object to handle certain push notification messages.  See {@link SASMobileMessagingDelegate2} docs for
	 * more info.
	 *
	 * @param delegate An external object that can handle push notification actions & inapp-messages.
	 */
	public void setMobileMessagingDelegate2(SASMobileMessagingDelegate2 delegate) {}

	/**
	 * Returns the object registered via setMobileMessagingDelegate2 or null if one has not been set.
	 */
	public SASMobileMessagingDelegate2 getMobileMessagingDelegate2() {
		return null;
	}

	/**
	 * Set the tag server URL.  Can be used to override the built-in property.
	 */
	public void setTagServer(String tagServer) {}

	/**
	 * Get the tag server URL.
	 */
	public String getTagServer() {
		return null;
	}

	/**
	 * Set resource id for icon to use.
	 *
	 * @param resource The id for the icon resource to use for mobile messaging (push notifications).
	 */
	public void setMobileMessagingIcon(int resource) {}

	/**
	 * Set color used to draw the icon for mobile messaging (push notifications).
	 *
	 * @param color Set color used to draw the icon for mobile messaging (push notifications).
	 */
	public void setMobileMessagingIconColor(int color) {}

	/**
	 * Set the notification channel id if you need to use one other than the default.
	 *
	 * @param channelID The channel id.
	 */
	public void setPushNotificationChannelId(String channelID) {}

	/**
	 * Call this method from Launch Activity onConfigurationChanged method to address orientation changes.
	 *
	 * @param newConfig The new device configuration.
	 */
	public void onConfigurationChanged(Configuration newConfig) {}


	/**
	 * Handle an incoming push message and process it accordingly.
	 *
	 * @param extras Payload to process.
	 *
	 * @return True if the payload was processed by the SDK, otherwise false.
	 */
	public boolean handleMobileMessage(Bundle extras) { return false; }


	/**
	 * Handle an incoming push message and process it accordingly.
	 *
	 * @param data Payload for mobile message.
	 *
	 * @return True if the payload was processed by the SDK, otherwise false.
	 */
	public boolean handleMobileMessage(Map<String, String> data) { return false; }


	/**
	 * Set callback for important geofence events.
	 *
	 * @param callback GeofenceCallback instance.
	 */
	public void setGeofenceCallback(GeofenceCallback callback) {}

	/**
	 * See {@link #setGeofenceCallback(GeofenceCallback)}
	 */
	public static interface GeofenceCallback {
		public void geofenceEntered(String id);
		public void geofenceExited(String id);
		public void beaconDiscovered(String regionIdentifier, short major, short minor);
	}
}
