package com.ralnoro.mkt.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;

import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.CollectorTestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import crc6488302ad6e9e4df1a.MainActivity;

/** Push notifications as the app's messaging service hands them over, and their opening; events reach the tag-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private static final String PUSH = "{\"template\":\"creative.pushNotification\",\"creativeId\":\"c-2\",\"taskId\":\"t-2\","
            + "\"eventId\":\"push_open\",\"content\":{\"title\":\"Your card\",\"body\":\"A new sign-in was approved\"},"
            + "\"actions\":[{\"label\":\"Details\",\"event\":\"push_details\",\"link\":\"https://shop.example.com/signins\"}]}";

    private Application app;
    private SASCollector collector;
    private CollectorTestServer server;
    private final List<String> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        collector = SASCollector.getInstance();
        collector.initialize(app);
        server = new CollectorTestServer(collector);
        collector.setMobileMessagingDelegate2((link, type) -> opened.add(type + " " + link));
        app.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("alerts", "Alerts", NotificationManager.IMPORTANCE_HIGH));
        collector.setMobileMessagingIcon(android.R.drawable.ic_dialog_info);
        collector.setMobileMessagingIconColor(Color.BLUE);
        collector.setPushNotificationChannelId("alerts");
    }

    @After
    public void tearDown() throws Exception {
        collector.setMobileMessagingDelegate2(null);
        CollectorTestServer.shutdown(collector);
        server.stop();
    }

    @Test
    public void pushPostsANotificationThatOpensThroughTheIntentService() throws Exception {
        assertTrue(collector.handleMobileMessage(Collections.singletonMap("MobileMessage", PUSH)));
        MobileEvent spotChange = server.awaitEvent("spot_change");
        assertEquals("test.app_creative.pushNotification", spotChange.getEventDetail("spot_id"));
        assertEquals("c-2", spotChange.getEventDetail("creative_id"));
        assertReceivedInTheBackground(spotChange);

        Notification notification = notification();
        assertEquals("Your card", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new sign-in was approved", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
        assertEquals(Color.BLUE, notification.color);
        assertEquals("alerts", notification.getChannelId());
        Intent open = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SASCollectorIntentService.class.getName(), open.getComponent().getClassName());
        assertEquals(SASCollectorIntentService.ACTION_NOTIFICATION_OPENED, open.getAction());
    }

    @Test
    public void openingSendsTheActionEventThenRelaunchesTheAppOrHandsTheLinkToTheDelegate() throws Exception {
        collector.handleMobileMessage(Collections.singletonMap("MobileMessage", PUSH));
        Notification notification = notification();

        open(notification.contentIntent);
        MobileEvent event = server.awaitEvent("push_open");
        assertEquals("t-2", event.getEventDetail("task_id"));
        assertEquals("test.app_creative.pushNotification", event.getEventDetail("spot_id"));
        Intent relaunch = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals("[]", opened.toString());

        open(notification.actions[0].actionIntent);
        assertEquals("https://shop.example.com/signins", server.awaitEvent("push_details").getEventDetail("uri"));
        assertEquals("[PUSH_NOTIFICATION https://shop.example.com/signins]", opened.toString());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void relaunchCanBeDisabledInTheSettings() throws Exception {
        InternalSingleton.get().setConfigurationOption("apprelaunch.disabled.on.notification.open", "true");
        try {
            server.reinitialize(collector, app);
            collector.handleMobileMessage(Collections.singletonMap("MobileMessage", PUSH));
            open(notification().contentIntent);
            server.awaitEvent("push_open");
            assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        } finally {
            InternalSingleton.get().setConfigurationOption("apprelaunch.disabled.on.notification.open", "false");
        }
    }

    @Test
    public void pushThroughTheIntentServiceTakesTheSamePath() throws Exception {
        Intent push = new Intent(app, SASCollectorIntentService.class)
                .setAction(SASCollectorIntentService.ACTION_NEW_PUSH_MESSAGE)
                .putExtra(SASCollectorIntentService.EXTRA_PUSH_DATA, PUSH);
        Robolectric.buildIntentService(SASCollectorIntentService.class, push).create().handleIntent();
        MobileEvent spotChange = server.awaitEvent("spot_change");
        assertEquals("test.app_creative.pushNotification", spotChange.getEventDetail("spot_id"));
        assertReceivedInTheBackground(spotChange);
        Notification notification = notification();
        assertEquals("Your card", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("alerts", notification.getChannelId());

        open(notification.actions[0].actionIntent);
        server.awaitEvent("push_details");
        assertEquals("[PUSH_NOTIFICATION https://shop.example.com/signins]", opened.toString());
    }

    /** A push received starts no session: the event is marked as the device's, outside the app's sessions. */
    private static void assertReceivedInTheBackground(MobileEvent spotChange) {
        assertEquals("yes", spotChange.getEventDetail("FromMobileWorker"));
        assertNull(spotChange.getEventDetail("flags"));
        assertEquals("android", spotChange.getEventDetail("mobile_platform"));
    }

    private Notification notification() {
        List<Notification> notifications = Shadows.shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications();
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    /** The system starts the notification's service with its intent. */
    private void open(PendingIntent pendingIntent) throws Exception {
        pendingIntent.send();
        Intent intent = Shadows.shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(SASCollectorIntentService.class, intent).create().handleIntent();
    }
}
