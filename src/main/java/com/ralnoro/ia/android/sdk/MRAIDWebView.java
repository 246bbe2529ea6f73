/*
 * Hosts an MRAID ad inside a WebView and moves it through a chain of state objects, each of which
 * also serves as the WebView's client. Page JavaScript reaches native code in two ways.
 * Navigations to mraid: URLs are posted to processMraidCommand, and the SASIA_MRAID bridge object
 * delivers script results and inner HTML. Commands such as expand, resize, open and close are
 * forwarded to the current state, which swaps itself out through setState. A state that covers
 * another keeps the previous one wrapped in MRAIDNestedState, so closing restores it. Geometry and
 * state changes go back to the page through mraidExecute calls on window.mraidBridge, which are
 * dropped until the page reports "loaded".
 */
package com.ralnoro.ia.android.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Delegate calls reach the host app through a weak reference. When that reference has been
 * collected, getDelegate falls back to benignDelegate, so callers never need a null check.
 */
public class MRAIDWebView extends RelativeLayout {

    /**
     * No-op Delegate. Every will* method returns true, so with no live delegate, expansions,
     * resizes, closes and link actions all go ahead. It is also the base of the two-part expansion
     * child's delegate, which overrides only a few callbacks.
     */
    public class BenignDelegate implements Delegate {
        public void onActionFinished(MRAIDWebView view) {
        }

        public boolean willBeginAction(MRAIDWebView view, String url) {
            return true;
        }

        public void useCustomClose(MRAIDWebView view, boolean useCustomClose) {
        }

        public boolean willExpand(MRAIDWebView view, String url) {
            return true;
        }

        public void onClosed(MRAIDWebView view) {
        }

        public void onExpandFinished(MRAIDWebView view) {
        }

        public boolean willResize(MRAIDWebView view, Rect frame) {
            return true;
        }

        public void onResizeFinished(MRAIDWebView view) {
        }

        public boolean willClose(MRAIDWebView view) {
            return true;
        }

        public void onLoaded(MRAIDWebView view) {
        }

        public void onLoadFailed(MRAIDWebView view, int code, String description, String failingUrl) {
        }
    };

    //////////////////
    // Static Stuff //
    //////////////////

    private static String userAgent = null;

    /**
     * Shared sentinel that means "not set yet". Rects are compared against it with equals, so it
     * must never be mutated in place. mraidSdkReady also assigns it to appRect and adRect so the
     * next position call sees a change.
     */
    private static final Rect zeroRect = new Rect(0, 0, 0, 0);
    /**
     * Edge of the square close area of a resized ad, in dips. setResizeProperties compares it with
     * the dip-based ad rect and converts it to pixels through displayHelper only for the layout.
     */
    private static final int CLOSE_AREA_SIZE_DIPS = 50;
    /**
     * Static switches shared by every instance. mraidTracing gates mraidTrace logging and is sent
     * to the page on load. The SMS and telephone switches are ANDed with hwSupportsTelephone.
     * supportCalendar and supportPicture are not read here, because supportsCalendar and
     * supportsPicture return false regardless.
     */
    public static boolean mraidTracing = true;
    public static boolean supportSMSText = true;
    public static boolean supportTelephone = true;
    public static boolean supportCalendar = false;
    public static boolean supportPicture = false;
    /**
     * Whether the device reports the telephony feature. It is false when the context is not an
     * Activity, so sms: and tel: links are then refused with an mraid error.
     */
    private final boolean hwSupportsTelephone;

    /**
     * Per-view base-URL settings from setupUseLocalResources. They are consulted in loadComplete
     * only when the InternalSingleton flag is off.
     */
    private boolean isUseLocalResources;
    private String localResourcesPath;

    ///////////
    // State //
    ///////////


    protected BenignDelegate benignDelegate = new BenignDelegate();
    /**
     * Weak, so this view does not keep its hosting Activity alive.
     */
    protected WeakReference<Activity> parentActivity;
    protected WeakReference<Delegate> delegate;
    /**
     * The one WebView holding the ad. Depending on state, it is re-parented between this
     * container, the resize overlay and an Interstitial window.
     */
    protected WebView webView;
    protected DisplayHelper displayHelper;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * this view. postToUI relies on that thread being the UI thread.
     */
    protected Handler uiHandler = new Handler();

    public boolean isInterstitial = false;
    protected boolean visible = true;
    /**
     * Sequence number printed by mraidTrace. MRAIDLoading resets it to zero at the start of each
     * load.
     */
    protected int numTraces = 0;
    /**
     * Becomes true when the page sends the mraid "loaded" command. Until then mraidExecute
     * silently drops every call, which is why mraidSdkReady forces geometry to be sent again.
     */
    protected boolean mraidLoaded = false;
    /**
     * screenSize follows the screen rect in orient. expandSize comes from the page or from orient.
     * expandFullScreen is derived from their equality.
     */
    private Size screenSize;
    private Size expandSize;
    /**
     * Values last sent to the page. orient and position compare freshly measured rects against
     * these and call into JavaScript only when they differ.
     */
    private Rect screenRect = zeroRect;
    private Rect appRect = zeroRect;
    private Rect adRect = zeroRect;
    /**
     * Absolute ad rect accepted by the last successful setResizeProperties. It stays equal to
     * zeroRect when none succeeded, and willResize then refuses.
     */
    private Rect resizeAdRect;
    private boolean expandFullScreen = true;
    private boolean useCustomClose = false;
    /**
     * ActivityInfo orientation applied to any Interstitial this view shows. It is set by
     * setOrientationProperties and starts unspecified.
     */
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Layouts built by setResizeProperties for the resize container and its close area.
     * MRAIDResized reads them when it starts and again on each later resize.
     */
    private RelativeLayout.LayoutParams resizeLayout;
    private RelativeLayout.LayoutParams resizeCloseLayout;
    /**
     * Latest page HTML pushed through receiveInnerHTML. It is cleared when a load begins and
     * returned by htmlContent only in loaded states.
     */
    protected String innerHTML;

    /**
     * When true, http and https links open through an external activity instead of the in-app
     * browser.
     */
    private boolean actionInBrowser = false;
    /**
     * Current MRAID state, never null after construction. Its enterFromState first runs on the
     * first setState, so no client from this class is installed on the WebView until load.
     */
    private MRAIDState state = new MRAIDNotLoaded();

    /**
     * Resolves the weak delegate on every call, so a collected host delegate is replaced by
     * benignDelegate rather than producing a null.
     */
    protected Delegate getDelegate() {
        Delegate ret = delegate.get();
        return ret == null ? benignDelegate : ret;
    }

    /**
     * True only while the WebView sits directly in this container, not in an Interstitial or a
     * resize overlay. MRAIDExpanded uses it to ignore visibility callbacks that arrive after the
     * WebView came back.
     */
    protected boolean isWebViewInContainer() {
        return webView.getParent() == this;
    }

    /**
     * The webview is generally re-parented between the ad container and the
     * expansion controller. This method should be called before doing that.
     */
    protected final void removeWebViewFromParent() {
        // Does nothing when the WebView has no parent yet, as on the first attach from the
        // constructor.
        ViewGroup parent = (ViewGroup)webView.getParent();
        if(parent != null) {
            parent.removeView(webView);
        }
    }

