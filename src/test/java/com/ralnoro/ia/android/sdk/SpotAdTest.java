package com.ralnoro.ia.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ralnoro.mkt.mobile.sdk.CollectorTestServer;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.ads.SASCollectorAd;
import com.ralnoro.mkt.mobile.sdk.ads.SASCollectorInterstitialAd;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
        collector.setTagServer(server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        startSession();
    }

    /**
     * The app's page: the server answers with the session that ad requests wait for (AdRequestRedirectTask waits
     * with SystemClock.sleep, which Robolectric does not wait for, so without one it gives up at once).
     */
    void startSession() throws InterruptedException {
        collector.newPage("home");
        await(() -> InternalSingleton.get().getSessionData().getCurrentSessionId() != null);
    }

    @After
    public void tearDown() throws InterruptedException {
        CollectorTestServer.shutdown(collector);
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

        assertEquals(server.url().replace("/collector", ""), page.baseUrl);
        WebView web = ad.mraidView.webView;
        WebResourceResponse mraidJs = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(page.baseUrl + "/mraid.js"));
        assertTrue(new String(mraidJs.getData().readAllBytes(), StandardCharsets.UTF_8).contains("window.mraidBridge = {"));
        assertEquals(Arrays.asList("loaded"), calls);
        assertTrue(server.requests().contains("GET /ads/banner?segment=Z29sZA")); // "gold", Base64
        assertEquals("", events("spot_requested", 1).get(0).getEventDetail("creative_id"));
        MobileEvent change = events("spot_change", 1).get(0);
        MobileEvent viewable = events("spot_viewable", 1).get(0);
        for (MobileEvent spot : Arrays.asList(change, viewable)) {
            assertEquals("banner", spot.getEventDetail("spot_id"));
            assertEquals("cr-7", spot.getEventDetail("creative_id"));
            assertEquals("tk-3", spot.getEventDetail("task_id"));
            assertEquals("B", spot.getEventDetail("rec_group"));
        }
        assertTrue(jsCalls().contains("sdkReady(false,false,'default',true,false,false,false,false)"));

        ad.load("banner", tags); // the same map again goes encoded once, and stays as given
        await(() -> Collections.frequency(server.requests(), "GET /ads/banner?segment=Z29sZA") == 2);
        assertEquals("gold", tags.get("segment"));
    }

    @Test
    public void noSessionAnUnknownSpotAnEmptyPageAndAPageWithoutTheTagsFailWithTheirCodesAndSpotFailed() throws Exception {
        SASCollectorAd ad = inline();
        server.stop(); // no session can come: the ad request gives up waiting for one
        await(() -> InternalSingleton.get().getCommonExecutor().getActiveCount() == 0); // posts answered before keep their session first
        InternalSingleton.get().getSessionData().setCurrentSessionId(null);
        ad.load("banner", null);
        await(() -> calls.size() == 1);
        server.restart();
        startSession(); // also delivers the events kept offline
        ad.load("nowhere", new HashMap<String, String>());
        await(() -> calls.size() == 2);
        serve("empty", "");
        ad.load("empty", null);
        await(() -> calls.size() == 3);
        String untagged = "<html><body><data data-creativeid=\"cr-9\"></data></body></html>";
        serve("untagged", untagged);
        ad.load("untagged", null);
        playPage(ad, untagged);

        assertEquals(Arrays.asList("failed 1 null", "failed 0 Invalid Ad Redirect.",
                "failed 999 Ad html could not be loaded", "failed 2 noExpectedTags"), calls);
        Map<String, MobileEvent> failed = new HashMap<>();
        for (MobileEvent event : events("spot_failed", 4)) {
            failed.put(event.getEventDetail("spot_id"), event);
        }
        assertEquals("1", failed.get("banner").getEventDetail("errorCode"));
        assertEquals("0: Invalid Ad Redirect.", failed.get("nowhere").getEventDetail("errorCode"));
        assertEquals("999: Ad html could not be loaded", failed.get("empty").getEventDetail("errorCode"));
        assertEquals("no creative_id and/or task_id", failed.get("untagged").getEventDetail("errorCode"));
        assertEquals("cr-9", failed.get("untagged").getEventDetail("creative_id"));
        assertTrue(events("spot_change", 0).isEmpty());
    }

    @Test
    public void anInterstitialShowsFullScreenClosesWithItsButtonAndShowsAgainWithTheNextAd() throws Exception {
        SASCollectorInterstitialAd ad = new SASCollectorInterstitialAd(activity);
        ad.setDelegate(recorder);
        serve("full", HTML);
        ad.load("full", null);
        playPage(ad, HTML);
        InterstitialActivity shown = show(ad);

        assertTrue((shown.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertSame(ad.mraidView, adFrame(shown).getChildAt(0));
        assertTrue(jsCalls().contains("sdkReady(false,true,'default',false,false,false,false,false)"));
        assertTrue(jsCalls().contains("setIsViewable(true)")); // hidden until shown
        adFrame(shown).getChildAt(1).performClick(); // its close button
        ShadowLooper.idleMainLooper();
        assertTrue(shown.isFinishing());
        assertEquals(Arrays.asList("loaded", "closed"), calls);
        assertEquals("cr-7", events("spot_closed", 1).get(0).getEventDetail("creative_id"));

        String next = HTML.replace("cr-7", "cr-8");
        serve("next", next);
        ad.load("next", null); // the closed activity is not destroyed yet
        playPage(ad, next);
        InterstitialActivity again = show(ad);
        assertSame(ad.mraidView, adFrame(again).getChildAt(0));
        assertEquals("cr-8", events("spot_change", 2).get(1).getEventDetail("creative_id"));
    }

    @Test
    public void aClickOpensTheLinkInTheSdksWebActivityOrInTheBrowser() throws Exception {
        SASCollectorAd ad = loadedInline();
        String offer = "https://shop.example.com/offer";
        assertTrue(send(ad, offer));
        assertEquals(offer, events("spot_clicked", 1).get(0).getEventDetail("uri"));
        ActivityController<InterstitialWebActivity> browser = started(InterstitialWebActivity.class);
        ShadowWebView page = shadowOf(browser.get().webView);
        assertEquals(offer, page.getLastLoadedUrl());
        page.pushEntryToHistory(offer);
        page.pushEntryToHistory(offer + "/details");
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) ((ViewGroup) browser.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (int button = 0; button < 3; button++) { // back, forward, refresh
            toolbar.getChildAt(button).performClick();
        }
        assertEquals(1, page.getGoBackInvocations());
        assertEquals(1, page.getGoForwardInvocations());
        assertEquals(1, page.getReloadInvocations());
        assertFalse(browser.get().isFinishing());
        toolbar.getChildAt(3).performClick(); // close
        assertTrue(browser.get().isFinishing());
        browser.pause().stop().destroy();
        assertEquals(Arrays.asList("loaded", "action " + offer, "actionFinished"), calls);

        ad.setActionInBrowser(true);
        send(ad, "mraid://open/" + Uri.encode(offer + "?from=ad"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(offer + "?from=ad", view.getDataString());
        assertEquals(2, events("spot_clicked", 2).size());
    }

    @Test
    public void mraidExpandAndCloseResizeCustomCloseAndAnUnsupportedCommand() throws Exception {
        SASCollectorAd ad = loadedInline();
        WebView web = ad.mraidView.webView;
        send(ad, "mraid://useCustomClose/true");
        send(ad, "mraid://expand");
        InterstitialActivity expanded = started(InterstitialActivity.class).get();
        assertSame(web, adFrame(expanded).getChildAt(0));
        ImageView close = (ImageView) adFrame(expanded).getChildAt(1);
        assertNull(close.getDrawable());
        send(ad, "mraid://useCustomClose/false");
        assertNotNull(close.getDrawable());
        send(ad, "mraid://close");
        assertTrue(expanded.isFinishing());
        assertSame(ad.mraidView, web.getParent());

        send(ad, "mraid://resize"); // no resize properties yet
        send(ad, "mraid://setResizeProperties/0/0/300/250/top-right/false");
        send(ad, "mraid://resize");
        float density = activity.getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams resized = ((ViewGroup) web.getParent()).getLayoutParams();
        assertEquals(Math.round(300 * density), resized.width);
        assertEquals(Math.round(250 * density), resized.height);
        send(ad, "mraid://close");
        assertSame(ad.mraidView, web.getParent());

        send(ad, "mraid://storePicture/" + Uri.encode("https://shop.example.com/a.png"));
        assertEquals(Arrays.asList("loaded", "expandFinished", "resizeFinished"), calls);
        List<String> states = new ArrayList<>();
        for (String js : jsCalls()) {
            if (js.startsWith("setState") || js.startsWith("error")) {
                states.add(js);
            }
        }
        assertEquals(Arrays.asList("setState('default')", "setState('expanded')", "setState('default')",
                "error('resize','resizeProperties have not been set.')", "setState('resized')", "setState('default')",
                "error('storePicture','Picture storage feature is disabled.')"), states);
    }

    @Test
    public void aReadOnlyTagsMapGoesWithTheRequestEncoded() throws Exception {
        SASCollectorInterstitialAd full = new SASCollectorInterstitialAd(activity);
        serve("full", HTML);
        full.load("full", Collections.singletonMap("segment", "gold"));
        await(() -> server.requests().contains("GET /ads/full?segment=Z29sZA"));
    }

    @Test
    public void aPartOfThePageThatFailsToLoadFailsNeitherTheAdNorThePageItsLinkOpens() throws Exception {
        SASCollectorAd ad = inline();
        serve("banner", HTML);
        ad.load("banner", null);
        WebView web = ad.mraidView.webView;
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        shadowOf(web).getWebViewClient().onReceivedError(web, request("https://cdn.example.com/logo.png", false), error());
        playPage(ad, HTML);
        assertEquals(Arrays.asList("loaded"), calls);
        assertTrue(jsCalls().contains("setState('default')"));

        send(ad, "https://shop.example.com/offer");
        InterstitialWebActivity browser = started(InterstitialWebActivity.class).get();
        shadowOf(browser.webView).getWebViewClient().onReceivedError(browser.webView, request("https://shop.example.com/logo.png", false), error());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(browser.webView).getWebViewClient().onReceivedError(browser.webView, request("https://shop.example.com/offer"), error());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void beforeApi24TheWebViewsUrlOverloadTakesMraidCommandsAndLinks() throws Exception {
        SASCollectorAd ad = loadedInline();
        WebView web = ad.mraidView.webView;
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "mraid://storePicture/" + Uri.encode("https://shop.example.com/a.png")));
        ShadowLooper.idleMainLooper();
        assertTrue(jsCalls().contains("error('storePicture','Picture storage feature is disabled.')"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.example.com/offer"));
        assertEquals(Arrays.asList("loaded", "action https://shop.example.com/offer"), calls);
        started(InterstitialWebActivity.class);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void onADenseScreenTheResizePropertiesMeasureTheCloseAreaInDips() throws Exception {
        SASCollectorAd ad = loadedInline();
        WebView web = ad.mraidView.webView;
        send(ad, "mraid://setResizeProperties/0/0/80/60/top-right/false");
        send(ad, "mraid://resize");
        ViewGroup resized = (ViewGroup) web.getParent();
        assertEquals(160, resized.getLayoutParams().width);
        assertEquals(120, resized.getLayoutParams().height);
        assertEquals(100, resized.getChildAt(1).getLayoutParams().width); // the close area, 50 dips
        assertTrue(jsCalls().contains("setState('resized')"));
    }

    // -- helpers

    SASCollectorAd loadedInline() throws Exception {
        SASCollectorAd ad = inline();
        serve("banner", HTML);
        ad.load("banner", null);
        playPage(ad, HTML);
        return ad;
    }

    InterstitialActivity show(InterstitialAd ad) {
        ad.show();
        return started(InterstitialActivity.class).get();
    }

    /** The activity the ad started, created as Android would. */
    <T extends Activity> ActivityController<T> started(Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The frame an interstitial activity shows the ad in, with its close button. */
    static ViewGroup adFrame(InterstitialActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.interstitial.getView()).getChildAt(0);
    }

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
        boolean taken = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url));
        ShadowLooper.idleMainLooper();
        return taken;
    }

    static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /** A request for the page (main frame) or for a part of it, such as an image or a script. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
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

    /** The events of a type the server got from this device, once there are (at least) that many. */
    List<MobileEvent> events(String type, int count) throws InterruptedException {
        List<MobileEvent> found = new ArrayList<>();
        await(() -> {
            found.clear();
            for (MobileEvent event : server.events()) {
                if (collector.getDeviceID().equals(event.getDeviceId()) && type.equals(event.getEventType())) {
                    found.add(event);
                }
            }
            return found.size() >= count;
        });
        assertEquals(count, found.size());
        return found;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
