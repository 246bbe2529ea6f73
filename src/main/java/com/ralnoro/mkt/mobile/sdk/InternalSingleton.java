/*
 * Holds the SDK's runtime state, meaning configuration, device identity, session data and one
 * shared executor, and turns public collector calls into background tasks. initialize must succeed
 * first. It resolves the Application, loads properties from the classpath or the assets folder,
 * fixes the device ID and its seed, starts the offline event thread and the activity lifecycle
 * listener, and only then sets the initialized flag. Most other methods check that flag and
 * otherwise log and do nothing. Events pass through addAppEventInternal into a QueueEventTask,
 * while identity, token, detach and storage work run as their own tasks on the same executor.
 * Persistent choices such as device ID, icon, channel and the location flag live in
 * SharedPreferences, and shutdown clears the flag and stops the event thread, beacon scan and
 * lifecycle callbacks.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.beacon.Beacon;
import com.ralnoro.mkt.mobile.sdk.beacon.BeaconScan;
import com.ralnoro.mkt.mobile.sdk.beacon.BeaconScanFactory;
import com.ralnoro.mkt.mobile.sdk.beacon.BeaconScanListener;
import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;
import com.ralnoro.mkt.mobile.sdk.domain.AppEnvironment;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent.SessionIndicator;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;
import com.ralnoro.mkt.mobile.sdk.iam.MobileMessageHelper;
import com.ralnoro.mkt.mobile.sdk.iam.SASMobileMessagingDelegate2;
import com.ralnoro.mkt.mobile.sdk.id.IDProvider;
import com.ralnoro.mkt.mobile.sdk.id.UUIDProvider;
import com.ralnoro.mkt.mobile.sdk.loc.GeofenceManager;
import com.ralnoro.mkt.mobile.sdk.loc.LocationHelper;
import com.ralnoro.mkt.mobile.sdk.offline.OfflineEventManager;
import com.ralnoro.mkt.mobile.sdk.tasks.BaseSASCollectorTask;
import com.ralnoro.mkt.mobile.sdk.tasks.CleanRemoteImagesTask;
import com.ralnoro.mkt.mobile.sdk.tasks.DetachIdentity;
import com.ralnoro.mkt.mobile.sdk.tasks.IdentityTask;
import com.ralnoro.mkt.mobile.sdk.tasks.QueueEventTask;
import com.ralnoro.mkt.mobile.sdk.tasks.SASCollectorExecutor;
import com.ralnoro.mkt.mobile.sdk.tasks.SecureStorageTask;
import com.ralnoro.mkt.mobile.sdk.tasks.UpdateToken;
import com.ralnoro.mkt.mobile.sdk.util.SLog;
import com.ralnoro.mkt.mobile.sdk.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The concrete collector returned by SASCollector.getInstance(); it also receives beacon-in-range
 * callbacks from the beacon scans it schedules.
 */
public class InternalSingleton extends SASCollector implements BeaconScanListener {

	/**
	 * Android API level M (23).
	 */
	public static final int RUNTIME_VERSION_MIN = Build.VERSION_CODES.M;
	
	/**
	 * Set from the local.resources.path.for.spots option during initialize, or by
	 * useLocalResourcesForSpots, which nulls it whenever the flag is false.
	 */
	private String localResourcesPathForSpots;
	private boolean useLocalResourcesForSpots;
	private SASCollector.EventCallback eventCallback;
	/**
	 * Merged configuration; values from the properties file arrive trimmed and non-blank, while
	 * the setters write their values directly.
	 */
	private Properties config;
	/**
	 * True only between the end of a successful initialize and a shutdown; a failure during
	 * initialize resets it to false.
	 */
	private AtomicBoolean initialized = new AtomicBoolean(false);
	private Application application = null;
	private SASCollectorExecutor executor;
	private ActivityLifecycleListener activityListener = null;
	/**
	 * Comes from preferences, the static.device.id option, or a fresh ID; its first and last two
	 * characters must be hex digits for the seed computation.
	 */
	private String deviceId = null;
	private IDProvider idProvider = null;
	private SessionData sessionData = null;
	private AppEnvironment appEnvironment = null;
    private SASMobileMessagingDelegate2 mobileMessagingDelegate2;
	private SharedPreferences sharedPreferences = null;
	private LocationHelper locationHelper;
	private GeofenceCallback geofenceCallback;
	private boolean disableAppRelaunchOnNotificationOpen;
	private boolean disableFocusTracking;
	private JsonHandler jsonHandler;
	private MobileMessageHelper mobileMessageHelper;
    /**
     * Returned by getRemoteRetries; starts as 500 and 1000 and can be replaced by the
     * remote.retries option or setRemoteRetries.
     */
    private List<Integer> remoteRetries;
	private File remoteFilesDir;
    /**
     * Static, so it is shared by every instance; non-null means a scan is scheduled, and
     * enableBeaconScan refuses to start a second one.
     */
    private static ScheduledFuture<?> beaconScanFuture;
	
	private static final String PROPERTY_KEY_TENANT_ID = "tenant.id";
	private static final String PROPERTY_KEY_TAG_SERVER = "tag.server";
	private static final String PROPERTY_KEY_APPLICATION_VERSION = "application.version";
	private static final String PROPERTY_KEY_APPLICATION_ID = "application.id";
	public static final String PROPERTY_KEY_GEOFENCE_RESPONSIVENESS = "geofence.responsiveness";
	private static final String PROPERTY_KEY_LOCATION_MONITORING_DISABLED = "location.monitoring.disabled";

