/*
 * Wraps the interstitial ad so that loads and lifecycle callbacks are mirrored as spot events for
 * SASCollector. A call to load(spotId, tags) resets the per-load state and runs an
 * AdRequestRedirectTask on the common executor. That task calls back into handleResult or
 * handleError, and handleResult encodes the tags and starts the inherited load on the UI thread.
 * While the HTML is processed, processAdHTML takes the creative, task and rec-group ids from data
 * tags, and getEventAttributes adds these ids to later events. The private interceptor delegate is
 * the one installed on the superclass, so callbacks record their events where they apply and then
 * pass on to the delegate the app supplied.
 */
package com.ralnoro.mkt.mobile.sdk.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;

import com.ralnoro.ia.android.sdk.AbstractAd;
import com.ralnoro.ia.android.sdk.AdDelegate;
import com.ralnoro.ia.android.sdk.AdRequest;
import com.ralnoro.ia.android.sdk.InterstitialAd;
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

/*
 * Interstitial ad that reports spot events to the SAS collector and forwards delegate callbacks to a user delegate.
 */

public class SASCollectorInterstitialAd extends InterstitialAd implements AdRequestRedirectTask.ResultHandler {
    private final String TAG = "SASCollectorInterstitialAd";
    /**
     * Both visibility flags start true, so isFullyVisible reports true until the view or its
     * window is reported as hidden.
     */
    private boolean isAdVisible = true;
    private boolean isAdWindowVisible = true;
    private String spotId = null;
    private String creativeId = null;
    private String taskId = null;
    private String recGroup = null;
    /**
     * Holds the caller's targeting key-values exactly as given to load; they are encoded only when
     * the request is built.
     */
    private Map<String, String> tags = null;
    /**
     * Installed once on the superclass in the constructor; it stays installed because the
     * overriding setDelegate only replaces userDelegate.
     */
    private AdDelegate interceptDelegate = null;
    private AdDelegate userDelegate = null;
    /**
     * Set by onLoadFailed and cleared by load and by a successful processAdHTML; while it is true,
     * clicks are not reported as spot_clicked.
     */
    private boolean loadFailed = false;

    /**
     * Shared across all instances; null means not yet checked, and once it is set, later instances
     * reuse the answer without querying the package manager.
     */
    private static Boolean internalBrowserAvailable = null;

