package com.ralnoro.mkt.mobile.sdk.iam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralnoro.mkt.mobile.sdk.CollectorTestServer;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import crc6488302ad6e9e4df1a.MainActivity;

/**
 * In-app messages as the app's messaging service hands them over, shown over the app's launcher screen; their events
 * reach the tag-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppMessageTest {

    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private SASCollector collector;
    private CollectorTestServer server;
    private HttpServer images;
    private String imageBase;
    private FragmentActivity activity;
    private final List<String> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        collector = SASCollector.getInstance();
        collector.initialize(app);
        server = new CollectorTestServer(collector);
        collector.setMobileMessagingDelegate2((link, type) -> opened.add(type + " " + link));
        images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/offer.png", exchange -> {
            exchange.sendResponseHeaders(200, PNG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PNG);
            }
        });
        images.start();
        imageBase = "http://localhost:" + images.getAddress().getPort();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        collector.setMobileMessagingDelegate2(null);
        CollectorTestServer.shutdown(collector);
        server.stop();
        images.stop(0);
    }

    @Test
    public void smallMessageShowsOverTheActivityAndItsActionOpensTheLink() throws Exception {
        assertTrue(collector.handleMobileMessage(push("creative.mobileInAppMessage.small", "/offer.png")));
        MobileEvent spotChange = server.awaitEvent("spot_change");
        assertEquals("test.app_creative.mobileInAppMessage.small", spotChange.getEventDetail("spot_id"));
        assertEquals("c-1", spotChange.getEventDetail("creative_id"));
        assertEquals("t-1", spotChange.getEventDetail("task_id"));

        Fragment fragment = awaitMessage(SmallMessageFragmentX.class);
        View root = fragment.getView().findViewWithTag(SmallIAMRootView.TAG_ROOT_LAYOUT);
        assertEquals("Ten percent off today", ((TextView) root.findViewWithTag(SmallIAMRootView.TAG_BODY)).getText());
        assertNotNull(((ImageView) root.findViewWithTag(SmallIAMRootView.TAG_GRAPHIC)).getDrawable());

        ((ViewGroup) root).getChildAt(0).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[IN_APP_MESSAGE https://shop.example.com/offer]", opened.toString());
        assertEquals("https://shop.example.com/offer", server.awaitEvent("offer_open").getEventDetail("uri"));
        assertNull(message());
    }

    @Test
    public void largeMessageShowsItsButtonsAndAButtonSendsItsEvent() throws Exception {
        assertTrue(collector.handleMobileMessage(push("creative.mobileInAppMessage.large", "/offer.png")));
        assertEquals("test.app_creative.mobileInAppMessage.large", server.awaitEvent("spot_change").getEventDetail("spot_id"));

        View root = awaitMessage(LargeMessageFragmentX.class).getView();
        assertEquals("Offer", ((TextView) root.findViewWithTag(LargeIAMRootView.TAG_TITLE)).getText());
        assertEquals("Ten percent off today", ((TextView) root.findViewWithTag(LargeIAMRootView.TAG_BODY)).getText());
        assertNotNull(((ImageView) root.findViewWithTag(LargeIAMRootView.TAG_GRAPHIC)).getDrawable());
        assertEquals("Open", ((TextView) root.findViewWithTag(LargeIAMRootView.TAG_BUTTON[0])).getText());

        root.findViewWithTag(LargeIAMRootView.TAG_BUTTON[1]).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("t-1", server.awaitEvent("offer_later").getEventDetail("task_id"));
        assertEquals("[]", opened.toString());
        assertNull(message());
    }

    @Test
    public void largeMessageWithFourActionsShowsItsImageAndButtons() throws Exception {
        assertTrue(collector.handleMobileMessage(push("creative.mobileInAppMessage.large", "/offer.png",
                ",{\"label\":\"Share\",\"event\":\"offer_share\"},{\"label\":\"Never\",\"event\":\"offer_never\"}")));
        View root = awaitMessage(LargeMessageFragmentX.class).getView();
        assertNotNull(((ImageView) root.findViewWithTag(LargeIAMRootView.TAG_GRAPHIC)).getDrawable());
        assertEquals("Open", ((TextView) root.findViewWithTag(LargeIAMRootView.TAG_BUTTON[0])).getText());
        assertEquals("Share", ((TextView) root.findViewWithTag(LargeIAMRootView.TAG_BUTTON[2])).getText());
    }

    @Test
    public void missingImageIsLeftOutAndDismissingSendsOneDismissEvent() throws Exception {
        collector.handleMobileMessage(push("creative.mobileInAppMessage.small", "/missing.png"));
        View root = awaitMessage(SmallMessageFragmentX.class).getView();
        assertNull(((ImageView) root.findViewWithTag(SmallIAMRootView.TAG_GRAPHIC)).getDrawable());
        // the close button; the fragment then also hears of its removal
        root.findViewWithTag(SmallIAMRootView.TAG_CLOSE_BTN).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(message());
        server.awaitEvent("offer_dismiss");

        // a large message left with the back key
        collector.handleMobileMessage(push("creative.mobileInAppMessage.large", "/missing.png"));
        LargeMessageFragmentX large = (LargeMessageFragmentX) awaitMessage(LargeMessageFragmentX.class);
        assertNull(((ImageView) large.getView().findViewWithTag(LargeIAMRootView.TAG_GRAPHIC)).getDrawable());
        large.getDialog().onBackPressed();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(message());
        for (int i = 0; i < 100 && server.events("offer_dismiss").size() < 2; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(2, server.events("offer_dismiss").size());
        assertEquals("[]", opened.toString());
    }

    private Bundle push(String template, String image) {
        return push(template, image, "");
    }

    private Bundle push(String template, String image, String moreActions) {
        Bundle bundle = new Bundle();
        bundle.putString("MobileMessage", "{\"template\":\"" + template + "\",\"creativeId\":\"c-1\",\"taskId\":\"t-1\","
                + "\"dismissEvent\":\"offer_dismiss\",\"content\":{\"title\":\"Offer\",\"body\":\"Ten percent off today\","
                + "\"graphic\":\"" + imageBase + image + "\"},\"actions\":["
                + "{\"label\":\"Open\",\"event\":\"offer_open\",\"link\":\"https://shop.example.com/offer\"},"
                + "{\"label\":\"Later\",\"event\":\"offer_later\"}" + moreActions + "]}");
        return bundle;
    }

    private Fragment message() {
        return activity.getSupportFragmentManager().findFragmentByTag(InAppFragmentInterface.MM_FRAGMENT_TAG);
    }

    private Fragment awaitMessage(Class<? extends Fragment> type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = message();
            if (fragment != null && fragment.isResumed()) {
                assertEquals(type, fragment.getClass());
                return fragment;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No in-app message shown");
    }
}