	/**
	 * Executor, session data, ID provider and config are created here so their getters return
	 * objects even before initialize runs.
	 */
	InternalSingleton() {
		executor = new SASCollectorExecutor();
		sessionData = new SessionData();
		idProvider = new UUIDProvider();
		config = new Properties();
        remoteRetries = Arrays.asList(500, 1000);
        useLocalResourcesForSpots = false;
	}

	/**
	 * Returns null both before the collector instance exists and when it is a different subclass;
	 * callers that chain get() directly rely on the instance being this class.
	 */
	public static InternalSingleton get() {
		SASCollector sasCollector = SASCollector.getInstance();
		if (sasCollector == null) {
			SLog.e(TAG, "SASCollector instance not initialized.");
			return null;
		} else if (sasCollector instanceof InternalSingleton) {
			return (InternalSingleton) sasCollector;
		} else {
			SLog.e(TAG, "Unexpected SASCollector class: " + sasCollector.getClass().getName());
			return null;
		}
	}

	/**
	 * Submits to the common executor of the current instance, so it needs get() to return
	 * non-null.
	 */
	public static void exec(BaseSASCollectorTask task) {
		InternalSingleton.get().getCommonExecutor().execute(task);
	}

	protected void setConfigurationOption(String name, String value) {
		config.setProperty(name, value);
	}

	public String getConfigurationOption(String name, String defaultValue) {
		return config.getProperty(name, defaultValue);
	}

	/**
	 * Falls back to the default when the key is absent or unparseable; for example "abc" logs a
	 * warning and yields defaultValue.
	 */
	public int getConfigurationOptionAsInt(String name, int defaultValue) {
		String value = getConfigurationOption(name, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException ex) {
			SLog.w(TAG, "Unexpected integer configuration value " + name + "=" + value);
			return defaultValue;
		}
	}

	/**
	 * Boxed variant of the integer lookup that logs a parse failure as an error; a null default is
	 * returned as null.
	 */
	public Integer getIntegerConfigurationOption(String name, Integer defaultValue) {
		String value = null;
		try {
			value = config.getProperty(name, null);
			if (value == null) {
				return defaultValue;
			}
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			SLog.e(TAG, "Error parsing expected integer in configuration property " + name + " " + value);
			return defaultValue;
		}
	}

	/**
	 * Copies each entry trimmed, for example " 12 " becomes "12"; blank or whitespace-only values
	 * are skipped, so any value already in config for that key stays.
	 */
	protected void loadConfigurationOptions(Properties properties) {
		for (String propertyName : properties.stringPropertyNames()) {
			String value = properties.getProperty(propertyName);
			if (value != null && value.trim().length() > 0) {
				config.setProperty(propertyName, properties.getProperty(propertyName).trim());
			} else {
				SLog.w(TAG, "Discarding invalid configuration " + propertyName + "=" + value);
			}
		}
	}

    /**
     * Returns true unconditionally, so the early returns guarded by it are never taken.
     */
    public static boolean checkVersion() {
        return true;
    }
	