    private void setupInterceptDelegate(Context context) {
        // Use the external browser for click through if the internal browser (InterstitialWebActivity) is not
        // registered.
        if (internalBrowserAvailable == null) {
            try {
                ComponentName cn = new ComponentName(context, InterstitialWebActivity.class);
                // Only the exception matters here; the returned activity info is discarded.
                context.getPackageManager().getActivityInfo(cn, 0);
                internalBrowserAvailable = true;
            } catch (PackageManager.NameNotFoundException e) {
                SLog.i(TAG, "InterstitialWebActivity activity is not registered, defaulting to external browser for " +
                        "click through.");
                internalBrowserAvailable = false;
            }
        }
        // When the activity is missing, actions open in the external browser:
        // internalBrowserAvailable false gives setActionInBrowser(true).
        setActionInBrowser(!internalBrowserAvailable);

        interceptDelegate = new AdDelegate() {
            @Override
            public void onLoaded(AbstractAd abstractAd) {
                // spot_change is sent before spot_viewable, and both precede the user callback and
                // the superclass handling.
                sendSpotEvent("spot_change", getEventAttributes());
                sendSpotEvent("spot_viewable", getEventAttributes());
                if (null != userDelegate) {
                    userDelegate.onLoaded(abstractAd);
                }
                super.onLoaded(abstractAd);
            }

            @Override
            public void onDefaultLoaded(AbstractAd abstractAd) {
                // Sent with a null attribute map, so unlike other spot events it carries no spot,
                // task or creative id.
                sendSpotEvent("spot_default_delivered", null);
                if (null != userDelegate) {
                    userDelegate.onDefaultLoaded(abstractAd);
                }
                super.onDefaultLoaded(abstractAd);
            }

            @Override
            public void onLoadFailed(AbstractAd abstractAd, int error, String message, String url) {
                // Set before any forwarding, so a click that arrives after the failure is not
                // reported.
                loadFailed = true;
                Map<String, String> map = getEventAttributes();
                // Three known error/message pairs map to fixed texts, and anything else is
                // reported as code and message. For example, error 7 with message "timeout" gives
                // "7: timeout", and error 7 with a null or empty message gives just "7". A known
                // code paired with a different message also falls through to this generic form.
                if (AbstractAd.ERROR_NO_HTML_CONTENT == error && message != null && message.equals("noHtmlContent"))
                    map.put("errorCode", "No HTML content");
                else if (AbstractAd.ERROR_NO_EXPECTED_TAGS == error && message != null && message.equals("noExpectedTags"))
                    map.put("errorCode", "no creative_id and/or task_id");
                else if (AbstractAd.ERROR_CONTENT_PARSE_FAILURE == error && message != null && message.equals("contentParseFailure"))
                    map.put("errorCode", "Html contains invalid tags");
                else
                    map.put("errorCode", message != null && !message.isEmpty() ? "" + error + ": " + message : "" +
                            error);
                sendSpotEvent("spot_failed", map);
                if (null != userDelegate) {
                    userDelegate.onLoadFailed(abstractAd, error, message, url);
                }
                super.onLoadFailed(abstractAd, error, message, url);
            }

            @Override
            public boolean willClose(AbstractAd abstractAd) {
                // The superclass decides first, and the user delegate is asked only when the
                // superclass allowed the close, so either side can veto. willBeginAction,
                // willExpand and willResize combine their results the same way.
                boolean res = super.willClose(abstractAd);
                if (null != userDelegate && res) {
                    res = userDelegate.willClose(abstractAd);
                }
                return res;
            }

            @Override
            public void onClosed(AbstractAd abstractAd) {
                sendSpotEvent("spot_closed", getEventAttributes());
                if (null != userDelegate) {
                    userDelegate.onClosed(abstractAd);
                }
                super.onClosed(abstractAd);
            }

            @Override
            public boolean willBeginAction(AbstractAd abstractAd, String url) {
                // Only the event is skipped; the action itself still goes through the superclass
                // and the user delegate below.
                if (!loadFailed) {
                    final Map<String, String> map = getEventAttributes();
                    // Adds the clicked URL to the usual spot, task and creative ids for the
                    // spot_clicked event.
                    map.put("uri", url);
                    sendSpotEvent("spot_clicked", map);
                }

                boolean res = super.willBeginAction(abstractAd, url);
                if (null != userDelegate && res) {
                    res = userDelegate.willBeginAction(abstractAd, url);
                }
                return res;
            }

            @Override
            public void onActionFinished(AbstractAd abstractAd) {
                // Pure forwarding: action, expand and resize completions send no spot events.
                if (null != userDelegate) {
                    userDelegate.onActionFinished(abstractAd);
                }
                super.onActionFinished(abstractAd);
            }

            @Override
            public boolean willExpand(AbstractAd abstractAd, String url) {
                boolean res = super.willExpand(abstractAd, url);
                if (null != userDelegate && res) {
                    res = userDelegate.willExpand(abstractAd, url);
                }
                return res;
            }

            @Override
            public void onExpandFinished(AbstractAd abstractAd) {
                if (null != userDelegate) {
                    userDelegate.onExpandFinished(abstractAd);
                }
                super.onExpandFinished(abstractAd);
            }

            @Override
            public boolean willResize(AbstractAd abstractAd, Rect rect) {
                boolean res = super.willResize(abstractAd, rect);
                if (null != userDelegate && res) {
                    res = userDelegate.willResize(abstractAd, rect);
                }
                return res;
            }

            @Override
            public void onResizeFinished(AbstractAd abstractAd) {
                if (null != userDelegate) {
                    userDelegate.onResizeFinished(abstractAd);
                }
                super.onResizeFinished(abstractAd);
            }
        };
        // Calls the superclass setter directly because this class overrides setDelegate to store
        // only the user delegate.
        super.setDelegate(interceptDelegate);
    }

    public void load(String spotId, Map<String, String> tags) {

        SLog.api("SASCollectorInterstitialAd.load", spotId, tags);
        // Cleared even when the collector is not initialized, though in that case nothing else
        // happens and no event is sent.
        loadFailed = false;
        if (SASCollector.getInstance().isInitialized()) {
            this.spotId = spotId;
            this.tags = tags;
            // Ids from the previous ad are dropped so they cannot appear in events for the new
            // spot.
            creativeId = null;
            taskId = null;
            recGroup = null;
            // The task runs on the executor and reports back through handleResult or handleError
            // on this instance.
            InternalSingleton.get().getCommonExecutor().execute(
                    new AdRequestRedirectTask(this.spotId, this)
            );
            // Sent right after the task is queued, so it carries the spot id with empty task and
            // creative ids.
            sendSpotEvent("spot_requested", getEventAttributes());
        } else {
            SLog.w(TAG, "SASCollector is not initialized, unable to load spot.");
        }
    }

