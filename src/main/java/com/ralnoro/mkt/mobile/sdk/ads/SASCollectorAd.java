/*
 * Ad view that loads an ad for a spot and reports each lifecycle step as an app event to
 * SASCollector. load records the spot and tags, clears the previous ad's ids and starts a redirect
 * task. handleResult turns the redirect and the Base64-encoded tags into an AdRequest and loads it
 * on the UI thread. processAdHTML fills creativeId, taskId and recGroup from the content's data
 * tags, and getEventAttributes reads them for every event. An internal delegate installed on the
 * base class sends those events and forwards each callback to the optional user delegate.
 */
package com.ralnoro.mkt.mobile.sdk.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;

import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.Ad;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;
import com.ralnoro.ia.android.sdk.InterstitialWebActivity;
import com.ralnoro.ia.android.sdk.TagProcessResult;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.tasks.AdRequestRedirectTask;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A Ad that utilizes an SASCollector spot (packed with creative_id and task_id)
 */
public class SASCollectorAd extends Ad implements AdRequestRedirectTask.ResultHandler {
    private final String TAG = SASCollectorAd.class.getSimpleName();
    /**
     * Static, so it is shared by every instance: the first constructor to run checks the manifest,
     * and later instances reuse the result.
     */
    private static Boolean iaHasInternalWebViewActivity;

    /**
     * Both flags start true and are combined by isFullyVisible; one tracks this view's own
     * visibility, the other its window's.
     */
    private boolean isAdVisible = true;
    private boolean isAdWindowVisible = true;
    private String spotId = null;
    private String creativeId = null;
    private String taskId = null;
    private String recGroup = null;              // optional
    private Map<String, String> tags = null;

    /**
     * interceptDelegate is the only delegate given to the base class, and userDelegate receives
     * forwarded calls. loadFailed stops spot_clicked events after a failure until a new load or a
     * successful processAdHTML clears it.
     */
    private AdDelegate interceptDelegate = null;
    private AdDelegate userDelegate = null;
    private boolean loadFailed = false;

    public SASCollectorAd(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        setupIADelegate(context);
    }

    public SASCollectorAd(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setupIADelegate(context);
    }

    public SASCollectorAd(Context context) {
        super(context);

        setupIADelegate(context);
    }