	/**
	 * super.initialize runs when already initialized or after the try block completes or fails;
	 * the early returns for a null context, an unsupported context, missing internet permission or
	 * missing GSON skip it and leave the flag false.
	 */
	@Override
	public void initialize(Context context) {
		SLog.api("initialize", context);
        if (context == null) {
            SLog.e(TAG,"Context is null, unable to initialize.");
            return;
        }
        if (!checkVersion()) {
            return;
        }
		if (isInitialized()) {
			SLog.w(TAG, "SASCollector already initialized.");
		} else {
			try {
				SLog.d(TAG, "SASCollector initializing (%s)", context);
				// An Activity is reduced to its Application; any other Context type stops
				// initialization here.
				if (context instanceof Activity) {
					this.application = ((Activity) context).getApplication();
				} else if (context instanceof Application) {
					this.application = (Application) context;
				} else {
					SLog.e(TAG, "Context is neither Application nor Activity, unable to initialize.");
					return;
				}
				appEnvironment = AppEnvironment.initialize(application);
				
				// Remove old unencrypted geofence data
				sharedPreferences = application.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
				if (sharedPreferences.contains("geofences")) {
					SLog.w(TAG, "Removing unencrypted geofence data.");
					sharedPreferences.edit().remove("geofences").apply();
				}
				
				// Returning here leaves initialized false, so every gated method stays inert.
				if (!appEnvironment.hasInternetPermissions()) {
					SLog.e(TAG, "SASCollector SDK failed to initialized: App does not have internet permissions.");
					return;
				}
				if (!appEnvironment.hasGSONAvailable()) {
					SLog.e(TAG, "GSON Parsing library not available, please include it in your project dependencies.");
					return;
				}
				
				// The classpath resource takes precedence and the assets file is the fallback; if
				// the asset cannot be opened, the IOException is logged and initialization
				// continues with whatever setters already stored.
				try {
					InputStream propertyStream = this.getClass().getClassLoader()
							.getResourceAsStream("SASCollector.properties");
					Properties properties = new Properties();
					if (propertyStream != null) {
						SLog.i(TAG, "Loading configuration from classpath SASCollector.properties");
						try (InputStream in = propertyStream) {
							properties.load(in);
						}
					} else {
						propertyStream = application.getAssets().open("SASCollector.properties",
								AssetManager.ACCESS_STREAMING);
						SLog.i(TAG, "Loading configuration from assets/SASCollector.properties");
						try (InputStream in = propertyStream) {
							properties.load(in);
						}
					}

					SLog.i(TAG, "Properties (" + properties.size() + "):");
					for (String key : properties.stringPropertyNames()) {
						SLog.i(TAG, key + "=" + properties.getProperty(key));
					}

					loadConfigurationOptions(properties);

					// Queued after loading, so the tenant ID it receives is the one from the file,
					// or null if the file lacks it.
					getCommonExecutor().execute(new SecureStorageTask(getTenantID()));

				} catch (IOException e) {
					SLog.e(TAG, "Unable to load SASCollector.properties configuration file.", e);
				}

				// Invalid configuration is only logged; initialization continues regardless.
				if (!isConfigurationValid()) {
					SLog.e(TAG, "Configuration is invalid.");
				}

				// These flags are on only for the exact lowercase string "true"; "TRUE" or "yes"
				// leave them off.
				disableAppRelaunchOnNotificationOpen = getConfigurationOption("apprelaunch.disabled.on.notification.open", "false").equals("true");
				disableFocusTracking = getConfigurationOption("disable.focus.tracking", "false").equals("true");

				useLocalResourcesForSpots = getConfigurationOption("use.local.resources.for.spots", "false").equals("true");
				localResourcesPathForSpots = getConfigurationOption("local.resources.path.for.spots", null);

                // The option is parsed only when present and non-empty; otherwise the defaults
                // from the constructor remain.
                String retryTimes = getConfigurationOption("remote.retries", "");
                if(!retryTimes.isEmpty()){
                    remoteRetries = getRetryTimesAsList(retryTimes);
                }

				// Precedence is stored ID, then static.device.id, then a generated ID; only the
				// generated one is persisted and marks a first session, and the static branch
				// leaves the first-session flag untouched.
				deviceId = sharedPreferences.getString("device.id", null);
				if (deviceId == null) {
					deviceId = getConfigurationOption("static.device.id", null);
					if (deviceId == null) {
						deviceId = idProvider.generateID();
                        SLog.d(TAG, "Generated new device ID: %s", deviceId);
						sharedPreferences.edit().putString("device.id", deviceId).apply();
						getSessionData().setFirstSession(true);
					} else {
						SLog.i(TAG, "Using static device ID: " + deviceId);
					}

				} else {
					SLog.d(TAG, "DeviceID from SharedPreferences: %s", deviceId);
					getSessionData().setFirstSession(false);
				}

				// The seed packs the first and last two hex characters into 16 bits; for an ID
				// starting "3f" and ending "a9" it is 0x3f << 8 | 0xa9 = 0x3fa9 = 16297. Non-hex
				// characters throw and fall into the catch below.
				int highByte = Integer.parseInt(deviceId.substring(0, 2), 16);
				highByte <<= 8;
				int lowByte = Integer.parseInt(deviceId.substring(deviceId.length() - 2), 16);
				sessionData.setDeviceIdSeed(highByte | lowByte);
				SLog.d(TAG, "DeviceID seed is %04x", sessionData.getDeviceIdSeed());

				// The event store is initialized before the offline event thread starts consuming
				// from OfflineEventManager.
				EventsDataSource.initialize(application);

				Thread offlineEventThread = new Thread(OfflineEventManager.getInstance(),
						"SASCollector Event Thread");
				offlineEventThread.start();

				// Registered before the flag is set, so gated methods such as
				// onConfigurationChanged always find a listener once isInitialized is true.
				activityListener = new ActivityLifecycleListener(application);
				application.registerActivityLifecycleCallbacks(activityListener);
				
				locationHelper = new LocationHelper();
				
				// Set only after the listener, the location helper and the event thread exist.
				initialized.set(true);
				SLog.d(TAG, "SASCollector initialized.");
				
				// when initialized from an Activity, register it as the current activity
				if (context instanceof Activity) {
					Activity activity = (Activity) context;
					activityListener.setCurrentActivity(activity, true);
				}
				
				// Remote files are kept under the app cache in sas/remote_files; the cleanup task
				// is queued on the common executor.
				File cacheDir = new File(context.getCacheDir(), "sas");
				remoteFilesDir = new File(cacheDir, "remote_files");
				getCommonExecutor().execute(new CleanRemoteImagesTask());
			} catch (Exception e) {
				initialized.set(false);
				SLog.e(TAG,
						"Error initializing SASCollector: " + e.getClass().getSimpleName() + " " + e.getMessage());
			}
		}
		super.initialize(context);
	}

	/**
	 * Created on first use and reused afterwards.
	 */
	public MobileMessageHelper getMobileMessageHelper() {
		if (mobileMessageHelper == null) {
			mobileMessageHelper = new MobileMessageHelper();
		}
		return mobileMessageHelper;
	}

	/**
	 * Created on first use and reused afterwards.
	 */
	public JsonHandler getJsonHandler() {
		if (jsonHandler == null) {
			jsonHandler = new JsonHandler();
		}
		return jsonHandler;
	}

	@Override
	public String getApplicationID() {
		return getConfigurationOption(PROPERTY_KEY_APPLICATION_ID, null);
	}

