/*
 * Handles work intents on the IntentService worker thread, choosing a handler by the intent's
 * action. Push messages are parsed from JSON into PushData, queue a spot_change event, and are
 * routed by template to in-app or push notification handling. Notification opens queue the action
 * event, then either relaunch the app or pass the link to the messaging delegate. Location updates
 * start a LoadGeofencesTask for the new position, while geofence transitions sent here are only
 * logged as an error.
 */
package com.ralnoro.mkt.mobile.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationResult;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.iam.SASMobileMessagingDelegate2;
import com.ralnoro.mkt.mobile.sdk.tasks.LoadGeofencesTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.HashMap;
import java.util.Map;

/**
 * SASCollectorIntentService handles push messages, notification opens and location updates for the Mobile
 * Marketing SDK.
 */
public class SASCollectorIntentService extends IntentService {

    public static final String TAG = SASCollectorIntentService.class.getSimpleName();
    /**
     * These two actions are built from the class's full name. The other actions and all extras use
     * the literal prefix, and the notification extras join it with no dot, e.g.
     * "SASCollectorIntentServicenotificationId".
     */
    public static final String ACTION_GEOFENCE_TRANSITION = SASCollectorIntentService.class.getName() + ".geofenceTransition";
    public static final String ACTION_LOCATION_UPDATE = SASCollectorIntentService.class.getName() + ".locationUpdate";
    public static final String ACTION_NEW_PUSH_MESSAGE = "SASCollectorIntentService.newPushMessage";
    public static final String ACTION_NOTIFICATION_OPENED = "SASCollectorIntentService.notificationOpened";

    public static final String EXTRA_DEVICE_ID = "SASCollectorIntentService.deviceID";
    public static final String EXTRA_PUSH_DATA = "SASCollectorIntentService.pushData";
    public static final String EXTRA_PUSH_TOKEN = "SASCollectorIntentService.pushToken";
    public static final String EXTRA_NOTIFICATION_ID = "SASCollectorIntentService" + "notificationId";
    public static final String EXTRA_NOTIFICATION_TASK_ID = "SASCollectorIntentService" + "notificationTaskId";
    public static final String EXTRA_NOTIFICATION_CREATIVE_ID = "SASCollectorIntentService" + "notificationCreativeId";
    public static final String EXTRA_NOTIFICATION_EVENT_ID = "SASCollectorIntentService" + "notificationEventId";
    public static final String EXTRA_NOTIFICATION_SPOT_ID = "SASCollectorIntentService" + "notificationSpotId";
    public static final String EXTRA_NOTIFICATION_ACTION_EVENT_ID = "SASCollectorIntentService" + "notificationActionEventId";
    public static final String EXTRA_NOTIFICATION_ACTION_LINK = "SASCollectorIntentService" + "notificationActionLink";

    private SharedPreferences sharedPreferences = null;


