package com.ralnoro.ia.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.ads.SASCollectorAd;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import tagserver.TagServer;

/**
 * Spots of the collector's ads against the tag-server stand-in. Robolectric's WebView runs no JavaScript: the tests
 * play the page, reporting its HTML through the SASIA_MRAID interface and sending mraid:// commands through the
 * web view's client as mraid.js would.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotAdTest {

    static final String HTML = "<html><head><script src=\"mraid.js\"></script></head><body>"
            + "<data data-creativeid=\"cr-7\" data-taskid=\"tk-3\" data-recgroup=\"B\"></data>"
            + "<a href=\"https://shop.example.com/offer\">Offer</a></body></html>";

    private SASCollector collector;
    private TagServer server;
    private Activity activity;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final AdDelegate recorder = new AdDelegate() {
        public void onLoaded(AbstractAd ad) { calls.add("loaded"); }
        public void onLoadFailed(AbstractAd ad, int code, String message, String url) { calls.add("failed " + code + " " + message); }
        public void onClosed(AbstractAd ad) { calls.add("closed"); }
        public boolean willBeginAction(AbstractAd ad, String url) { calls.add("action " + url); return true; }
        public void onActionFinished(AbstractAd ad) { calls.add("actionFinished"); }
        public void onExpandFinished(AbstractAd ad) { calls.add("expandFinished"); }
        public void onResizeFinished(AbstractAd ad) { calls.add("resizeFinished"); }
    };

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        collector = SASCollector.getInstance();
        collector.initialize(app);
        server = TagServer.start(collector.getTagServer());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws InterruptedException {
        collector.shutdown();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SASCollector Event Thread")) {
                thread.join(20000);
            }
        }
        server.stop();
    }

    @Test
    public void anInlineSpotLoadsItsAdWithTheTagsAndReportsItsEvents() throws Exception {
        SASCollectorAd ad = inline();
        serve("banner", HTML);
        Map<String, String> tags = new HashMap<>();
        tags.put("segment", "gold");
        ad.load("banner", tags);
        ShadowWebView.LoadDataWithBaseURL page = playPage(ad, HTML);

        assertEquals("http://localhost:18487", page.baseUrl);
        assertEquals(Arrays.asList("loaded"), calls);
        assertTrue(server.requests().contains("GET /ads/banner?segment=Z29sZA")); // "gold", Base64
        assertEquals("", event("spot_requested").getEventDetail("creative_id"));
        MobileEvent change = event("spot_change");
        MobileEvent viewable = event("spot_viewable");
        for (MobileEvent spot : Arrays.asList(change, viewable)) {
            assertEquals("banner", spot.getEventDetail("spot_id"));
            assertEquals("cr-7", spot.getEventDetail("creative_id"));
            assertEquals("tk-3", spot.getEventDetail("task_id"));
            assertEquals("B", spot.getEventDetail("rec_group"));
        }
        assertTrue(jsCalls().contains("sdkReady(false,false,'default',true,false,false,false,false)"));
    }

    // -- helpers

    SASCollectorAd inline() {
        SASCollectorAd ad = new SASCollectorAd(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(ad, new ViewGroup.LayoutParams(320, 50));
        ad.setDelegate(recorder);
        return ad;
    }

    void serve(String spot, String html) {
        server.setSpotTarget("test.app", spot, server.setAd(spot, html));
    }

    /** Waits for the served HTML in the ad's web view, then plays the page: its HTML, mraid.js loaded, page finished. */
    ShadowWebView.LoadDataWithBaseURL playPage(AbstractAd ad, String html) throws Exception {
        WebView web = ad.mraidView.webView;
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && html.equals(shadowOf(web).getLastLoadDataWithBaseURL().data));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        Object bridge = shadowOf(web).getJavascriptInterface("SASIA_MRAID");
        Method receive = bridge.getClass().getMethod("receiveInnerHTML", String.class);
        receive.setAccessible(true);
        receive.invoke(bridge, page.data);
        send(ad, "mraid://loaded");
        shadowOf(web).getWebViewClient().onPageFinished(web, page.baseUrl);
        ShadowLooper.idleMainLooper();
        return page;
    }

    /** Navigates the ad's web view as the page would: the client may take over. */
    static boolean send(AbstractAd ad, String url) {
        WebView web = ad.mraidView.webView;
        boolean taken = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
        ShadowLooper.idleMainLooper();
        return taken;
    }

    /** The mraidBridge calls the SDK made in the page (traced). */
    static List<String> jsCalls() {
        List<String> js = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MRAID-TRACE-SDK")) {
            int at = item.msg.indexOf("Called window.mraidBridge.");
            if (at >= 0) {
                js.add(item.msg.substring(at + "Called window.mraidBridge.".length(), item.msg.length() - 1));
            }
        }
        return js;
    }

    /** The last event of a type the server got from this device. */
    MobileEvent event(String type) throws InterruptedException {
        String deviceId = collector.getDeviceID();
        MobileEvent[] found = new MobileEvent[1];
        await(() -> {
            for (MobileEvent event : server.events()) {
                if (deviceId.equals(event.getDeviceId()) && type.equals(event.getEventType())) {
                    found[0] = event;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