	@Override
	public void setApplicationID(String applicationID) {
		SLog.api("setApplicationID", applicationID);
		// The argument must be non-null because trim is called on it.
		setConfigurationOption(PROPERTY_KEY_APPLICATION_ID, applicationID.trim());
	}

	@Override
	public String getApplicationVersion() {
		// An explicit application.version option wins; otherwise the package versionCode is
		// returned as text, for example 42 becomes "42". This needs application to be set, which
		// happens in initialize.
		String applicationVersion = getConfigurationOption(PROPERTY_KEY_APPLICATION_VERSION, null);
		if (applicationVersion == null) {
			try {
				PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
				return "" + packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				return "unknownVersion";
			}
		} else {
			return applicationVersion;
		}
	}

	@Override
	public void setApplicationVersion(String applicationVersion) {
		SLog.api("setApplicationVersion", applicationVersion);
		// Stored as given, without trimming.
		setConfigurationOption(PROPERTY_KEY_APPLICATION_VERSION, applicationVersion);
	}

	@Override
	public String getTagServer() {
		return getConfigurationOption(PROPERTY_KEY_TAG_SERVER, null);
	}

	@Override
	public void setTagServer(String tagServer) {
		SLog.api("setTagServer", tagServer);
		setConfigurationOption(PROPERTY_KEY_TAG_SERVER, tagServer.trim());
	}

	@Override
	public String getTenantID() {
		return getConfigurationOption(PROPERTY_KEY_TENANT_ID, null);
	}

	@Override
	public void setTenantID(String tenantID) {
		SLog.api("setTenantID", tenantID);
		// The storage task receives the value as passed, while config stores the trimmed value; a
		// null argument throws at trim after the task is queued.
		getCommonExecutor().execute(new SecureStorageTask(tenantID));
		setConfigurationOption(PROPERTY_KEY_TENANT_ID, tenantID.trim());
	}

	@Override
	public void addAppEvent(String eventName, Map<String, String> parameters) {
		SLog.api("addAppEvent", eventName, parameters);
		addAppEventInternal(new SASCollectorEvent(eventName, parameters));
	}

    /**
     * Each single-event overload wraps its event in a one-element list and funnels into the list
     * form.
     */
    public void addAppEventInternal(String eventName, Map<String, String> parameters) 
    {
    	List<SASCollectorEvent> events = Arrays.asList(new SASCollectorEvent(eventName, parameters));
        addAppEventInternal(events, SessionIndicator.NONE);
    }

	public void addAppEventInternal(SASCollectorEvent event) {
		List<SASCollectorEvent> events = Arrays.asList(event);
		addAppEventInternal(events, SessionIndicator.NONE);
	}

	public void addAppEventInternal(SASCollectorEvent event, SessionIndicator sessionIndicator) {
		List<SASCollectorEvent> events = Arrays.asList(event);
		addAppEventInternal(events, sessionIndicator);
	}

	/**
	 * A null list is discarded with the same not-initialized warning; accepted lists become one
	 * QueueEventTask on the common executor.
	 */
	public void addAppEventInternal(List<SASCollectorEvent> events, SessionIndicator sessionIndicator) {
		if (isInitialized() && events != null) {
			exec(new QueueEventTask(events, sessionIndicator));
		} else {
			SLog.w(TAG, "SASCollector is not initialized, discarding events");
		}
	}

	@Override
	public void addAppEvent(SASCollectorEvent event) {
		SLog.api("addAppEvent", event);
		addAppEventInternal(event, SessionIndicator.NONE);
	}

	@Override
	public void addAppEvents(List<SASCollectorEvent> events) {
		SLog.api("addAppEvents", events);
		addAppEventInternal(events, SessionIndicator.NONE);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		SLog.api("onConfigurationChanged", configuration);

		if (isInitialized()) {
			activityListener.ignoreActivityReload();
		}
	}

	@Override
	public boolean isInitialized() {
		return initialized.get();
	}

	@Override
	public void resetDeviceID() {
		SLog.api("resetDeviceID");
		if (isInitialized()) {
			SLog.d(TAG, "Resetting Device ID");
			deviceId = idProvider.generateID();
            SLog.d(TAG, "Generated new device ID: %s", deviceId);
			getSessionData().setFirstSession(true);
			sharedPreferences.edit().putString("device.id", deviceId).apply();
			sessionData.clear();
			int highByte = Integer.parseInt(deviceId.substring(0, 2), 16);
			highByte <<= 8;
			int lowByte = Integer.parseInt(deviceId.substring(deviceId.length() - 2), 16);
			sessionData.setDeviceIdSeed(highByte | lowByte);
			sessionData.clearLastIdentity();
		} else {
			SLog.w(TAG, "SASCollector is not initialized, device ID will not be reset.");
		}
	}

	@Override
	public void identityWithType(String value, String type) {
		SLog.dapi("identityWithType", type, value);
		if (getSessionData().identityUnchanged(type, value)) {
			SLog.w(TAG, "Discarding duplicate identity %s %s", type, value);
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("logon_type", type);
			params.put("logon_value", value);

			getSessionData().setLastIdentity(type, value);
			get().addAppEventInternal("identity", params);
		}
	}