    public SASCollectorInterstitialAd(Context context) {
        super(context);
        // Must run after super(context) so the delegate is installed on the constructed ad.
        setupInterceptDelegate(context);
    }

    @Override
    public void handleResult(String url) {
        // A null or blank URL is ignored without calling handleError, so the load ends with no
        // further event.
        if (url != null && url.trim().length() != 0) {
            try {
                // need to base64 encode the key value pair targets
                Map<String, String> encodedTags = null;
                if (null != tags) {
                    // LinkedHashMap keeps the iteration order of the caller's map in the request.
                    encodedTags = new LinkedHashMap<>();
                    for (Map.Entry<String, String> entry : tags.entrySet()) {
                        // Each value is encoded from the string's default-charset bytes without
                        // padding or line breaks, so "a" becomes "YQ" instead of "YQ==".
                        String encodedValue = Base64.encodeToString(entry.getValue().getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
                        // replace characters that are not safe in URLs
                        encodedValue = encodedValue.replace('/', '-').replace('+', '.');
                        encodedTags.put(entry.getKey(), encodedValue);
                    }
                }

                final AdRequest req = new AdRequest(url, encodedTags);
                // load on the UI thread
                getParentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Calls the inherited load(AdRequest) overload, not load(String, Map);
                            // any exception it throws is wrapped and reported through handleError.
                            load(req);
                        } catch (Exception e) {
                            handleError(new MidtierServicesException(e));
                        }
                    }
                });
            } catch (IOException e) {
                // Catches an IOException raised inside this block and reports it the same way as
                // failures on the UI thread.
                handleError(new MidtierServicesException(e));
            }
        }
    }

    @Override
    public void handleError(MidtierServicesException e) {
        // Passes the error on, together with this ad and the log tag, to the inherited handler.
        handleError(e, this, TAG);
    }

    private void sendSpotEvent(final String event, final Map<String, String> eventAttributes) {
        // Every spot event goes through this single call; a null attribute map, as from
        // onDefaultLoaded, is passed on as is.
        SASCollector.getInstance().addAppEvent(event, eventAttributes);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Any state other than VISIBLE, such as INVISIBLE or GONE, counts as hidden.
        isAdWindowVisible = visibility == View.VISIBLE;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        isAdVisible = visibility == View.VISIBLE;
    }

    @Override
    protected TagProcessResult processAdHTML(String html) {
        if (html != null && !html.isEmpty()) {
            // Later tags overwrite earlier ones, and a tag without an attribute keeps the value
            // seen before it, so with two tags the last data-creativeid wins.
            final List<DataTagParser.DataTag> tags = new DataTagParser().parse(html);
            for (final DataTagParser.DataTag tag : tags) {
                final String cid = tag.attributes.get("data-creativeid");
                if (cid != null)
                    creativeId = cid;

                final String tid = tag.attributes.get("data-taskid");
                if (tid != null)
                    taskId = tid;

                final String recgroup = tag.attributes.get("data-recgroup");
                if (recgroup != null)
                    recGroup = recgroup;
            }

            getEventAttributes();

            // Both the creative and the task id must be non-empty, while the rec group is
            // optional. For example, a page with data-creativeid but no data-taskid gives
            // noExpectedTags.
            if (creativeId == null || creativeId.isEmpty() || taskId == null || taskId.isEmpty())
                return TagProcessResult.noExpectedTags;

            // Only a successful parse clears the failure flag set by an earlier onLoadFailed.
            loadFailed = false;
            return TagProcessResult.success;
        } else {
            // Null and empty HTML both give noHtmlContent.
            return TagProcessResult.noHtmlContent;
        }
    }

    private Map<String, String> getEventAttributes() {
        // A new mutable map on each call lets callers add errorCode or uri without affecting other
        // events.
        final Map<String, String> map = new HashMap<>(3);
        // Missing ids are sent as empty strings, so the three keys are always present.
        map.put("spot_id", Objects.toString(spotId, ""));
        map.put("task_id", Objects.toString(taskId, ""));
        map.put("creative_id", Objects.toString(creativeId, ""));

        // Added only when non-empty, unlike the three fixed keys.
        if (recGroup != null && !recGroup.isEmpty())
            map.put("rec_group", recGroup);
        return map;
    }

    /*
     *  Whether both the ad view and its window are visible.
     */
    public boolean isFullyVisible() {
        return isAdVisible && isAdWindowVisible;
    }

    // intercept setting the user delegate
    @Override
    public void setDelegate(AdDelegate delegate) {
        // Only stores the app's delegate; the interceptor stays set on the superclass and forwards
        // to it, so a null here just stops forwarding.
        userDelegate = delegate;
    }
}