    private void setupIADelegate(Context context) {
        // Determine whether to launch the Activity overlay or the system browser for click through.
        if (iaHasInternalWebViewActivity == null) {
            // Check activity registration once per process.
            try {
                ComponentName interstitialComponentName = new ComponentName(context, InterstitialWebActivity.class);
                // getActivityInfo throws NameNotFoundException when the activity is not declared
                // in the manifest, which selects the catch branch below.
                context.getPackageManager().getActivityInfo(interstitialComponentName, 0);

                // found the InterstitialWebActivity in the AndroidManifest
                iaHasInternalWebViewActivity = true;
            }
            catch (PackageManager.NameNotFoundException e) {
                SLog.i(TAG, "InterstitialWebActivity activity is not registered, defaulting to external browser for click through.");

                iaHasInternalWebViewActivity = false;
            }
        }

        // Click-through opens in the browser only when the internal activity is missing.
        setActionInBrowser(!iaHasInternalWebViewActivity);

        // sets up internal SDK "spot" AdDelegate which may also call onto SASCollectorAd user delegate if set.
        interceptDelegate = new AdDelegate() {
            @Override
            public void onLoaded(AbstractAd abstractAd) {
                SLog.d(TAG, "Ad loaded: " + spotId);
                // Both events go out on every load with the ids read from the content. They are
                // sent before the user delegate and the base behaviour run.
                sendSpotEvent("spot_change", getEventAttributes());
                sendSpotEvent("spot_viewable", getEventAttributes());
                if (userDelegate != null)
                    userDelegate.onLoaded(abstractAd);

                super.onLoaded(abstractAd);
            }

            @Override
            public void onDefaultLoaded(AbstractAd abstractAd) {
                SLog.d(TAG, "Default Ad loaded: " + spotId);

                // report IA "no delivery" and display default content
                sendSpotEvent("spot_default_delivered", null);
                if (userDelegate != null)
                    userDelegate.onDefaultLoaded(abstractAd);

                super.onDefaultLoaded(abstractAd);
            }

            @Override
            public void onLoadFailed(AbstractAd abstractAd, int errorCode, String errorMessage, String url) {
                SLog.d(TAG, "Ad Load failed: " + spotId);

                loadFailed = true;
                Map<String, String> attrs = getEventAttributes();
                // A named message is used only when both the code and the exact message string
                // match. Otherwise the code is prefixed: code 0 with "Invalid Ad Redirect." gives
                // "0: Invalid Ad Redirect.", and code 5 with a null message gives "5".
                if (errorCode == AbstractAd.ERROR_NO_HTML_CONTENT && errorMessage != null && errorMessage.equals("noHtmlContent")) {
                    attrs.put("errorCode", "No HTML content");
                } else if (errorCode == AbstractAd.ERROR_NO_EXPECTED_TAGS && errorMessage != null && errorMessage.equals("noExpectedTags")) {
                    attrs.put("errorCode", "no creative_id and/or task_id");      // creativeId or taskId is missing
                } else if (errorCode == AbstractAd.ERROR_CONTENT_PARSE_FAILURE && errorMessage != null && errorMessage.equals("contentParseFailure")) {
                    attrs.put("errorCode", "Html contains invalid tags");
                } else {
                    // prefix the message with the error code
                    attrs.put("errorCode", errorMessage == null || errorMessage.isEmpty() ? "" + errorCode : errorCode + ": " + errorMessage);
                }
                sendSpotEvent("spot_failed", attrs);
                if (userDelegate != null)
                    userDelegate.onLoadFailed(abstractAd, errorCode, errorMessage, url);

                super.onLoadFailed(abstractAd, errorCode, errorMessage, url);
            }

            @Override
            public boolean willClose(AbstractAd abstractAd) {
                // The base result is asked first, and the user delegate is consulted only when
                // that result is true. So the user can veto but cannot turn a false into true;
                // willExpand and willResize follow the same rule.
                boolean delegateValue = super.willClose(abstractAd);

                if (userDelegate != null && delegateValue)
                    return userDelegate.willClose(abstractAd);
                return delegateValue;
            }

            @Override
            public void onClosed(AbstractAd abstractAd) {
                if (userDelegate != null)
                    userDelegate.onClosed(abstractAd);

                super.onClosed(abstractAd);
            }

            @Override
            public boolean willBeginAction(AbstractAd abstractAd, String url) {
                // Clicks are reported only while no load failure is recorded. The click URL is
                // added as "uri".
                if (!loadFailed) {
                    Map<String, String> eventAttrs = getEventAttributes();
                    eventAttrs.put("uri", url);
                    sendSpotEvent("spot_clicked", eventAttrs);
                }

                boolean delegateValue = super.willBeginAction(abstractAd, url);

                if (userDelegate != null && delegateValue)
                    return userDelegate.willBeginAction(abstractAd, url);
                return delegateValue;
            }

            @Override
            public void onActionFinished(AbstractAd abstractAd) {
                if (userDelegate != null)
                    userDelegate.onActionFinished(abstractAd);

                super.onActionFinished(abstractAd);
            }

            @Override
            public boolean willExpand(AbstractAd abstractAd, String url) {
                boolean delegateValue = super.willExpand(abstractAd, url);

                if (userDelegate != null && delegateValue)
                    return userDelegate.willExpand(abstractAd, url);
                return delegateValue;
            }

            @Override
            public void onExpandFinished(AbstractAd abstractAd) {
                if (userDelegate != null)
                    userDelegate.onExpandFinished(abstractAd);

                super.onExpandFinished(abstractAd);
            }

            @Override
            public boolean willResize(AbstractAd abstractAd, Rect contentViewRect) {
                boolean delegateValue = super.willResize(abstractAd, contentViewRect);

                if (userDelegate != null && delegateValue)
                    return userDelegate.willResize(abstractAd, contentViewRect);
                return delegateValue;
            }

            @Override
            public void onResizeFinished(AbstractAd abstractAd) {
                if (userDelegate != null)
                    userDelegate.onResizeFinished(abstractAd);

                super.onResizeFinished(abstractAd);
            }
        };
        // super is called directly because this class overrides setDelegate to store only the user
        // delegate.
        super.setDelegate(interceptDelegate);
    }

    /**
     * Loads the spot with the corresponding spot ID
     * @param spotId unique spot ID
     * @param tags (optional) used for targeting, optimizing, reporting, etc.
     */
    public void load(String spotId, Map<String, String> tags) {
        SLog.api("SASCollectorAd.load", spotId, tags);
        // The flag is cleared even when the collector is not initialized, and in that case the
        // previous spotId and tags are kept.
        loadFailed = false;
        if (!SASCollector.getInstance().isInitialized()) {
            SLog.w(TAG, "SASCollector is not initialized, unable to load spot.");
            return;
        }

        this.spotId = spotId;
        this.tags = tags;
        // The ids are cleared so that events sent before processAdHTML runs do not carry the
        // previous ad's values. spot_requested therefore has empty task_id and creative_id.
        this.creativeId = null;
        this.taskId = null;
        this.recGroup = null;
        // The task is given this object as its ResultHandler, which has handleResult for a
        // redirect and handleError for a failure.
        sendSpotEvent("spot_requested", getEventAttributes());

        // Execute the ad redirect on the Collector common executor.
        InternalSingleton.get().getCommonExecutor().execute(
                new AdRequestRedirectTask(this.spotId, this), true);
    }