	/**
	 * Track a virtual page view
	 * @param uri for tracking the page view
	 */
	@Override
	public void newPage(String uri) {
		SLog.api("newPage", uri);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uri", uri);

		try {
			// Parsing is used only as validation; for example "a b" fails because of the space, so
			// it is logged and no load event is queued.
			new URI(uri);
			get().addAppEventInternal("load", params);
		} catch (URISyntaxException ex) {
			SLog.e(TAG, "Invalid URI (%s) :: %s", uri, ex.getMessage());
		}
	}

	/**
	 * Null before initialize, because the listener is created there.
	 */
	public Activity getCurrentActivity() {
		return activityListener != null ? activityListener.getCurrentActivity() : null;
	}

	@Override
	public void registerForMobileMessages(String registrationId) {
		registerForMobileMessages(registrationId, null);
	}

	@Override
	public void registerForMobileMessages(String registrationId, TokenRegistrationCallback handler) {
        SLog.api("registerForMobileMessages", registrationId);
		if (!checkVersion()) {
			if (handler != null) {
				handler.onComplete(false);
			}
			return;
		}
		if (!isInitialized()) {
			SLog.w(TAG, "SASCollector is not initialized, unable to register for mobile messages.");
			if (handler != null) {
				handler.onComplete(false);
			}
		} else {
			getCommonExecutor().execute(new UpdateToken(registrationId, getDeviceID(), getApplicationID(), handler));
		}
	}

	@Override
	public void setMobileMessagingIcon(int iconResourceId) {
		SLog.api("setMobileMessagingIcon", iconResourceId);
		if (isInitialized()) {
			// sharedPreferences is assigned in initialize, so this and the other preference writes
			// below are gated on the flag.
			sharedPreferences.edit().putInt("mobile.message.icon.resource", iconResourceId).apply();
        }
		else {
			SLog.w(TAG,"SASCollector is not initialized, unable to set mobile messaging icon.");
        }
	}
	
	@Override
	public void setMobileMessagingIconColor(int colorValue) {
		if (isInitialized()) {
			sharedPreferences.edit().putInt("mobile.message.icon.color.resource", colorValue).apply();
		} else {
			SLog.w(TAG, "SASCollector is not initialized, unable to set push notification icon color.");
		}
	}
	
    @Override
    public void setPushNotificationChannelId(String channelId) {
        SLog.api("setPushNotificationChannelId", channelId);
        if (isInitialized()) {
            sharedPreferences.edit().putString("push.notification.channel.id", channelId).apply();
        }
        else {
            SLog.w(TAG,"SASCollector is not initialized, unable to set push notificiation channel.");
        }
    }
    
	@Override
	public boolean handleMobileMessage(Bundle mobileMessage) {
        SLog.api("handleMobileMessage", mobileMessage);
		// Extracts the MobileMessage string from the bundle and delegates to the map form.
		return handleMobileMessage(Collections.singletonMap("MobileMessage", mobileMessage.getString("MobileMessage")));
    }

	@Override
	public boolean handleMobileMessage(Map<String, String> mobileMessage) {
        SLog.api("handleMobileMessage", mobileMessage);
		if (!checkVersion()) {
			return false;
		}

		boolean result = false;

		try {
			if (isInitialized()) {
				String messageBody = mobileMessage.get("MobileMessage");
				if (messageBody != null) {
					SLog.d(TAG, "Push data: " + messageBody);
					JsonHandler jsonHandler = new JsonHandler();
					PushData parsedMobileMessage = jsonHandler.fromJson(messageBody, PushData.class);

					if (parsedMobileMessage == null) {
						SLog.w(TAG, "Failed to parse PushData from mobile message.");
						return false;
					}
					if (parsedMobileMessage.template != null) {
						SLog.d(TAG, "Processing mobile message with template "
								+ parsedMobileMessage.template);
						// The spot ID joins the application ID and the template with an
						// underscore, for example "app1_creative.pushNotification".
						String spotId = String.format("%s_%s", SASCollector.getInstance().getApplicationID(),
								parsedMobileMessage.template);
						Map<String, String> params = new HashMap<>();
						if (parsedMobileMessage.creativeId != null)
							params.put("creative_id", parsedMobileMessage.creativeId);
						if (parsedMobileMessage.taskId != null)
							params.put("task_id", parsedMobileMessage.taskId);
						params.put("spot_id", spotId);

						// In-app templates are matched case-sensitively; the spot_change event is
						// queued before the helper displays the message.
						if ("creative.mobileInAppMessage.large".equals(parsedMobileMessage.template) ||
								"creative.mobileInAppMessage.small".equals(parsedMobileMessage.template)) {
							get().addAppEventInternal("spot_change", params);
							get().getMobileMessageHelper().handleInAppMessage(application, parsedMobileMessage, messageBody);
							result = true;
						} else if ("creative.pushNotification".equalsIgnoreCase(parsedMobileMessage.template)) {
							params.put("mobile_platform", DeviceAndApplicationInfoHelper.getDevicePlatform());
							get().addAppEventInternal(new SASCollectorEvent("spot_change", params), SessionIndicator.NO_NEW_SESSION);
							get().getMobileMessageHelper().handlePushNotification(application, parsedMobileMessage, params);
							result = true;
						} else {
							SLog.w(TAG, "Unrecognized message template %s", parsedMobileMessage.template);
							result = true;
						}

					} else {
						SLog.e(TAG, "No template specified on message.");
						result = true;
					}

				} else {
					SLog.d(TAG, "Unrecognized bundle data for mobile message.");
				}
			} else {
				SLog.w(TAG, "SASCollector is not initialized, unable to process mobile message.");
			}
		} catch (Exception e) {
			SLog.w(TAG, "Unexpected exception processing mobile message: " + e.getClass().getSimpleName() + " " +
					e.getMessage());
		}
		return result;
	}

