/*
 * Watches a WebView's page load and reduces it to a single outcome. The success runnable runs when
 * a page finishes. The failure callback gets an AeraError when the URL this client was built for
 * fails with a network or HTTP error. Both callbacks sit in fields and are cleared as soon as
 * either fires, so at most one of them is called per instance. Failures on any other URL, such as
 * subresources, are only logged.
 */
package id.aera.sdk.core;

import android.content.Context;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.BuildConfig;
import id.aera.sdk.R;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

public class RegisterWebViewClient extends WebViewClient {
    /**
     * Only failures whose URL string equals this one exactly are reported, so a redirect target or
     * a URL that differs by a trailing slash does not match.
     */
    private final String originalUrl;
    static final boolean prod = BuildConfig.PROD_FLAG;
    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * One-shot callbacks: both are set to null once either outcome has been reported.
     */
    private Runnable onPageLoaded;
    private Func1<AeraError> onPageLoadFailed;
    private final Context context;

    public RegisterWebViewClient(Context context, String originalUrl, Runnable onPageLoaded, Func1<AeraError> onPageLoadFailed) {
        this.context = context;
        this.originalUrl = originalUrl;
        this.onPageLoaded = onPageLoaded;
        this.onPageLoadFailed = onPageLoadFailed;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs only on the first finished page; later calls, and calls after a reported error,
        // find the field null.
        if (onPageLoaded != null)
            onPageLoaded.run();
        // Clearing the failure callback as well means a failure that arrives after the page
        // finished, e.g. a late HTTP error for the same URL, is ignored.
        onPageLoaded = null;
        onPageLoadFailed = null;
        log.debug("The webView with the following url " + url + " has finished loading");
    }

    /**
     * The older callback gives only the failing URL; it feeds the same one-shot check as the newer
     * overloads.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        reportPossiblePageLoadError(failingUrl);
        log.debug("The webView with the following url " + failingUrl + " failed, errorCode " + errorCode);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError e) {
        super.onReceivedError(view, request, e);
        reportPossiblePageLoadError(request.getUrl().toString());
        log.debug("The webView with the following url " + request.getUrl().toString() + " failed, errorCode " + e.getDescription());
    }

    /**
     * Sends the single NETWORK_GENERAL_ERROR report, with its reason and suggestion taken from the
     * SDK's string resources. It does so only when the failing URL matches and no outcome has been
     * reported yet.
     */
    private void reportPossiblePageLoadError(String failingUrl) {
        if (originalUrl.equals(failingUrl)) {
            if (onPageLoadFailed != null) {
                AeraError err = new AeraError(AeraErrorCode.NETWORK_GENERAL_ERROR, context.getString(R.string.aera_sdk_network_error_reason), context.getString(R.string.aera_sdk_network_error_suggestion));
                onPageLoadFailed.apply(err);
                // Clearing both keeps any later onPageFinished from also reporting success.
                onPageLoadFailed = null;
                onPageLoaded = null;
            }
        }
    }

    /**
     * HTTP status errors, e.g. a 404 or 500 for the main URL, count as load failures just as
     * network errors do; the same status for an image or script is only logged.
     */
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        reportPossiblePageLoadError(request.getUrl().toString());
        log.debug("The webView with the following url " + request.getUrl().toString() + " failed, errorCode " + errorResponse.getStatusCode());
    }

    /**
     * Only logs each resource request and has no effect on the outcome.
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        log.debug("onLoadResource: " + url);
    }
}