    /**
     * Ad redirect available: encodes the tags, then builds and loads the AdRequest on the UI thread.
     * @param redirect the Ad redirect URL
     */
    @Override
    public void handleResult(String redirect) {
        SLog.d(TAG, "Loading ad redirect: " + redirect);

        // A null or blank redirect is reported as a load failure with code 0, and no request is
        // built.
        if (redirect == null || redirect.trim().length() == 0) {
            delegate.get().onLoadFailed(this, 0, "Invalid Ad Redirect.", null);
        } else {
            try {
                Map<String, String> encodedTags = null;
                if (this.tags != null) {
                    encodedTags = new LinkedHashMap<>();
                    Set<Map.Entry<String,String>> allTagEntries = this.tags.entrySet();
                    for (Map.Entry<String,String> entry : allTagEntries){
                        // Each value is encoded without padding or line breaks, then '/' becomes
                        // '-' and '+' becomes '.'. For example, "a" encodes to "YQ". The bytes
                        // come from the platform default charset.
                        String encodedValue = Base64.encodeToString(entry.getValue().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP)
                                .replace('/', '-').replace('+', '.');
                        encodedTags.put(entry.getKey(), encodedValue);
                    }
                }

                final AdRequest req = new AdRequest(redirect, encodedTags);

                // Exceptions thrown inside the UI-thread load are wrapped and passed to
                // handleError, the same way as an IOException from building the request.
                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            load(req);
                        } catch (Exception ex) {
                            handleError(new MidtierServicesException(ex));
                        }
                    }
                });
            } catch (IOException e) {
                handleError(new MidtierServicesException(e));
            }
        }
    }

    /**
     * Ad redirect error occurred
     * @param ex the error raised while getting the redirect
     */
    @Override
    public void handleError(MidtierServicesException ex) {
        handleError(ex, this, TAG);
    }

    private void sendSpotEvent(String eventName, Map<String, String> attributes) {
        // Every spot event goes through this method; the attribute map may be null.
        SASCollector.getInstance().addAppEvent(eventName, attributes);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Only View.VISIBLE counts as visible; INVISIBLE and GONE both clear the flag.
        isAdWindowVisible = visibility == View.VISIBLE;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        isAdVisible = visibility == View.VISIBLE;
    }

    /**
     * Reads the creativeId, taskId and optional recGroup from the data tags of the ad content.
     * @param adHTML the spot/ad content
     * @return errors for spot results; otherwise success
     */
    @Override
    protected TagProcessResult processAdHTML(String adHTML) {
        SLog.d(TAG, "Processing Ad content: %s", adHTML);
        // Content that is null or empty fails before parsing.
        if (adHTML == null || adHTML.isEmpty()) {
            return TagProcessResult.noHtmlContent;
        }

        // Assuming ONLY the tags we are looking for so just grab them; if duplicates, last one wins.
        List<DataTagParser.DataTag> dataTags = new DataTagParser().parse(adHTML);
        // Keys keep the data- prefix, so data-creativeid="c1" sets creativeId to "c1". A tag that
        // lacks a key leaves the value already held.
        for (DataTagParser.DataTag dataTag : dataTags) {
            for (Map.Entry<String, String> entry : dataTag.attributes.entrySet()) {
                SLog.d(TAG, "Data tag attribute: " + entry.getKey() + "=" + entry.getValue());
            }

            String temp;
            if ((temp = dataTag.attributes.get("data-creativeid")) != null)
                this.creativeId = temp;
            if ((temp = dataTag.attributes.get("data-taskid")) != null)
                this.taskId = temp;
            if ((temp = dataTag.attributes.get("data-recgroup")) != null) {
                this.recGroup = temp;
            }
        }

        // debugging...
        getEventAttributes();

        // verify that we have our expected tags
        if (creativeId == null || creativeId.isEmpty() || taskId == null || taskId.isEmpty()) {
            // This result is returned when either id is null or empty; recGroup is not required.
            return TagProcessResult.noExpectedTags;
        }

        // Clearing the flag lets spot_clicked be reported again for this content.
        loadFailed = false;
        return TagProcessResult.success;
    }

    private Map<String,String> getEventAttributes() {
        // A new map is built on each call, so callers can add errorCode or uri without affecting
        // other events. Null ids become empty strings, and rec_group appears only when it is
        // non-empty: spotId "s1" with no other ids gives spot_id=s1, task_id="", creative_id="".
        Map<String, String> eventAttrs = new HashMap<>(3);

        eventAttrs.put("spot_id", Objects.toString(spotId, ""));
        eventAttrs.put("task_id", Objects.toString(taskId, ""));
        eventAttrs.put("creative_id", Objects.toString(creativeId, ""));
        if (recGroup != null && !recGroup.isEmpty()) {
            eventAttrs.put("rec_group", this.recGroup);
        }

        return eventAttrs;
    }

    /**
     * Gets the ad's fully visible state based on whether the ad is set visible and its window is visible.
     * @return true if fully visible and set visible, otherwise false
     */
    public boolean isFullyVisible() {
        // Both this view and its window must have reported VISIBLE.
        return isAdVisible && isAdWindowVisible;
    }

    /**
     * Sets the optional delegate that receives callback notifications through various states of the spot/ad lifecycle.
     * Only a single instance of the delegate is kept.
     * @param delegate - the delegate to receive the ad SDK lifecycle callback events
     */
    @Override
    public void setDelegate(AdDelegate delegate) {
        // The base class keeps interceptDelegate, so events are still sent. Passing null only
        // stops the forwarding to a user delegate.
        userDelegate = delegate;
    }
}