	@Override
	public void setMobileMessagingDelegate2(SASMobileMessagingDelegate2 mobileMessagingDelegate2) {
        SLog.api("setMobileMessagingDelegate2", mobileMessagingDelegate2);
		this.mobileMessagingDelegate2 = mobileMessagingDelegate2;
	}

	@Override
	public SASMobileMessagingDelegate2 getMobileMessagingDelegate2() {
		return mobileMessagingDelegate2;
	}

	@Override
	public void shutdown() {
		SLog.api("shutdown");
		if (isInitialized()) {
			initialized.set(false);
			OfflineEventManager.getInstance().stop();
			disableBeaconScan();
			application.unregisterActivityLifecycleCallbacks(activityListener);
			
			if (appEnvironment != null && appEnvironment.hasPlayServices()) {
				// Geofence clearing runs later on the common executor and only when Play services
				// are available; its errors are logged, not thrown.
				getCommonExecutor().execute(new BaseSASCollectorTask(){
					@Override
					public void run() {
						try {
							SLog.d(TAG, "Clearing active geofences...");
							GeofenceManager geofenceManager = new GeofenceManager();
							geofenceManager.clearGeofences(application);
							SLog.d(TAG, "Finished clearing active geofences.");
						} catch (Exception ex) {
							SLog.w(TAG, "Error clearing geofences: "+ex.getMessage());
						}
					}});
			} else {
				Log.d(TAG, "Play services not available, geofences will not be cleared.");
			}

			getSessionData().clear();
			SLog.d(TAG, "Shutdown.");
		} else {
			SLog.w(TAG, "SASCollector is not initialized, ignoring request to shutdown.");
		}
	}

	@Override
	public void startMonitoringLocation() {
		SLog.api("startMonitoringLocation");
		if (isInitialized()) {
			sharedPreferences.edit().putBoolean(PROPERTY_KEY_LOCATION_MONITORING_DISABLED, false).apply();
			locationHelper.requestLocationUpdate(application);
		} else {
			SLog.w(TAG, "SASCollector is not initialized, ignoring request to start location monitoring.");
		}
	}

	@Override
	public void disableLocationMonitoring() {
		SLog.api("disableLocationMonitoring");
		if (isInitialized()) {
			sharedPreferences.edit().putBoolean(PROPERTY_KEY_LOCATION_MONITORING_DISABLED, true).apply();
			locationHelper.resetState();
            disableBeaconScan();
			new GeofenceManager().clearGeofences(getApplication());
		} else {
			SLog.w(TAG, "SASCollector is not initialized, ignoring request to disable location monitoring.");
		}
	}

	/**
	 * Defaults to true when the preference was never written, so monitoring is off until
	 * startMonitoringLocation is called; an uninitialized collector also reports true.
	 */
	public boolean getLocationMonitoringDisabled() {
		if (isInitialized()) {
			return sharedPreferences.getBoolean(PROPERTY_KEY_LOCATION_MONITORING_DISABLED, true);
		} else {
			SLog.w(TAG, "SASCollector is not initialized, unable to determine location monitoring flag");
			return true;
		}
	}
	
	/**
	 * Used on focus gain; no update is requested while monitoring is disabled or before initialize
	 * has created the helper.
	 */
	public void notifyFocus(Activity activity) {
		if (!getLocationMonitoringDisabled() && locationHelper != null) {
			// activity gained focus, request location update
			locationHelper.requestLocationUpdate(activity);
		}
	}

	@Override
	public void detachIdentity(DetachIdentityCallback detachIdentityCallback) {
		SLog.api("detachIdentity", detachIdentityCallback);
		if (isInitialized()) {
			getSessionData().clearLastIdentity();
			final boolean detachDeviceAndPushToken = Boolean.parseBoolean(
					getConfigurationOption("use.cross.channel.detach", Boolean.FALSE.toString()));
			getCommonExecutor().execute(new DetachIdentity(deviceId, true, detachIdentityCallback, detachDeviceAndPushToken));
		} else {
			SLog.w(TAG, "SASCollector is not initialized, unable to detach identity.");
		}
	}

	@Override
	public void shutdownAndDetachIdentity(DetachIdentityCallback detachIdentityCallback) {
		SLog.api("shutdownAndDetachIdentity");
		if (isInitialized()) {
			shutdown();
			getSessionData().clearLastIdentity();
			final boolean detachDeviceAndPushToken = Boolean.parseBoolean(
					getConfigurationOption("use.cross.channel.detach", Boolean.FALSE.toString()));
			getCommonExecutor().execute(new DetachIdentity(deviceId, false, detachIdentityCallback, detachDeviceAndPushToken));
		} else {
			SLog.w(TAG, "SASCollector is not initialized, ignoring request to shutdown and unable to detach identity.");
		}
	}