    public SASCollectorIntentService() {
        super("SASCollectorIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent has no action or extras, so it is logged and ignored.
        if (intent == null) {
            SLog.w(TAG, "Discarding null intent");
            return;
        }

        SLog.d(TAG, "Handling action: " + intent.getAction());

        if (sharedPreferences == null)
            sharedPreferences = getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE );


        String action = intent.getAction();

        if (ACTION_GEOFENCE_TRANSITION.equals(action)) {
            SLog.e(TAG, "Unexpected geofence intent action.");
        }
        else if (ACTION_NEW_PUSH_MESSAGE.equals(action)) {
            handleNewPushMessage(intent.getStringExtra(EXTRA_PUSH_DATA));
        }
        else if (ACTION_LOCATION_UPDATE.equals(action)) {
            handleLocationUpdate(intent);
        }
        else if (ACTION_NOTIFICATION_OPENED.equals(action)) {
            // Any of these extras may be absent and arrive as null; handleNotificationOpened
            // checks each one.
            String actionLink = intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_LINK);
            handleNotificationOpened(intent.getStringExtra(EXTRA_NOTIFICATION_ACTION_EVENT_ID),
                    intent.getStringExtra(EXTRA_NOTIFICATION_CREATIVE_ID),
                    intent.getStringExtra(EXTRA_NOTIFICATION_TASK_ID),
                    intent.getStringExtra(EXTRA_NOTIFICATION_SPOT_ID),
                    actionLink);
        }
    }


    private void handleNewPushMessage(String jsonData) {

        SLog.d(TAG, "Push data: " + jsonData);

        PushData pushData = new JsonHandler().fromJson(jsonData, PushData.class);
        // A parse failure or a missing template ends the method before any event is queued.
        if (pushData == null) {
            SLog.w(TAG, "Failed to parse PushData from mobile message.");
            return;
        }

        if (pushData.template == null) {
            SLog.e(TAG, "No template specified on message.");
            return;
        }

        SLog.d(TAG, "Processing mobile message with template " + pushData.template);

        // Joins the application id and template with an underscore, e.g. "app1" and
        // "creative.pushNotification" give "app1_creative.pushNotification". A null application id
        // is written as "null".
        String spotId = String.format("%s_%s", SASCollector.getInstance().getApplicationID(), pushData.template);

        Map<String, String> attributes = new HashMap<>();
        if (pushData.creativeId != null)
            attributes.put("creative_id", pushData.creativeId);
        if (pushData.taskId != null)
            attributes.put("task_id", pushData.taskId);
        attributes.put("spot_id", spotId);


        // In-app templates must match exactly, but the push template ignores case:
        // "Creative.PushNotification" is handled as a push, while
        // "Creative.mobileInAppMessage.large" is unrecognized.
        if ("creative.mobileInAppMessage.large".equals(pushData.template)
                || "creative.mobileInAppMessage.small".equals(pushData.template)) {
            // The in-app path queues spot_change through the key/attributes overload, with no
            // session indicator, and gives the helper both the parsed data and the raw JSON.
            InternalSingleton.get().addAppEventInternal( "spot_change", attributes);
            InternalSingleton.get().getMobileMessageHelper().handleInAppMessage(this, pushData, jsonData);
        }
        else if ("creative.pushNotification".equalsIgnoreCase(pushData.template)) {
            // Only pushes add mobile_platform, and handlePushNotification receives this same map
            // with it included.
            attributes.put("mobile_platform", DeviceAndApplicationInfoHelper.getDevicePlatform());
            InternalSingleton.get().addAppEventInternal(new SASCollectorEvent("spot_change", attributes), MobileEvent.SessionIndicator.NO_NEW_SESSION);
            InternalSingleton.get().getMobileMessageHelper().handlePushNotification(this, pushData, attributes);

        }
        else {
            SLog.w(TAG, "Unrecognized message template %s", pushData.template);
        }
    }


    /**
     * Recording and navigation are independent: without actionEventId no event is queued, but the
     * app is still relaunched or the link still delivered.
     */
    private void handleNotificationOpened(String actionEventId, String creativeId, String taskId, String spotId, String actionLink) {

        if(actionEventId != null) {
            Map<String, String> attributes = new HashMap<String, String>();

            if (creativeId != null) {
                attributes.put("creative_id", creativeId);
            }
            if (taskId != null) {
                attributes.put("task_id", taskId);
            }
            if (spotId != null) {
                attributes.put("spot_id", spotId);
            }
            if (actionLink != null) {
                attributes.put("uri", actionLink);
            }
            InternalSingleton.get().addAppEventInternal(actionEventId, attributes);
        }
        else
            SLog.w(TAG, "No action event specified.");


        // A null, empty or whitespace-only link opens the app. Unless relaunch on open is
        // disabled, the package's launch intent is started with FLAG_ACTIVITY_BROUGHT_TO_FRONT. A
        // non-blank link goes to the delegate set through SASCollector and is dropped when none is
        // set.
        if (actionLink == null || actionLink.trim().length() == 0 ) {
            if (InternalSingleton.get().isAppRelaunchDisabledOnPushOpen()) return;
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }
        else if (SASCollector.getInstance().getMobileMessagingDelegate2() != null) {
            SASCollector.getInstance().getMobileMessagingDelegate2().action(actionLink, SASMobileMessagingDelegate2.SASMobileMessageType.PUSH_NOTIFICATION);
        }
    }

    private void handleLocationUpdate(Intent intent) {

        // Reads the LocationManager extra first and falls back to the last location of a fused
        // LocationResult. When neither gives a location, no geofences are loaded.
        Location location = intent.getExtras().getParcelable(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null && LocationResult.hasResult(intent)) {
            LocationResult locationResult = LocationResult.extractResult(intent);
            location = locationResult.getLastLocation();
        }

        if(location != null) {
            SLog.d(TAG, "Location update: " + location);
            InternalSingleton.exec(new LoadGeofencesTask(InternalSingleton.get().getApplication(), location));
        }
    }
}