    /**
     * The webview is generally re-parented between the ad container and the
     * expansion controller. This method should be called after restoring the ad container.
     */
    protected final void returnWebViewToContainer(boolean resetLayout) {
        removeWebViewFromParent();
        if (resetLayout) {
            // Expansion and resize replace the WebView's layout params. Restoring MATCH_PARENT
            // makes it fill the container again.
            webView.setLayoutParams(new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // ViewGroup.addView throws if the child still has a parent, which is why the removal runs
        // first.
        addView(webView);
    }

    //////////////////////////////
    // MRAIDWebView Construtors //
    //////////////////////////////

    public MRAIDWebView(Context context, Delegate delegate) {
        super(context);

        // Precondition: the context must be an Activity. Otherwise webView, displayHelper and the
        // delegate reference stay null, and only the error below is logged.
        if(context instanceof Activity) {
            parentActivity = new WeakReference<Activity>((Activity)context);
            this.delegate = new WeakReference<Delegate>(delegate);
            displayHelper = new DisplayHelper(parentActivity.get());

            webView = new WatchableWebView(parentActivity.get());
            // Page scripts see this object as window.SASIA_MRAID. The script built by
            // executeJavaScript calls receiveJSString on that name.
            webView.addJavascriptInterface(new MRAIDJSBridge(), "SASIA_MRAID");
            // Zero leaves the initial zoom to the WebView's default; setScale can replace it
            // later.
            webView.setInitialScale(0); // Default
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            webView.setBackgroundColor(Color.TRANSPARENT);

            webView.setWebChromeClient(new WebChromeClient());

            // Turn on hardware acceleration
            parentActivity.get().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

            // Captured once from the first WebView and reused by every ContentLoadingTask, so all
            // fetches present the same user agent as the WebView.
            if(userAgent == null) {
                userAgent = webView.getSettings().getUserAgentString();
            }

            hwSupportsTelephone = parentActivity.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

            setLayoutParams(new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The false argument keeps the MATCH_PARENT params just set on this container out of
            // it; the WebView gets the container's default child params.
            returnWebViewToContainer(false);

            // Starts with resize unset. position measures the first rects, but nothing reaches the
            // page yet because mraidLoaded is still false.
            clearResizeProperties();
            position();
        } else {
            hwSupportsTelephone = false;
            Log.e("MRAIDWebView", "Parent context is not an Activity.  Unable to configure Ad content.");
        }

    }

    @SuppressLint("NewApi")
    private void enableWebViewDebug(){
        webView.setWebContentsDebuggingEnabled(true);
    }

    ////////////////////////
    // Native SDK methods //
    ////////////////////////

    public void setScale(int scale) {
        // Overrides the initial zoom chosen in the constructor.
        webView.setInitialScale(scale);
    }

    /**
     * Called on the bridge thread, not the UI thread. Only loaded states act on it, and they
     * release the wait in executeJavaScript.
     */
    private void receiveJSString(final String jsString) {
        MRAIDState currState = state;
        if(currState != null) {
            currState.receiveJSString(jsString);
        }
    }

    /**
     * Returns null in not-loaded and loading states. In loaded states it blocks the caller until
     * the page answers or the timeout passes.
     */
    public String executeJavaScript(String mraidCode, String sasiaCode) {
        MRAIDState currState = state;
        String ret = null;
        if(currState != null) {
            ret = currState.executeJavaScript(mraidCode, sasiaCode);
        }
        return ret;
    }

    /**
     * Returns the HTML last pushed by the page. States before load return null.
     */
    public String htmlContent() {
        MRAIDState currState = state;
        String html = null;
        if(currState != null) {
            html = currState.htmlContent();
        }
        return html;
    }

    private final class MRAIDJSBridge {

        @JavascriptInterface
        public void receiveJSString(String result) {
            MRAIDWebView.this.receiveJSString(result);
        }

        @JavascriptInterface
        public void receiveInnerHTML(String html) {
            innerHTML = html;
        }
    }

    /**
     * Re-runs position on every size change, so the page is told its new rect after layout,
     * expansion or rotation.
     */
    protected class WatchableWebView extends WebView {

        WatchableWebView(Activity parent) {
            super(parent);
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // The super call first lets the WebView update its own size before it is measured.
            position();
        }
    }

    /**
     * A failure to start the activity, for example when no app handles the URI, is reported to the
     * page as an mraid error tagged with callingAPI instead of propagating.
     */
    private void openLinkExternally(String callingAPI, Uri url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            getActivity().startActivity(intent);
        } catch(Exception e) {
            mraidError(callingAPI, "Exception attempting to open link. Exception=" + e.toString() + " URL=" + url.toString());
        }
    }


    /////////////////
    // MRAID state //
    /////////////////

    private void setState(MRAIDState newState) {
        // The order matters. The new state is installed first, so code run by enterFromState sees
        // it. Next comes position, and the page gets setState only when the reported string
        // changed. Example: going from default to an opened link keeps "default", so the page
        // hears nothing. Entering an MRAIDNestedState calls setState again, so afterwards the
        // current state is the wrapped one.
        if(newState != null) {
            MRAIDState formerState = state;
            state = newState;
            if(newState != null) {
                newState.enterFromState(formerState);
                position();
                if(!newState.mraidStateValue().equals(formerState.mraidStateValue())) {
                    mraidSetState();
                }
            }
        }

    }

    /**
     * The Activity now hosting the ad depends on the state; while expanded it is the
     * Interstitial's activity, not the original one.
     */
    protected Activity getActivity() {
        MRAIDState currState = state;
        Activity ret = null;
        if(currState != null) {
            ret = currState.getHostActivity();
        }
        return ret;
    }

    /**
     * Base of every state and the WebViewClient in use while it is current, so URL interception
     * always follows the state. beginFromState runs once per instance. Re-entering the state
     * through a nested wrapper only reinstalls it as client and does not repeat its setup.
     */
    protected class MRAIDNotLoaded extends WebViewClient implements MRAIDState {
        private boolean begun = false;

        public void enterFromState(MRAIDState formerState) {
            webView.setWebViewClient(this);
            if(!begun) {
                begun = true;
                beginFromState(formerState);
            }
        }
        protected void beginFromState(MRAIDState formerState) {
        }
        /**
         * Closing a state that returns itself re-enters the same state, which leaves the view
         * unchanged.
         */
        protected MRAIDState closeState() {
            return this;
        }

        /**
         * An empty string here, "loading" and the other values are sent to the page by
         * mraidSetState. mraidSdkReady also checks for "loading".
         */
        public String mraidStateValue() {
            return "";
        }

        public Activity getHostActivity() {
            // The WebView was constructed with the parent Activity, so its context is that
            // Activity.
            return (Activity)webView.getContext();
        }

        public Activity getLinkHostActivity() {
            return null;
        }

        /**
         * close is a template: willClose may veto, then doClose switches to closeState. Subclasses
         * extend doClose by calling super first and then notifying the delegate.
         */
        protected boolean willClose() {
            return true;
        }
        protected void doClose() {
            setState(closeState());
        }

        public void close() {
            if(willClose()) {
                doClose();
            }
        }
        public void closeLink() {
        }

        public void setUseCustomClose(boolean useCustomClose) {}
        public void onOrientationPropertiesChanged() {}
        public void expand(String url) {}
        public void resize() {}
        public void openLink(String url) {}
        public void showInterstitially(Activity activity, Object strongReference) {}
        public void onPositionChanged() {}
        public void receiveJSString(String result) {}
        public String executeJavaScript(String mraidCode, String sasiaCode) {return null;}
        public String htmlContent() {return null;}

        /**
         * runInUI goes through the host activity from getActivity. postToUI uses the handler
         * captured at construction.
         */
        protected final void runInUI(Runnable runnable) {
            getActivity().runOnUiThread(runnable);
        }

        protected final void postToUI(Runnable runnable) {
            uiHandler.post(runnable);
        }

        /**
         * Available from API 21. Any request whose URL ends in mraid.js is answered with the
         * bundled script, and other requests load normally. A URL with a query string after the
         * file name does not match.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public WebResourceResponse shouldInterceptRequest(final WebView webView, WebResourceRequest request) {
            String pathString = request.getUrl().toString();
            if(pathString.endsWith("mraid.js")) {
                return mraidJavaScript();
            }
            return null;
        }

        /**
         * API 24 and later call this overload. It forwards to the String overload, so subclasses
         * only need to override that one.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, WebResourceRequest request) {
            return shouldOverrideUrlLoading(webView, request.getUrl().toString());
        }

        // Before API 24 the web view calls only this one
        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, String link) {

            // In a URL such as scheme mraid, host useCustomClose and path /true, the host becomes
            // the command and the path segments become its parameters: here useCustomClose with
            // the parameters true.
            final Uri url = Uri.parse(link);
            if(url.getScheme().equals("mraid")) {
                final String command = url.getHost();
                final List<String> parameters = url.getPathSegments();
                // Posted instead of run inline, so the command runs after this WebView callback
                // returns and on the handler's thread.
                postToUI(new Runnable() {
                    public void run() {
                        processMraidCommand(command, parameters);
                    }
                });
                // True stops the WebView from navigating to the mraid: URL. False lets other URLs
                // load, unless a loaded state's override routes them to openLink.
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Shows a link in the in-app browser on top of the ad. It reports its former state's value, so
     * the page sees no state change. willClose is false, so MRAID close requests are ignored, and
     * it is left only through the browser's onClose callback.
     */
    protected class MRAIDLinkOpened extends MRAIDNotLoaded {
        private final String url;
        private MRAIDState formerState;
        private WeakReference<InterstitialWebBrowser> _browser;
        private InterstitialWebBrowser browser() {
            return _browser.get();
        }

        MRAIDLinkOpened(String url) {
            super();
            this.url = url;
        }

        @Override
        protected void beginFromState(MRAIDState formerState) {
            // The wrapper records the current visibility here, before it is set to false below.
            // Leaving this state then restores that visibility and re-enters the previous state.
            this.formerState = new MRAIDNestedState(formerState);
            InterstitialWebBrowser browser = new InterstitialWebBrowser();
            _browser = new WeakReference<InterstitialWebBrowser>(browser);
            onVisibilityChange(false);
            InterstitialWebBrowser.Delegate delegate = new InterstitialWebBrowser.Delegate() {
                @Override
                public void onClose() {
                    doClose();
                }
            };
            // The local variable browser still holds the strong reference, so the weak lookup here
            // cannot yet return null.
            browser().show(formerState.getHostActivity(), url, delegate);
        }

        protected void doClose() {
            // super.doClose switches back through the nested wrapper. The host delegate is told
            // that the action finished only after the previous state is active again.
            super.doClose();
            getDelegate().onActionFinished(MRAIDWebView.this);
        }

        @Override
        public void closeLink() {
            browser().close();
        }

        @Override
        public Activity getHostActivity() {
            return formerState.getHostActivity();
        }

        @Override
        public Activity getLinkHostActivity() {
            return browser().getActivity();
        }

        @Override
        public String mraidStateValue() {
            return formerState.mraidStateValue();
        }

        protected MRAIDState closeState() {
            return formerState;
        }

        @Override
        protected boolean willClose() {
            return false;
        }

    }


    /**
     * Short-lived wrapper that is never the current state once setState returns. Entering it
     * restores the visibility captured at construction and hands over at once to the wrapped
     * state, whose one-time setup does not run again.
     */
    protected class MRAIDNestedState extends MRAIDNotLoaded {
        private final MRAIDState nestedState;
        private final boolean nestedVisible;

        MRAIDNestedState(MRAIDState _nestedState) {
            super();
            nestedState = _nestedState;
            nestedVisible = visible;
        }

        @Override
        public void enterFromState(MRAIDState formerState) {
            onVisibilityChange(nestedVisible);
            setState(nestedState);
        }

        @Override
        public Activity getHostActivity() {
            return nestedState.getHostActivity();
        }

        @Override
        public String mraidStateValue() {
            return nestedState.mraidStateValue();
        }
    }

    /**
     * Fetches the ad HTML on a background thread with ContentLoadingTask and loads it into the
     * WebView with a base URL. When the page finishes without a main-frame error, it switches to
     * successState.
     */
    protected class MRAIDLoading extends MRAIDNotLoaded implements ContentLoadingTask.ContentLoadingListener {
        private ContentLoadingTask contentTask;
        private final String url;
        private boolean errorLoading = false;
        private MRAIDState successState;

        MRAIDLoading(String _url, MRAIDState _successState) {
            super();
            url = _url;
            successState = _successState;
        }

        /**
         * Resets per-load state: any page load in progress is stopped, trace numbering restarts,
         * the loaded flag and innerHTML are cleared, and the fetch thread starts.
         */
        protected void beginFromState(MRAIDState formerState) {
            webView.stopLoading();
            numTraces = 0;
            mraidLoaded = false;
            innerHTML = "";
            contentTask = new ContentLoadingTask(url, userAgent, this);
            new Thread(contentTask).start();
        }

        /**
         * Closing during a load cancels the fetch through doClose and falls back to a fresh
         * not-loaded state.
         */
        protected MRAIDState closeState() {
            return new MRAIDNotLoaded();
        }

        @Override
        protected void doClose() {
            if(contentTask != null) {
                contentTask.cancel();
                contentTask = null;
            }
            super.doClose();
        }

        protected void onLoadFailed(int code, String description, String failingUrl) {
            getDelegate().onLoadFailed(MRAIDWebView.this, code, description, failingUrl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // After a main-frame error, onPageFinished can still fire. This flag keeps that from
            // being treated as a successful load.
            if(!errorLoading) {
                postToUI(new Runnable() {
                    public void run() {
                        try {
                            setState(successState);
                            // setState ignores null, so a repeated finish event in this instance
                            // cannot switch states a second time.
                            successState = null;
                            // Does nothing unless the page has already sent "loaded". In that case
                            // the "loaded" command calls mraidSdkReady later instead, so either
                            // arrival order ends in one sdkReady.
                            mraidSdkReady();
                            getDelegate().onLoaded(MRAIDWebView.this);
                        } catch(Exception e) {
                            Log.w(MRAIDLoading.class.getSimpleName(), "Error processing page finished event: " + e.getClass().getSimpleName() + " " + e.getMessage());
                        }
                    }
                });
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only the first error for the main frame counts; failed images, scripts and other
            // subresources are ignored. This callback overload exists from API 23.
            if(!errorLoading && request.isForMainFrame()) {
                errorLoading = true;
                // Extract the arguments
                final int errorCode = error.getErrorCode();
                final String description = error.getDescription().toString();
                final String failingUrl = request.getUrl().toString();

                runInUI (new Runnable() {
                    public void run() {
                        try {
                            onLoadFailed(errorCode, description, failingUrl);
                        } catch(Exception e) {
                            Log.w(MRAIDLoading.class.getSimpleName(), "Error processing page error: " + e.getClass().getSimpleName() + " " + e.getMessage());
                        }
                    }
                });
            }
        }

        @Override
        public String mraidStateValue() {
            return "loading";
        }

        /**
         * Called on the fetch thread. Code 999 means null or empty content, even when an error
         * message is also present. Code 998 means content arrived together with an error message.
         */
        @Override
        public void loadComplete(final String pageContent, final String errorMessage) {

            // Switch from the content loading thread to the UI thread.
            postToUI(new Runnable() {
                public void run() {
                    if(pageContent != null && !pageContent.isEmpty()) {
                        if(errorMessage != null) {
                            onLoadFailed(998, errorMessage, url);
                        } else {                                                    // Success!
                            // The InternalSingleton flag takes precedence over this view's
                            // settings. When it is set, the global path is used with local
                            // resources forced on.
                            if (InternalSingleton.get().isUseLocalResourcesForSpots()) {
                                String resourcePath = composeResourcePath(
                                        InternalSingleton.get().isUseLocalResourcesForSpots(),
                                        InternalSingleton.get().getLocalResourcesPathForSpots(),
                                        url);
                                // The base URL lets relative references in the fetched HTML
                                // resolve against the ad's origin or an asset folder.
                                webView.loadDataWithBaseURL(resourcePath, pageContent, "text/html", "UTF-8", null);

                            } else {
                                String resourcePath = composeResourcePath(isUseLocalResources, localResourcesPath, url);
                                webView.loadDataWithBaseURL(resourcePath, pageContent, "text/html", "UTF-8", null);
                            }
                        }
                    } else {
                        onLoadFailed(999, "Ad html could not be loaded", url);
                    }
                }
            });
        }
    }

    private String composeResourcePath(boolean isUseLocalResources, String localResourcesPath, String url)
    {
        String domain = null;
        String pathAndroidPrefix = "file:///android_asset/";
        String resultPath = "";

        if (!isUseLocalResources)
        {
            if(url != null) {
                // Searching past "://" keeps the scheme's own slashes from being taken as the end
                // of the host.
                int schemeEnd = url.indexOf("://");
                if (schemeEnd == -1) {              // in case url doesn't have scheme prefix (e.g. http)
                    int index = url.indexOf("/");
                    if (index == -1) {              // in case url has no slash at all
                        domain = "";
                    } else {                        // keep everything before the first slash
                        domain = url.substring(0, index);
                    }
                } else {                            // otherwise has scheme
                    int index = url.indexOf("/", schemeEnd + 3);
                    if (index > -1) {
                        domain = url.substring(0, index);
                    } else {
                        domain = url;
                    }
                }
            }
            resultPath = domain;
        } else // use Local resources
        {
            // Check if there is a directory specified for resources
            if (localResourcesPath != null && !localResourcesPath.isEmpty()) {

                // Check if the resources is in root directory assets
                if (localResourcesPath.startsWith("/")) {
                    // The leading slash is dropped because the asset prefix already ends with one,
                    // so no double slash appears.
                    String localResourcesPathSkipFirstSlash = localResourcesPath.substring(1);
                    if (localResourcesPathSkipFirstSlash != null) {
                        resultPath = pathAndroidPrefix + localResourcesPathSkipFirstSlash;
                    } else {
                        resultPath = pathAndroidPrefix;
                    }
                } else {
                    // Resources is in sub directory of assets
                    resultPath = pathAndroidPrefix + localResourcesPath;
                }
            } else {
                // Resources is in assets directory
                resultPath = pathAndroidPrefix;
            }
        }

        return resultPath;
    }

    /**
     * The in-place state after a successful load. Closing needs the delegate's consent and moves
     * to MRAIDHidden through the inherited closeState. The delegate then receives onClosed.
     */
    protected class MRAIDDefault extends MRAIDResizable {

        public void enterFromState(MRAIDState formerState) {
            super.enterFromState(formerState);
            // Runs on every entry, including a return from an expanded or resized state through a
            // nested wrapper, so the page is told its default position again each time.
            onPositionChanged();
        }
        /**
         * Moves the whole view into an Interstitial while still reporting "default" to the page.
         */
        public void showInterstitially(Activity activity, Object strongReference) {
            setState(new MRAIDDefaultInterstitial(activity, strongReference));
        }
        public void resize() {
            if(willResize()) {
                setState(new MRAIDResized());
            }
        }

        protected boolean willClose() {
            return getDelegate().willClose(MRAIDWebView.this);
        }

        protected void doClose() {
            super.doClose();
            getDelegate().onClosed(MRAIDWebView.this);
        }

        /**
         * Called by position whenever the ad rect changes while this state is current.
         */
        public void onPositionChanged() {
            mraidSetDefaultPosition();
        }

        @Override
        public String mraidStateValue() {
            return "default";
        }

    }

    /**
     * Shared expand and resize logic for states in which the ad sits in place.
     */
    protected class MRAIDResizable extends MRAIDLoaded {

        public void expand(String url) {
            if(!getDelegate().willExpand(MRAIDWebView.this, url)) {
                mraidError("expand", "App disallows expand at this time.");
            } else if(url == null || url.isEmpty()) {
                setState(new MRAIDExpanded());
            } else {
                setState(new MRAIDTwoPartExpandedParent(url));
            }
        }

        protected boolean willResize() {
            // Equal to zeroRect when setResizeProperties has not succeeded since the last
            // clearResizeProperties.
            if(resizeAdRect.equals(zeroRect)) {
                mraidError("resize", "resizeProperties have not been set.");
                return false;
            } else if(!getDelegate().willResize(MRAIDWebView.this, resizeAdRect)) {
                mraidError("resize", "App disallows resize at this time.");
                return false;
            } else {
                return true;
            }
        }

    };

    /**
     * Shows the whole view in an Interstitial. expand, resize and further showInterstitially calls
     * are ignored here. close is routed to the Interstitial, while the Interstitial delegate's
     * close callback runs the inherited willClose and doClose sequence.
     */
    protected class MRAIDDefaultInterstitial extends MRAIDDefault {
        private final Activity hostActivity;
        /**
         * Keeps the caller's object strongly reachable while the interstitial is shown; doClose
         * drops it.
         */
        private Object strongReference;
        private WeakReference<Interstitial> _interstitial;
        private Interstitial interstitial() {
            return _interstitial.get();
        }

        MRAIDDefaultInterstitial(Activity _hostActivity, Object _strongReference) {
            super();
            hostActivity = _hostActivity;
            strongReference = _strongReference;
        }

        public void showInterstitially(Activity _hostActivity, Object _strongReference) {
        }

        public void expand(String _url) {
        }

        public void resize() {
        }

        public void beginFromState(MRAIDState formerState) {
            Interstitial.Delegate delegate = new Interstitial.Delegate() {
                public void onVisibilityChange(boolean _visible) {
                    MRAIDWebView.this.onVisibilityChange(_visible);
                }
                public void onConfigurationChanged(Configuration newConfig) {
                    orient();
                }
                public void close() {
                    MRAIDDefaultInterstitial.super.close();
                }
            };
            // Wraps this entire container, unlike MRAIDExpanded, which wraps only the WebView.
            Interstitial interstitial = new Interstitial(MRAIDWebView.this, formerState.getHostActivity(), delegate, delegate);
            _interstitial = new WeakReference<Interstitial>(interstitial);
            // Set before show, so the window opens with the close icon matching the current
            // useCustomClose.
            interstitial.usesCloseIcon = !useCustomClose;
            onOrientationPropertiesChanged();
            interstitial.show();
        }

        protected void doClose() {
            strongReference = null;
            // The window is dismissed before super.doClose moves to MRAIDHidden and notifies
            // onClosed.
            interstitial().doClose();
            super.doClose();
        }

        public void onOrientationPropertiesChanged() {
            interstitial().setOrientation(orientation);
        }

        public Activity getHostActivity() {
            return interstitial().getActivity();
        }

        public void setUseCustomClose(boolean useCustomClose) {
            interstitial().setUsesCloseIcon(!useCustomClose);
        }

        public void close() {
            interstitial().close();
        }
    }

    /**
     * Places the ad in an overlay inside displayHelper.topView(). A full-screen layer holds a
     * container positioned by margins, and that container holds the WebView and a close view. The
     * close view has no drawable, so it is an invisible tap area that calls close().
     */
    protected class MRAIDResized extends MRAIDResizable {
        private ImageView closeView;
        private RelativeLayout resizeView;
        private RelativeLayout topResizeView;
        private MRAIDState formerState;

        protected MRAIDResized() {
            super();
        }

        @Override
        protected void beginFromState(MRAIDState _formerState) {
            // The wrapper captures visibility before the WebView is moved, so closing restores
            // both the view and the previous state.
            formerState = new MRAIDNestedState(_formerState);
            removeWebViewFromParent();

            final Activity hostActivity = _formerState.getHostActivity();
            closeView = new ImageView(hostActivity);
            closeView.setScaleType(ImageView.ScaleType.FIT_XY);
            closeView.setLayoutParams(resizeCloseLayout);
            closeView.setImageDrawable(null);
            closeView.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    close();
                }
            });
            resizeView = new RelativeLayout(hostActivity);
            resizeView.setLayoutParams(resizeLayout);
            resizeView.addView(webView);
            resizeView.addView(closeView);
            topResizeView = new RelativeLayout(hostActivity);
            topResizeView.setLayoutParams(new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            topResizeView.addView(resizeView);
            displayHelper.topView().addView(topResizeView);
            webView.zoomOut();
        }

        @Override
        protected void doClose() {
            // The WebView returns to the container before the overlay is removed and before the
            // state switches back, so the next position measures it in place.
            returnWebViewToContainer(true);
            displayHelper.topView().removeView(topResizeView);
            super.doClose();
            getDelegate().onResizeFinished(MRAIDWebView.this);
        }

        @Override
        public void resize() {
            // Resizing again while resized only reapplies the latest layouts and sends "resized"
            // to the page again. The state does not change.
            if(willResize()) {
                // Just refresh to the latest properties
                resizeView.setLayoutParams(resizeLayout);
                closeView.setLayoutParams(resizeCloseLayout);
                webView.zoomOut();
                mraidSetState();
            }
        }

        public String mraidStateValue() {
            return "resized";
        }

        protected MRAIDState closeState() {
            return formerState;
        }

    }

    /**
     * Shared base for the expanded states. They report "expanded" and refuse resize. The expansion
     * layout fills the parent when expandFullScreen is true; otherwise it uses expandSize
     * converted from dips to pixels.
     */
    protected class MRAIDExpandedBase extends MRAIDLoaded {

        protected LayoutParams expansionLayout() {
            LayoutParams lp;
            if(expandFullScreen) {
                lp = new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                lp = new LayoutParams(
                        displayHelper.dipsToPixels(expandSize.width),
                        displayHelper.dipsToPixels(expandSize.height));
            }
            return lp;
        }

        public void resize() {
            mraidError("resize", "Ad is currently expanded.");
        }

        @Override
        public String mraidStateValue() {
            return "expanded";
        }
    }

    /**
     * Single-part expand. This view's WebView moves into an Interstitial with the expansion
     * layout, and the container stays where it was, empty.
     */
    protected class MRAIDExpanded extends MRAIDExpandedBase {
        private WeakReference<Interstitial> _interstitial;
        private Interstitial interstitial() {
            return _interstitial.get();
        }
        private MRAIDState formerState;

        @Override
        public void beginFromState(MRAIDState _formerState) {
            formerState = new MRAIDNestedState(_formerState);
            removeWebViewFromParent();
            webView.setLayoutParams(expansionLayout());
            Interstitial.Delegate delegate = new Interstitial.Delegate() {
                public void onVisibilityChange(boolean _visible) {
                    // Once the WebView is back in the container, callbacks from the window being
                    // dismissed are ignored. This is why doClose returns the WebView before
                    // dismissing the Interstitial.
                    if(!isWebViewInContainer()) {
                        MRAIDWebView.this.onVisibilityChange(_visible);
                    }
                }
                public void onConfigurationChanged(Configuration newConfig) {
                    orient();
                }
                public void close() {
                    MRAIDExpanded.super.close();
                }
            };
            // Only the WebView is wrapped here, unlike the interstitial and two-part child states,
            // which wrap the whole container.
            Interstitial interstitial = new Interstitial(webView, _formerState.getHostActivity(), delegate, delegate);
            _interstitial = new WeakReference<Interstitial>(interstitial);
            interstitial.usesCloseIcon = !useCustomClose;
            onOrientationPropertiesChanged();
            interstitial.show();
        }

        @Override
        protected void doClose() {
            // Note: Orders things carefully!
            returnWebViewToContainer(true);
            interstitial().doClose();
            super.doClose();
            getDelegate().onExpandFinished(MRAIDWebView.this);
        }

        @Override
        public void onOrientationPropertiesChanged() {
            interstitial().setOrientation(orientation);
        }

        public Activity getHostActivity() {
            return interstitial().getActivity();
        }

        protected MRAIDState closeState() {
            return formerState;
        }

        public void setUseCustomClose(boolean useCustomClose) {
            interstitial().setUsesCloseIcon(!useCustomClose);
        }

        @Override
        public void close() {
            interstitial().close();
        }
    }

    /**
     * Two-part expand. A second MRAIDWebView loads the URL and shows itself in its own
     * Interstitial, while this parent state only tracks it. The child's delegate forwards actions
     * to the host, and the parent state closes whenever the child fails to load or closes.
     */
    protected class MRAIDTwoPartExpandedParent extends MRAIDExpandedBase {
        class ExpandedChildDelegate extends BenignDelegate {
            /**
             * A failed child load closes the parent state, which returns the ad to its former
             * state.
             */
            public void onLoadFailed(MRAIDWebView adView, int code, String description, String failingUrl) {
                close();
            }

            public boolean willBeginAction(MRAIDWebView view, String url) {
                return getDelegate().willBeginAction(MRAIDWebView.this, url);
            }

            public void onActionFinished(MRAIDWebView view) {
                getDelegate().onActionFinished(MRAIDWebView.this);
            }

            /**
             * When the child view closes, this parent state closes as well, and only then is the
             * host told the expansion finished.
             */
            public void onClosed(MRAIDWebView view) {
                close();
                getDelegate().onExpandFinished(MRAIDWebView.this);
            }
        }
        private final String url;
        private MRAIDState formerState;
        private final Delegate childDelegate = new ExpandedChildDelegate();
        private MRAIDWebView childMraidView;

        MRAIDTwoPartExpandedParent(String url) {
            super();
            this.url = url;
        }

        @Override
        public void beginFromState(MRAIDState _formerState) {
            formerState = new MRAIDNestedState(_formerState);

            // The child inherits expand size, custom-close choice and browser preference. It
            // starts not visible, so its sdkReady reports the ad as not viewable until its
            // Interstitial reports a visibility change.
            childMraidView = new MRAIDWebView(_formerState.getHostActivity(), childDelegate);
            childMraidView.setLayoutParams(expansionLayout());
            childMraidView.setExpandProperties(expandSize);
            childMraidView.setUseCustomClose(useCustomClose);
            childMraidView.setActionInBrowser(actionInBrowser);
            childMraidView.visible = false;
            childMraidView.loadChildExpansion(url, _formerState.getHostActivity());
        }

        @Override
        protected void doClose() {
            // Closing the parent closes the child view first, which dismisses the child's
            // Interstitial.
            childMraidView.close();
            super.doClose();
        }

        public Activity getHostActivity() {
            return childMraidView.getActivity();
        }

        protected MRAIDState closeState() {
            return formerState;
        }
    }

    /**
     * State of the child view in a two-part expand once its content has loaded. The whole child
     * view is shown in an Interstitial. Closing it goes to MRAIDHidden and sends onClosed to the
     * child's delegate, which closes the parent state.
     */
    protected class MRAIDTwoPartExpandedChild extends MRAIDExpandedBase {
        private final Activity hostActivity;
        private WeakReference<Interstitial> _interstitial;
        private Interstitial interstitial() {
            return _interstitial.get();
        }

        MRAIDTwoPartExpandedChild(Activity _hostActivity) {
            super();
            hostActivity = _hostActivity;
        }

        @Override
        protected void beginFromState(MRAIDState formerState) {
            Interstitial.Delegate delegate = new Interstitial.Delegate() {
                public void onVisibilityChange(boolean _visible) {
                    MRAIDWebView.this.onVisibilityChange(_visible);
                }
                public void onConfigurationChanged(Configuration newConfig) {
                    orient();
                }
                public void close() {
                    MRAIDTwoPartExpandedChild.super.close();
                }
            };
            // formerState here is the child's loading state, whose host activity is the activity
            // the child WebView was created with.
            Interstitial interstitial = new Interstitial(MRAIDWebView.this, formerState.getHostActivity(), delegate, delegate);
            _interstitial = new WeakReference<Interstitial>(interstitial);
            interstitial.usesCloseIcon = !useCustomClose;
            onOrientationPropertiesChanged();
            interstitial.show();
        }

        @Override
        protected void doClose() {
            interstitial().doClose();
            super.doClose();
            getDelegate().onClosed(MRAIDWebView.this);
        }

        @Override
        public void onOrientationPropertiesChanged() {
            interstitial().setOrientation(orientation);
        }

        public Activity getHostActivity() {
            return interstitial().getActivity();
        }

        public void setUseCustomClose(boolean useCustomClose) {
            interstitial().setUsesCloseIcon(!useCustomClose);
        }

        @Override
        public void close() {
            interstitial().close();
        }
    }

    /**
     * Base of every state after load. It handles link opening, runs JavaScript synchronously
     * through the bridge, and treats any navigation that is not an mraid: URL as a click. Closing
     * goes to MRAIDHidden unless a subclass overrides it.
     */
    protected class MRAIDLoaded extends MRAIDNotLoaded {
        /**
         * Three billion nanoseconds, which is three seconds, measured with System.nanoTime.
         */
        private final static long jsTimeout = 3000000000L;
        /**
         * Both are volatile because receiveJSString writes them on the bridge thread while
         * executeJavaScript polls them on the caller's thread.
         */
        private volatile boolean waitingForJs = false;
        private volatile String jsString;

        protected MRAIDState closeState() {
            return new MRAIDHidden();
        }

        /**
         * Nothing happens when the delegate refuses the action. sms: and tel: links open
         * externally only when supported; otherwise the page gets an error. http and https links
         * open in the in-app browser unless actionInBrowser is set, and every other scheme opens
         * externally.
         */
        public void openLink(String url) {

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if(getDelegate().willBeginAction(MRAIDWebView.this, url)) {
                if("sms".equals(scheme)) {
                    if(supportsSMSText()) {
                        openLinkExternally("open", uri);
                    } else {
                        mraidError("open", "SMS text feature is disabled.");
                    }
                } else if("tel".equals(scheme)) {
                    if(supportsTelephone()) {
                        openLinkExternally("open", uri);
                    } else {
                        mraidError("open", "Telephone feature is disabled.");
                    }
                } else {
                    boolean browserOnly = isActionInBrowser();
                    if(("http".equals(scheme) || "https".equals(scheme)) && !browserOnly) {
                        setState(new MRAIDLinkOpened(url));
                    } else {
                        openLinkExternally("open", uri);
                    }
                }
            }
        }

        public String htmlContent() {
            return innerHTML;
        }

        /**
         * Example: mraidCode a() with sasiaCode b produces try { a() followed by two newlines and
         * window.SASIA_MRAID.receiveJSString(b) } catch(sasiaJsError) {
         * window.SASIA_MRAID.receiveJSString("ERROR") }. The page sends back the value of b, or
         * ERROR if any line throws. The loop polls every 500 ms, so the caller blocks for up to
         * about 3.5 s and gets null on timeout.
         */
        public String executeJavaScript(String mraidCode, String sasiaCode) {

            long start = System.nanoTime();
            if(mraidCode == null) {
                mraidCode = "";
            } else {
                mraidCode += "\n";
            }
            mraidCode += "\nwindow.SASIA_MRAID.receiveJSString(" + (sasiaCode == null ? "" : sasiaCode) + ")";
            String script = "try { " + mraidCode + " } catch(sasiaJsError) { window.SASIA_MRAID.receiveJSString(\"ERROR\") }";
            Log.d("MRAIDWebView", "JS to execute: " + script);

            // Cleared before the script is loaded, so a result left from an earlier call is never
            // returned.
            jsString = null;
            waitingForJs = true;
            webView.loadUrl("javascript:" + script);
            for(;;) {
                if(!waitingForJs) {
                    break;
                } else if(System.nanoTime() - start > jsTimeout) {
                    Log.d("MRAIDWebView", "Timeout waiting for JS execution.");
                    webView.stopLoading();
                    waitingForJs = false;
                    break;
                } else {
                    SystemClock.sleep(500);
                }
            }
            return jsString;
        }

        /**
         * The API 24 overload in the base forwards here too. Every URL is consumed: mraid: URLs go
         * to command processing and all others go to openLink, so the ad page never navigates away
         * by itself.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(!super.shouldOverrideUrlLoading(view, url)) {
                // If all else fails, interpret it as an openLink method.
                openLink(url);
            }
            return true;
        }

        /**
         * Runs on the bridge thread. Clearing waitingForJs ends the poll loop in executeJavaScript
         * on its next check.
         */
        public void receiveJSString(final String result) {
            jsString = result;
            waitingForJs = false;
        }
    }

    /**
     * Both the static switch and the device's telephony feature are required; the same holds for
     * supportsTelephone.
     */
    private boolean supportsSMSText() {
        return supportSMSText && hwSupportsTelephone;
    }

    private boolean supportsTelephone() {
        return supportTelephone && hwSupportsTelephone;
    }

    /**
     * Both helpers return false unconditionally, so sdkReady reports these features as
     * unsupported, and storePicture and createCalendarEvent always send an error.
     */
    private boolean supportsCalendar() {
        return false;
    }

    private boolean supportsPicture() {
        return false;
    }

    private void playVideo(String url) {
        // Always use another activity to play video!
        openLinkExternally("playVideo", Uri.parse(url));
    }

    private void storePicture(String url) {
        if(!supportsPicture()) {
            mraidError("storePicture", "Picture storage feature is disabled.");
        }
    }

    private void createCalendarEvent(String eventJSON) {
        if(!supportsCalendar()) {
            mraidError("createCalendarEvent", "Calendar event creation feature is disabled.");
        }
    }

    /**
     * Loaded state entered after the default state closes. Links are ignored, and closing again
     * keeps it hidden. Since it is still a loaded state, executeJavaScript and htmlContent keep
     * working.
     */
    protected class MRAIDHidden extends MRAIDLoaded {
        public void openLink(String url) {
            // Override to do nothing.
        }
        public String mraidStateValue() {
            return "hidden";
        }
        protected MRAIDState closeState() {
            return this;
        }
    }

    //////////////////////////////////////////////
    // Load and initialize new expanded content //
    //////////////////////////////////////////////

    protected void loadChildExpansion(String url, Activity parent) {
        // Used on the child view of a two-part expand. The child loads the URL and, on success,
        // becomes MRAIDTwoPartExpandedChild shown over the parent's activity.
        setState(new MRAIDLoading(url, new MRAIDTwoPartExpandedChild(parent)));
    }

    /**
     * Looks for the bundled script on the class path first, then in the app's assets. A null
     * result makes shouldInterceptRequest let the WebView fetch the original request itself. The
     * stream is handed to the WebView inside the response.
     */
    private WebResourceResponse mraidJavaScript() {
        InputStream is = getClass().getClassLoader().getResourceAsStream("com/ralnoro/ia/android/sdk/res/js/mraid.js");
        if(is == null) {
            try {
                Log.w("MRAIDWebView", "mraid.js not found in classpath, attempting to load from assets.");
                is = getActivity().getAssets().open("mraid.js");
            } catch(IOException e) {
                Log.e("MRAIDWebView", "Unable to load mraid.js asset: " + e.getLocalizedMessage());
            }
        }
        if(is != null) {
            return new WebResourceResponse("application/javascript", "UTF-8", is);
        } else {
            return null;
        }
    }



    ///////////////////////////////////
    // Common MRAID actuator methods //
    ///////////////////////////////////

    public void load(String url) {
        // Closes the current state first, which can cancel a fetch in progress or dismiss an
        // interstitial, before a fresh load begins with MRAIDDefault as the success state.
        close();
        setState(new MRAIDLoading(url, new MRAIDDefault()));
    }

    public void showInterstitially(Activity parent, Object strongReference) {
        if(state != null) {
            // Only MRAIDDefault acts on this; every other state ignores it.
            state.showInterstitially(parent, strongReference);
        }
    }

    public void close() {
        if(state != null) {
            state.close();
        }
    }

    /**
     * equals takes a Size and overloads rather than overrides Object.equals, so it applies only
     * when the argument's static type is Size.
     */
    private class Size {
        public int width;
        public int height;

        Size(int w, int h) {
            width = w;
            height = h;
        }

        boolean equals(Size to) {
            return width == to.width && height == to.height;
        }
    }

    /**
     * Sends setMaxSize only when the screen or app rect changed. While expandFullScreen holds,
     * expandSize is kept equal to the current screen size, so a full-screen expansion stays full
     * screen after rotation.
     */
    private void orient() {
        Rect oldAppRect = appRect;
        Rect newScreenRect = displayHelper.screenRect();
        Rect newAppRect = displayHelper.appRect();
        if(!newScreenRect.equals(screenRect) || !newAppRect.equals(oldAppRect)) {
            screenRect = newScreenRect;
            screenSize = new Size(screenRect.width(), screenRect.height());
            appRect = newAppRect;
            mraidOrient();
        }
        if(expandFullScreen) {
            setExpandProperties(screenSize);
        }
    }

    ////////////////////////////////////////
    // Common MRAID convenience execution //
    ////////////////////////////////////////

    protected void mraidExecute(String expr, boolean log) {
        // Example: mraidExecute("setIsViewable(true)") loads
        // javascript:window.mraidBridge.setIsViewable(true);. Before the page reports "loaded",
        // every call returns without effect.
        if(!mraidLoaded) {
            return;
        }
        String js = "window.mraidBridge." + expr + ";";
        if(log) {
            mraidSdkTrace("Called " + js);
        }
        webView.loadUrl("javascript:" + js);
    }

    protected void mraidExecute(String expr) {
        mraidExecute(expr, true);
    }

    protected void mraidSdkDone() {
        // Sent at the end of every processed command without a trace line, so the page knows
        // native handling has finished.
        mraidExecute("sdkExecutionDone()", false);
    }

    protected void mraidOrient() {
        // Arguments are the app rect's width and height followed by the screen's. Example: an app
        // area of 1080 by 1794 on a 1080 by 1920 screen sends setMaxSize(1080,1794,1080,1920).
        mraidExecute("setMaxSize(" + appRect.width() + "," +
                appRect.height() + "," +
                screenRect.width() + "," +
                screenRect.height() + ")");
    }

    /**
     * Runs only after the "loaded" command and outside the loading state. Resetting appRect and
     * adRect to zeroRect makes the following position call resend setMaxSize and setPosition. A
     * typical call is sdkReady(false,false,'default',true,true,true,false,false).
     */
    protected void mraidSdkReady() {
        if(!mraidLoaded) {
            return;
        } else if(state == null) {
            return;
        } else if(state.mraidStateValue().equals("loading")) {
            return;
        }
        appRect = adRect = zeroRect;                // to force change
        position();
        String expr = "sdkReady(" +
                useCustomClose + "," +
                isInterstitial + "," +
                "'" + (state == null ? "null-state" : state.mraidStateValue()) + "'," +
                visible + "," +
                supportsSMSText() + "," +
                supportsTelephone() + "," +
                supportsPicture() + "," +
                supportsCalendar() +
                ")";
        mraidExecute(expr);
    }

    /**
     * orient runs first, so max size reaches the page before position. The state's
     * onPositionChanged runs only when the ad rect actually moved or changed size.
     */
    private void position() {
        orient();
        Rect newAdRect = displayHelper.viewRect(webView);
        if(!newAdRect.equals(adRect)) {
            adRect = newAdRect;
            mraidSetPosition();
            MRAIDState currState = state;
            if(currState != null) {
                currState.onPositionChanged();
            }
        }
    }

    public void mraidSetTracing() {
        mraidExecute("setTracing(" +mraidTracing + ")");
    }

    public void mraidError(String action, String message) {
        // Example: mraidError("resize", "Ad is currently expanded.") sends error('resize','Ad is
        // currently expanded.') to the bridge.
        mraidExecute("error('" + action + "','" + message + "')");
    }

    protected void mraidSetVisibility() {
        mraidExecute("setIsViewable(" + visible + ")");
    }

    protected void mraidSetPosition() {
        mraidExecute("setPosition(" +
                adRect.left + "," +
                adRect.top + "," +
                adRect.width() + "," +
                adRect.height() + ")");
    }

    protected void mraidSetDefaultPosition() {
        mraidExecute("setDefaultPosition()");
    }

    protected void mraidSetState() {
        if(state != null) {
            mraidExecute("setState('" + state.mraidStateValue() + "')");
        }
    }

    protected void mraidTrace(String type, String s) {
        // With tracing on, each line is tagged by source, for example MRAID-TRACE-JS, and numbered
        // with a count that restarts at each load.
        if(mraidTracing) {
            ++numTraces;
            Log.d("MRAID-TRACE-" + type, String.valueOf(numTraces) + ": " + s);
        }
    }

    protected void mraidJsTrace(String s) {
        mraidTrace("JS", s);
    }

    protected void mraidAdTrace(String s) {
        mraidTrace("AD", s);
    }

    protected void mraidSdkTrace(String s) {
        mraidTrace("SDK", s);
    }

    protected final void mraidSdkError(String s) {
        mraidSdkTrace("Error: " + s);
    }

    /**
     * Returns the fallback for any unparsable input, including null or an empty segment.
     */
    private int parseInt(String s, int ifExceptional) {
        int ret = ifExceptional;
        try {
            ret = Integer.parseInt(s);
        } catch(Exception e) {
            ret = ifExceptional;
        }
        return ret;
    }

    private final boolean tooFewParams(int count, int min) {
        return count < min;
    }

    /**
     * Runs on the handler thread after the mraid: URL was intercepted, and ends with sdkDone
     * whatever the command. For setExpandProperties, each value needs one more segment than its
     * index: with segments 320 and 480 only, the width becomes 320 while the height and the
     * custom-close flag stay unchanged.
     */
    protected void processMraidCommand(final String command, final List<String> parameters) {
        int count = parameters.size();

        if(command.equals("setExpandProperties")) {
            Size newExpandSize = new Size(0,0);
            newExpandSize.width = tooFewParams(count, 2) ? expandSize.width : parseInt(parameters.get(0), expandSize.width);
            newExpandSize.height = tooFewParams(count, 3) ? expandSize.height : parseInt(parameters.get(1), expandSize.height);
            boolean newUseCustomClose = tooFewParams(count, 4) ? useCustomClose : "true".equals(parameters.get(2));
            setExpandProperties(newExpandSize);
            setUseCustomClose(newUseCustomClose);
        } else if(command.equals("expand")) {
            String newUrl = "";
            // A single-character parameter counts as no URL and gives a single-part expand.
            if(count >= 1 && parameters.get(0).length() > 1) {
                newUrl = Uri.decode(parameters.get(0));
            }
            expand(newUrl);
        } else if(command.equals("setResizeProperties")) {
            // Exactly six segments are expected: left, top, width, height, close position and
            // allow-offscreen, with offsets relative to the ad's current position. A value that
            // does not parse falls back to the current resizeAdRect, which is all zeros when none
            // is set.
            if (count == 6) {
                Rect r = new Rect();
                r.left = parseInt(parameters.get(0), resizeAdRect.left);
                r.top = parseInt(parameters.get(1), resizeAdRect.top);
                r.right = r.left + parseInt(parameters.get(2), resizeAdRect.width());
                r.bottom = r.top + parseInt(parameters.get(3), resizeAdRect.height());

                String closeAreaOffset = parameters.get(4);
                boolean allowOffscreen = parameters.get(5).equals("true");
                setResizeProperties(r, closeAreaOffset, allowOffscreen);
            }
        } else if(command.equals("resize")) {
            resize();
        } else if(command.equals("open")) {
            String url = "";
            if(count != 0) {
                url = Uri.decode(parameters.get(0));
            }
            if(!(url.isEmpty())) {
                open(url);
            }
        } else if(command.equals("close")) {
            close();
        } else if(command.equals("setOrientationProperties")) {
            if(count == 2) {
                setOrientationProperties(parameters.get(0).equals("true"), parameters.get(1));
            }
        } else if(command.equals("useCustomClose")) {
            boolean newUseCustomClose = false;
            // A missing parameter, or any value other than true, turns custom close off.
            if (!tooFewParams(count, 1) && "true".equals(parameters.get(0))) {
                newUseCustomClose = true;
            }
            setUseCustomClose(newUseCustomClose);
        } else if(command.equals("playVideo")) {
            String url = "";
            if(count != 0) {
                url = Uri.decode(parameters.get(0));
            }
            if(!(url.isEmpty())) {
                playVideo(url);
            }
        } else if(command.equals("storePicture")) {
            String url = "";
            if(count != 0) {
                url = Uri.decode(parameters.get(0));
            }
            if(!(url.isEmpty())) {
                storePicture(url);
            }
        } else if(command.equals("createCalendarEvent")) {
            String eventJSON = "";
            if(count != 0) {
                eventJSON = Uri.decode(parameters.get(0));
            }
            if(!(eventJSON.isEmpty())) {
                createCalendarEvent(eventJSON);
            }
        } else if(command.equals("trace")) {
            String message = "";
            if(count != 0) {
                message = Uri.decode(parameters.get(0));
            }
            mraidJsTrace(message);
        } else if(command.equals("traceAd")) {
            String message = "";
            if(count != 0) {
                message = Uri.decode(parameters.get(0));
            }
            mraidAdTrace(message);
        } else if(command.equals("loaded")) {
            // The loaded handshake. mraidLoaded has to be set first, otherwise the two calls after
            // it would be dropped by mraidExecute.
            mraidJsTrace("mraid.js loaded");
            mraidLoaded = true;
            mraidSetTracing();
            mraidSdkReady();
        } else {
            mraidSdkError("Received unrecognized command: " + command);
        }
        mraidSdkDone();
    }

    ///////////////////
    // Interface API //
    ///////////////////
    public interface Delegate {
        /**
         * Methods named will* are asked before an action and can veto it by returning false. The
         * on* methods report completed transitions.
         */
        public void onLoaded(MRAIDWebView view);
        public void onLoadFailed(MRAIDWebView view, int code, String description, String failingUrl);
        public boolean willBeginAction(MRAIDWebView view, String url);
        public void onActionFinished(MRAIDWebView view);
        public boolean willExpand(MRAIDWebView view, String url);
        public void onExpandFinished(MRAIDWebView view);
        public boolean willResize(MRAIDWebView view, Rect frame);
        public void onResizeFinished(MRAIDWebView view);
        public boolean willClose(MRAIDWebView view);
        public void onClosed(MRAIDWebView view);
        public void useCustomClose(MRAIDWebView view, boolean useCustomClose);
    }

    /////////////////////////////
    // Handlers for MRAID APIs //
    /////////////////////////////

    private void setExpandProperties(Size size) {
        // Setting a size equal to the current screen size turns full-screen expansion back on.
        expandSize = size;
        expandFullScreen = expandSize.equals(screenSize);
    }

    protected void setUseCustomClose(boolean useCustomClose) {
        // Stored before being forwarded, so states created later read it. A shown Interstitial
        // switches its close icon at once.
        this.useCustomClose = useCustomClose;
        if(state != null) {
            state.setUseCustomClose(useCustomClose);
        }
    }

    protected void expand(String url) {
        if(state != null) {
            state.expand(url);
        }
    }

    /**
     * The rect's left and top are offsets from the ad's current position and are clamped into the
     * app area unless offscreen is allowed. Example: ad at 0,100 with offsets 100,20 and size 300
     * by 250 gives 100,120 to 400,370. In a 320-wide app rect the overshoot is 80, so it shifts to
     * 20,120 to 320,370. Top-right then puts the 50-dip close area at 270,120 to 320,170.
     */
    private void setResizeProperties(Rect adRect, String closeAreaOffset, boolean allowOffscreen) {
        // Cleared first, so any rejection below leaves resize unset and a later resize is refused.
        clearResizeProperties();
        position();

        int left = adRect.left + this.adRect.left;
        int top = adRect.top + this.adRect.top;
        int right = left + adRect.width();
        int bottom = top + adRect.height();
        Rect absAdRect = new Rect(left, top, right, bottom);
        if (!allowOffscreen) {
                if (adRect.width() > this.appRect.width() || adRect.height() > this.appRect.height()) {
                    mraidError("setResizeProperties", "resizeProperties would make ad larger than the app area.");
                    return;
                } else if (!this.appRect.contains(absAdRect)) {
                    Rect newAbsAdRect = new Rect();
                    newAbsAdRect.left = Math.max(absAdRect.left, this.appRect.left);
                    newAbsAdRect.top = Math.max(absAdRect.top, this.appRect.top);
                    int xOff = this.appRect.right - absAdRect.right;
                    if(xOff < 0) {
                        newAbsAdRect.left += xOff;
                    }
                    int yOff = this.appRect.bottom - absAdRect.bottom;
                    if(yOff < 0) {
                        newAbsAdRect.top += yOff;
                    }
                    newAbsAdRect.right = newAbsAdRect.left + adRect.width();
                    newAbsAdRect.bottom = newAbsAdRect.top + adRect.height();
                    absAdRect = newAbsAdRect;
                }
        }

        int cbw = CLOSE_AREA_SIZE_DIPS;
        int cbh = cbw;

        RelativeLayout.LayoutParams cbLayout = new RelativeLayout.LayoutParams(displayHelper.dipsToPixels(cbw), displayHelper.dipsToPixels(cbh));

        int closeAreaLeft = absAdRect.left;
        int closeAreaTop = absAdRect.top;

        // Only the exact value center centres the close area both ways. Other values take their
        // horizontal position from the suffix left, center or anything else, and their vertical
        // position from a bottom prefix or otherwise the top.
        if(closeAreaOffset.equals("center")) {
            cbLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            closeAreaLeft += (absAdRect.width() - cbw) / 2;
            closeAreaTop += (absAdRect.height() - cbh) / 2;
        } else {
            if(closeAreaOffset.endsWith("left")) {
                cbLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else if(closeAreaOffset.endsWith("center")) {
                cbLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                closeAreaLeft += (absAdRect.width() - cbw) / 2;
            } else {
                cbLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                closeAreaLeft = absAdRect.right - cbw;
            }
            if(closeAreaOffset.startsWith("bottom")) {
                cbLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeAreaTop = absAdRect.bottom - cbh;
            } else {
                cbLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
        }

        // The close area is built in the same units as absAdRect, so the containment test against
        // appRect matches what the page sees.
        Rect closeArea = new Rect(closeAreaLeft, closeAreaTop, closeAreaLeft + cbw, closeAreaTop + cbh);

        // Test for fit.
        if(absAdRect.width() < cbw ||
                absAdRect.height() < cbh) {
            mraidError("setResizeProperties", "resizeProperties would make ad smaller than close area.");
            return;
        } else if (!appRect.contains(closeArea)) {
            mraidError("setResizeProperties", "resizeProperties would position close area off screen.");
            return;
        }
        this.resizeAdRect = absAdRect;

        // Only the accepted rect is converted to pixels. Its left and top become margins inside
        // the full-screen overlay layer.
        Rect pixelAdRect = displayHelper.dipsToPixels(absAdRect);
        RelativeLayout.LayoutParams resizeViewLayout = new RelativeLayout.LayoutParams(
                pixelAdRect.width(),
                pixelAdRect.height());
        resizeViewLayout.leftMargin = pixelAdRect.left;
        resizeViewLayout.topMargin = pixelAdRect.top;
        this.resizeLayout = resizeViewLayout;
        this.resizeCloseLayout = cbLayout;
    }

    private void clearResizeProperties() {
        this.resizeAdRect = zeroRect;
    }

    protected void resize() {
        if(state != null) {
            state.resize();
        }
    }

    public void open(String url) {
        if(state != null) {
            state.openLink(url);
        }
    }

    public boolean isActionInProgress() {
        // Only MRAIDLinkOpened returns a link activity, so this is true only while the in-app
        // browser is open.
        return getActionActivity() != null;
    }

    public Activity getActionActivity() {
        Activity ret = null;
        if(state != null) {
            ret = state.getLinkHostActivity();
        }
        return ret;
    }

    public void cancelAction() {
        if(state != null) {
            // Only MRAIDLinkOpened acts on this, by closing its browser.
            state.closeLink();
        }
    }

    /**
     * portrait and landscape force the sensor variants of that orientation. Any other value
     * unlocks the orientation when rotation is allowed and locks it otherwise. The state is
     * notified before orient so that a shown Interstitial applies the new value.
     */
    private void setOrientationProperties(boolean newAllowOrientationChange, String newForceOrientation) {
        if (newForceOrientation.equals("portrait")) {
            this.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if (newForceOrientation.equals("landscape")) {
            this.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            this.orientation = newAllowOrientationChange ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        if(state != null) {
            state.onOrientationPropertiesChanged();
        }
        orient();
    }

    public void onVisibilityChange(boolean newVisible) {
        // Position is refreshed on every call, but setIsViewable is sent only when visibility
        // actually flips.
        position();
        if(visible != newVisible) {
            visible = newVisible;
            mraidSetVisibility();
        }
    }

    public boolean isActionInBrowser() {
        return actionInBrowser;
    }

    public void setActionInBrowser(boolean actionInBrowser) {
        this.actionInBrowser = actionInBrowser;
    }

    /**
     * Takes effect at the next loadComplete, and only when the InternalSingleton flag is off.
     */
    public void setupUseLocalResources(boolean useLocalResources, String resourcesFolder) {
        isUseLocalResources = useLocalResources;
        localResourcesPath = resourcesFolder;
    }
}