    /**
     * Needs an initialized collector, a Bluetooth adapter and Bluetooth switched on; a
     * SecurityException is treated as Bluetooth being off.
     */
    public void enableBeaconScan(List<SimpleBeacon> beaconList, String geofenceId) {
        SLog.d(TAG, "enableBeaconScan");
        if (isInitialized()) {
            boolean bluetoothEnabled;
            try {
                BluetoothManager bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    SLog.e(TAG, "Unable to get BluetoothManager");
                    return;
                }

                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    SLog.e(TAG, "Unable to get BluetoothAdapter");
                    return;
                }

                bluetoothEnabled = bluetoothAdapter.isEnabled();
            } catch (SecurityException ex) {
                SLog.e(TAG, "Unable to start beacon scan: " + ex.getMessage());
                bluetoothEnabled = false;
            }

            if (bluetoothEnabled) {
                if (beaconScanFuture == null) {
                    BeaconScan beaconScan = BeaconScanFactory.newBeaconScan(beaconList, geofenceId, this);
                    // Starts immediately and repeats every beacon.frequency.seconds seconds, 20 by
                    // default, converted to milliseconds, so 20 gives a period of 20000.
                    beaconScanFuture = executor.scheduleAtFixedRate(beaconScan, 0,
                            getIntegerConfigurationOption("beacon.frequency.seconds", 20) * 1000L,
                            TimeUnit.MILLISECONDS);
                } else {
                    SLog.w(TAG, "Ignoring request to enable beacon scan, scan already in progress.");
                }
            } else {
                SLog.w(TAG, "Ignoring request to enable beacon scan, bluetooth is not enabled.");
            }
        } else {
            SLog.w(TAG, "Unable to enable beacon scan, SDK is not initialized");
        }
    }

    /**
     * cancel(false) lets a scan already running finish; the handle is cleared even when cancel
     * fails, so a later enableBeaconScan can schedule a new scan.
     */
    public void disableBeaconScan() {
        SLog.d(TAG, "disableBeaconScan");
        if (beaconScanFuture != null) {
            if (!beaconScanFuture.cancel(false)) {
                SLog.e(TAG,"Failed to cancel beacon scan.");
            }
            else {
                SLog.d(TAG, "Beacon scan canceled");
            }
            beaconScanFuture = null;
        }
    }

    @Override
    public void newBeaconInRange(String geofenceId, Beacon beacon) {
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("beacon_uuid", beacon.getUUID());
        attributes.put("beacon_major", beacon.getMajor().toString());
        attributes.put("beacon_minor", beacon.getMinor().toString());
        attributes.put("geofence_id", geofenceId);
        get().addAppEventInternal(new SASCollectorEvent("device_enter_beacon", attributes), SessionIndicator.NO_NEW_SESSION);
        if (geofenceCallback != null) {
            geofenceCallback.beaconDiscovered(beacon.getUUID(), beacon.getMajor(), beacon.getMinor());
        }
    }

    @Override
    public void identity(String value, String type, IdentityCallback identityCallback) {
		String errorMessage = baseIdentityCheck(value, type);
		if (errorMessage != null) {
			if (identityCallback != null) {
				identityCallback.onComplete(false);
			}
			return;
		}

		SLog.api("identity", value, type, identityCallback);
		if (getSessionData().identityUnchanged(type, value)) {
			SLog.w(TAG, "Discarding duplicate identity %s %s", type, value);
			if (identityCallback != null) {
				identityCallback.onComplete(true);
			}	
		} else {
			getSessionData().setLastIdentity(type, value);
			getCommonExecutor().execute(new IdentityTask(getApplication(), value, type, getDeviceID(), identityCallback));
		}
	}

	@Override
	public void identity(String value, String type, IdentityCallbackWithMessage identityCallbackWithMessage){
		String errorMessage = baseIdentityCheck(value, type);
		if (errorMessage != null) {
			if (identityCallbackWithMessage!=null) {
				identityCallbackWithMessage.onComplete(false,errorMessage);
			}
			return;
		}

		SLog.api("identity", value, type, identityCallbackWithMessage);
		if (getSessionData().identityUnchanged(type, value)) {
			SLog.w(TAG, "Discarding duplicate identity %s %s", type, value);
			if (identityCallbackWithMessage!=null) {
				identityCallbackWithMessage.onComplete(true,"Identity event is ignored as the type and value are the same as" +
						" the last time");
			}
		} else {
			getSessionData().setLastIdentity(type, value);
			getCommonExecutor().execute(new IdentityTask(getApplication(), value, type, getDeviceID(), identityCallbackWithMessage));
		}
	}

	/**
	 * Collapses whitespace around commas and parses each entry, so "500 , 1000,2000" gives [500,
	 * 1000, 2000]; any entry that fails to parse, such as "5x", makes the whole call return the
	 * current list. Leading and trailing spaces are already gone because configuration values are
	 * trimmed.
	 */
	private List<Integer> getRetryTimesAsList(String retryTimes) {
		retryTimes = retryTimes.replaceAll("\\s*,\\s*", ",");
		String[] intTimes = retryTimes.split(",");
		if(intTimes.length == 0){
			return null;
		}
		List<Integer> convertedTimes = new ArrayList<>(intTimes.length);
		try {
			for(String s : intTimes) {
				convertedTimes.add(Integer.parseInt(s));
			}
		}
		catch (Exception ex) {
			convertedTimes = remoteRetries;
		}
		return convertedTimes;
	}

	@Override
	public void setGeofenceCallback(GeofenceCallback callback) {
		SLog.api("setGeofenceCallback");
		geofenceCallback = callback;
	}

	public GeofenceCallback getGeofenceCallback() {
		return geofenceCallback;
	}
	
	@Override
	public String getDecoratedWebSessionURL(String unmodifiedURL) {
		String sessionBindingParamValue = getSessionBindingParameterValue();
		if (sessionBindingParamValue == null) {
			return null;
		}

		Uri.Builder uri = Uri.parse(unmodifiedURL).buildUpon()
				.appendQueryParameter("_ci_", sessionBindingParamValue);
		return uri.build().toString();
	}

	@Override
	public String getSessionBindingParameter() {
		String sessionBindingParamValue = getSessionBindingParameterValue();
		return sessionBindingParamValue == null ? null : String.format("_ci_=%s", sessionBindingParamValue);
	}

	/**
	 * Creates the String value (no key) of the bind session query parameter (_ci_=<value>).
	 */
	private String getSessionBindingParameterValue() {
		String currentDeviceId = getDeviceID();
		if (currentDeviceId == null) {
			SLog.w(TAG, "No device ID available, unable to create session binding parameter.");
			return null;
		}
		
		// Hyphens are stripped from the device ID; the value is then ID, session ID, 0 and the
		// current time in milliseconds joined by '*', for example "ab-cd" with session "s1" at
		// time 1234 gives "abcd*s1*0*1234".
		currentDeviceId = currentDeviceId.replace("-", "");

		SessionData sessionData = getSessionData();
		if (sessionData == null) {
			SLog.w(TAG, "No session available, unable to create session binding parameter.");
			return null;
		}

		String sessionId = sessionData.getCurrentSessionId();
		if (sessionId == null) {
			SLog.w(TAG, "No session ID available, unable to create session binding parameter.");
			return null;
		}

		return String.format("%s*%s*0*%s", currentDeviceId, sessionId, System.currentTimeMillis());
	}

	/**
	 * Every background task in this class runs here; beacon scans are scheduled on the executor
	 * field directly.
	 */
	public SASCollectorExecutor getCommonExecutor() {
		return executor;
	}

	public AppEnvironment getAppEnvironment() {
		return appEnvironment;
	}

	public SessionData getSessionData() {
		return sessionData;
	}

	@Override
	public String getDeviceID() {
		return deviceId;
	}

	public boolean isAppRelaunchDisabledOnPushOpen() {
		return disableAppRelaunchOnNotificationOpen;
	}

	public boolean isFocusTrackingDisabled() {
		return disableFocusTracking;
	}

	/**
	 * Checks application ID, tenant ID and tag server in that order and stops at the first invalid
	 * one, so only one error is logged.
	 */
	public boolean isConfigurationValid() {
		if (!StringUtil.isStringValid(getApplicationID())) {
			SLog.e(TAG, "Application ID is invalid");
			return false;
		}

		if (!StringUtil.isStringValid(getTenantID())) {
			SLog.e(TAG, "Tenant ID is invalid");
			return false;
		}

		if (!StringUtil.isStringValid(getTagServer())) {
			SLog.e(TAG, "Tag server is invalid");
			return false;
		}
		return true;
	}

	public Application getApplication() {
		return application;
	}

	public File getRemoteFilesDir() {
		return remoteFilesDir;
	}

    /**
     * The runnable is dropped with a warning when there is no current activity or when it is
     * finishing or destroyed.
     */
    public void runOnUiThread(Runnable runner) {
        Activity activity = getCurrentActivity();
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(runner);
        } else {
            SLog.w(TAG, "Current Activity is not valid, unable to execute UI update.");
        }
    }

	/**
	 * Replaces the executor used by later submissions; tasks and scans already scheduled stay on
	 * the previous executor.
	 */
	public void setCommonExecutor(SASCollectorExecutor executor) {
		this.executor = executor;
	}

	public EventCallback getEventCallback() {
		return eventCallback;
	}
	
	@Override
	public void setEventCallback(EventCallback eventCallback) {
		SLog.api("setEventCallback");
		this.eventCallback = eventCallback;
	}

	@Override
	public void useLocalResources(boolean useLocalResourcesForSpots) {
		useLocalResourcesForSpots(useLocalResourcesForSpots, null);
	}


	public String getLocalResourcesPathForSpots() {
		return localResourcesPathForSpots;
	}

	public boolean isUseLocalResourcesForSpots() {
		return useLocalResourcesForSpots;
	}

	public List<Integer> getRemoteRetries() {
		return remoteRetries;
	}

	public void setRemoteRetries(List<Integer> remoteRetries) {
		this.remoteRetries = remoteRetries;
	}


	/**
	 * Returns null when the call may proceed, otherwise an error message; initialization is
	 * checked before the value and type, and whitespace-only strings count as empty.
	 */
	private String baseIdentityCheck(String value,String type){
		if (!isInitialized()) {
			return "SASCollector is not initialized";
		}
		if(value!=null&&type!=null&&!value.trim().isEmpty()&&!type.trim().isEmpty()){
			return null;
		}
		else{
			return "Identity is called with empty type or value";
		}

	}

	@Override
	public void useLocalResourcesForSpots(boolean useLocalResourcesForSpots, String localResourcesPathForSpots) {
		this.useLocalResourcesForSpots = useLocalResourcesForSpots;

		if(useLocalResourcesForSpots)
			this.localResourcesPathForSpots = localResourcesPathForSpots;
		else
			this.localResourcesPathForSpots = null;
	}
}
