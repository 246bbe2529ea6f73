package com.ralnoro.mkt.mobile.sdk.iam;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollectorIntentService;
import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.tasks.DownloadRemoteImageTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows mobile messages: in-app messages over the current activity and push notifications.
 */
public class MobileMessageHelper {

    private static final String TAG = "MobileMessageHelper";
    private static final String DEFAULT_CHANNEL = "sas_collector";

    /**
     * Shows an in-app message over the current activity, once its graphic (if any) is downloaded.
     */
    public void handleInAppMessage(Context context, final PushData pushData, final String json) {
        String graphic = pushData.content == null ? null : pushData.content.graphic;
        if (graphic == null || graphic.isEmpty()) {
            showInAppMessage(pushData, json, null);
            return;
        }
        InternalSingleton.exec(new DownloadRemoteImageTask(graphic, new DownloadRemoteImageTask.Callback() {
            @Override
            public void downloadComplete(String filePath) {
                showInAppMessage(pushData, json, filePath);
            }

            @Override
            public void downloadFailure(String msg) {
                showInAppMessage(pushData, json, null);
            }
        }));
    }

    private void showInAppMessage(final PushData pushData, final String json, final String imagePath) {
        InternalSingleton.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = InternalSingleton.get().getCurrentActivity();
                if (!(activity instanceof FragmentActivity)) {
                    SLog.w(TAG, "The current activity is not a FragmentActivity, unable to show the in-app message.");
                    return;
                }
                InAppFragmentInterface fragment = "creative.mobileInAppMessage.large".equals(pushData.template)
                        ? new LargeMessageFragmentX() : new SmallMessageFragmentX();
                Bundle args = new Bundle();
                args.putString(InAppFragmentInterface.ARG_PUSH_DATA, json);
                args.putString(InAppFragmentInterface.ARG_BMP_PARCEL, imagePath);
                fragment.setArguments(args);
                fragment.setInAppActionListener(new InAppListener(pushData));
                fragment.showInAppFragment(((FragmentActivity) activity).getSupportFragmentManager());
            }
        });
    }

    /** Sends the message's action and dismiss events and opens action links. */
    private static class InAppListener implements BaseRootView.InAppActionListener {
        private final PushData pushData;
        private boolean done = false;

        InAppListener(PushData pushData) {
            this.pushData = pushData;
        }

        @Override
        public void onInAppMessageAction(BaseRootView rootView, String eventValue, String link) {
            done = true;
            Map<String, String> attributes = attributes(pushData);
            if (link != null && !link.isEmpty()) {
                attributes.put("uri", link);
            }
            if (eventValue != null) {
                InternalSingleton.get().addAppEventInternal(eventValue, attributes);
            }
            if (link == null || link.trim().isEmpty()) {
                return;
            }
            SASMobileMessagingDelegate2 delegate = InternalSingleton.get().getMobileMessagingDelegate2();
            if (delegate != null) {
                delegate.action(link, SASMobileMessagingDelegate2.SASMobileMessageType.IN_APP_MESSAGE);
            } else {
                Activity activity = InternalSingleton.get().getCurrentActivity();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception e) {
                    SLog.w(TAG, "Unable to open %s: %s", link, e.getMessage());
                }
            }
        }

        @Override
        public void onInAppMessageDismiss() {
            // the fragments report a dismissal more than once (listener, back stack, detach)
            if (!done) {
                done = true;
                if (pushData.dismissEvent != null) {
                    InternalSingleton.get().addAppEventInternal(pushData.dismissEvent, attributes(pushData));
                }
            }
        }
    }

    /**
     * Posts a push notification; opening it or one of its actions goes to SASCollectorIntentService.
     */
    public void handlePushNotification(Context context, PushData pushData, Map<String, String> attributes) {
        SharedPreferences prefs = context.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
        String channel = prefs.getString("push.notification.channel.id", null);
        if (channel == null) {
            channel = DEFAULT_CHANNEL;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(channel, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        int notificationId = (int) System.currentTimeMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(prefs.getInt("mobile.message.icon.resource", context.getApplicationInfo().icon))
                .setColor(prefs.getInt("mobile.message.icon.color.resource", 0))
                .setContentTitle(pushData.content.title)
                .setContentText(pushData.content.body)
                .setAutoCancel(true)
                .setContentIntent(openIntent(context, notificationId, 0, pushData.eventId, null, attributes));
        for (int i = 0; i < pushData.actions.length; i++) {
            PushData.Action action = pushData.actions[i];
            builder.addAction(0, action.label, openIntent(context, notificationId, i + 1, action.event, action.link, attributes));
        }
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    }

    private PendingIntent openIntent(Context context, int notificationId, int index, String eventId, String link,
                                     Map<String, String> attributes) {
        Intent intent = new Intent(context, SASCollectorIntentService.class);
        intent.setAction(SASCollectorIntentService.ACTION_NOTIFICATION_OPENED);
        intent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ID, notificationId);
        intent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_EVENT_ID, eventId);
        intent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_ACTION_LINK, link);
        intent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_CREATIVE_ID, attributes.get("creative_id"));
        intent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_TASK_ID, attributes.get("task_id"));
        intent.putExtra(SASCollectorIntentService.EXTRA_NOTIFICATION_SPOT_ID, attributes.get("spot_id"));
        return PendingIntent.getService(context, notificationId * 8 + index, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Map<String, String> attributes(PushData pushData) {
        Map<String, String> attributes = new HashMap<>();
        if (pushData.creativeId != null) {
            attributes.put("creative_id", pushData.creativeId);
        }
        if (pushData.taskId != null) {
            attributes.put("task_id", pushData.taskId);
        }
        return attributes;
    }
}
