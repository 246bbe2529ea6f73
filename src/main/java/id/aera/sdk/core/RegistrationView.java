/*
 * Builds the registration screen from a WebView, a loading panel, an error panel with a retry
 * button and a fingerprint sheet, and switches between them by animating alpha. Its
 * AuthenticationProvider loads a URL in the WebView and registers two JavaScript bridges, through
 * which the page reports either a result or an error. Both bridges and the page-load client pass
 * their events to the caller's callbacks on the UI thread. startTask stores its work as the retry
 * task, so the retry button reruns the last task and its loading message, but only while the error
 * panel is the active state.
 */
package id.aera.sdk.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.BuildConfig;
import id.aera.sdk.R;
import id.aera.sdk.util.LevelUtil;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;
import id.aera.sdk.util.Verify;

public class RegistrationView extends BaseView {

    private AuthenticationProvider authenticationProvider;
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * False only from showError until the next state change, because every other show method sets
     * it true. The error panel is often only faded to alpha 0 rather than removed, so its button
     * can still receive taps; this flag makes those taps do nothing.
     */
    boolean disableErrorRetryButton = true;

    private WebView webView;
    /**
     * Names under which the page's JavaScript reaches the bridges:
     * handler.handleAuthenticationResponse and errHandler.handleAuthenticationError.
     */
    private static final String JS_INTERFACE_NAME = "handler";
    private static final String JS_INTERFACE_NAME_ERR = "errHandler";

    private LinearLayout loadingContainer;
    private TextView loadingText;

    /**
     * Children are added in this order, so the error and loading panels are drawn above the
     * WebView.
     */
    RegistrationView(Context ctx, String title, String subtitle, String negativeButtonText, boolean enableBankIDThirdPartyCookies) {
        super(ctx, title, subtitle, negativeButtonText);
        setupWebView(ctx, enableBankIDThirdPartyCookies);
        setupErrorViews(ctx);
        setupLoadingViews(ctx);
        setupFingerPrintView(ctx, title, subtitle, negativeButtonText);
        authenticationProvider = new AuthenticationProvider() {
            // Each call replaces both bridges and the WebViewClient, so only the latest call's
            // callbacks receive events. The same onError serves both page-load failures and errors
            // reported by JavaScript.
            @Override
            public void loadUrl(final String url, final Runnable onLoaded, final Func1<AeraError> onError, final Func1<BidResult> onEvent) {
                final Context context = ctx;
                // Removing first keeps a repeated load from leaving an earlier call's bridge
                // objects, with their stale callbacks, under the same names.
                webView.removeJavascriptInterface(JS_INTERFACE_NAME);
                webView.removeJavascriptInterface(JS_INTERFACE_NAME_ERR);
                webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void handleAuthenticationError(final String errorMessage) {
                        log.debug("handleAuthenticationError: " + errorMessage);
                        // Bridge methods are called on a WebView background thread, so the work is
                        // posted to the UI thread before it touches the WebView or the callbacks.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Only the error bridge is dropped here; the result bridge stays
                                // until a result arrives or the next loadUrl.
                                webView.removeJavascriptInterface(JS_INTERFACE_NAME_ERR);
                                MARKER.mark("Cancel and other errors");
                                // A message with no length, or exactly "1000", gives
                                // USER_CANCELLED; any other text, e.g. "2001", gives
                                // BANKID_FAILED. The raw message is kept as "AuthError:" plus the
                                // text.
                                if (Verify.hasLength(errorMessage)) {
                                    if ("1000".equals(errorMessage)) {
                                        onError.apply(new AeraError(AeraErrorCode.USER_CANCELLED, "Operation failed", null, "AuthError:" + errorMessage));
                                    } else {
                                        onError.apply(new AeraError(AeraErrorCode.BANKID_FAILED, "Operation failed", null, "AuthError:" + errorMessage));
                                    }
                                } else {
                                    onError.apply(new AeraError(AeraErrorCode.USER_CANCELLED, "Operation failed", null, "AuthError:" + errorMessage));
                                }
                            }
                        });
                    }
                }, JS_INTERFACE_NAME_ERR);
                webView.addJavascriptInterface(new Object() {
                    @JavascriptInterface
                    public void handleAuthenticationResponse(final String b64Digest, final String authenticationToken, final String sessionIdentifier) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception while building the result, or thrown by the
                                // caller's onEvent, becomes an INITIALIZATION_ERROR carrying the
                                // exception message.
                                try {
                                    BidResult bidResult = new BidResult();
                                    bidResult.setAuthenticationToken(authenticationToken);
                                    bidResult.setB64Digest(b64Digest);
                                    bidResult.setSessionIdentifier(sessionIdentifier);
                                    // The result bridge is dropped once a result arrives; the
                                    // error bridge stays registered.
                                    webView.removeJavascriptInterface(JS_INTERFACE_NAME);
                                    onEvent.apply(bidResult);
                                } catch (Exception e) {
                                    onError.apply(new AeraError(AeraErrorCode.INITIALIZATION_ERROR, e.getMessage(), null));
                                }
                            }
                        });
                    }
                }, JS_INTERFACE_NAME);
                webView.getSettings().setDomStorageEnabled(true);
                // The client gets the same url, so it reports failure only for this page, and it
                // fires onLoaded or onError at most once.
                webView.setWebViewClient(new RegisterWebViewClient(context, url, onLoaded, onError));
                // Both bridges are registered before the load starts.
                webView.loadUrl(url);
            }
        };
    }

    /**
     * Same as the three-argument form, with no cancel task.
     */
    void startTask(final String msg, final Runnable task) {
        startTask(msg, task, null);
    }

    /**
     * Clears the previous error, stores cancelTask, and wraps msg and task into retryTask, which
     * runs at once. A later retry tap repeats both the loading message and the task. A null task
     * throws when retryTask runs.
     */
    public void startTask(final String msg, final Runnable task, final Runnable cancelTask) {
        currentError = null;
        this.cancelTask = cancelTask;
        retryTask = new Runnable() {
            @Override
            public void run() {
                showLoadState(msg);
                task.run();
            }
        };
        retryTask.run();
    }

    /**
     * The error panel is also set to GONE at the end of its fade, which is why showError has to
     * make it VISIBLE again.
     */
    void showAuthenticationWebView() {
        disableErrorRetryButton = true;
        webView.animate().alpha(1);
        errorContainer.animate().alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                errorContainer.setVisibility(GONE);
            }
        });
        loadingContainer.animate().alpha(0);
        hideBiometricView();
    }

    void showBiometricView() {
        disableErrorRetryButton = true;
        log.debug("showBiometricView");
        webView.animate().alpha(0);
        errorContainer.animate().alpha(0);
        loadingContainer.animate().alpha(0);
        // The sheet fades in and slides back to translation 0.
        fingerprintSheet.animate().alpha(1);
        fingerprintSheet.animate().translationY(0);
    }

    /**
     * The only state that enables retry; the error's reason and suggestion fill the title and
     * text.
     */
    void showError(AeraError aeraError) {
        disableErrorRetryButton = false;
        currentError = aeraError;
        webView.animate().alpha(0);
        // Needed because showAuthenticationWebView leaves the panel GONE, where an alpha fade
        // alone would show nothing.
        errorContainer.setVisibility(VISIBLE);
        errorContainer.animate().alpha(1);
        loadingContainer.animate().alpha(0);
        errorTitle.setText(aeraError.getReason());
        errorText.setText(aeraError.getSuggestion());
        hideBiometricView();
    }

    /**
     * Fades out only the loading panel and clears its text; the retry flag and the other panels
     * are left as they are.
     */
    void hideLoadingState() {
        loadingContainer.animate().alpha(0);
        loadingText.setText("");
    }

    private void setupWebView(Context ctx, boolean enableBankIDThirdPartyCookies) {
        webView = new WebView(ctx);
        addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The WebView starts hidden and becomes visible only through showAuthenticationWebView.
        webView.setAlpha(0);
        final WebSettings settings = webView.getSettings();
        // JavaScript is required for the bridges. File access is turned off in all three forms, so
        // loaded pages cannot read local files through file URLs.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // From API 21, third-party cookies are set per WebView. Older versions only have the
        // global accept-cookie flag, which turns all cookies on or off for the whole app.
        if (LevelUtil.isLevel21OrHigher()) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, enableBankIDThirdPartyCookies);
        } else {
            CookieManager.getInstance().setAcceptCookie(enableBankIDThirdPartyCookies);
        }
        // The default agent string is followed by " aerasdk/" and the SDK version name, so
        // requests from this WebView carry the SDK's version.
        final String adjustedUserAgentString = settings.getUserAgentString() + " aerasdk/" + BuildConfig.SDK_VERSION_NAME;
        settings.setUserAgentString(adjustedUserAgentString);
    }

    private void setupLoadingViews(Context ctx) {
        loadingContainer = new LinearLayout(ctx);
        loadingContainer.setOrientation(LinearLayout.VERTICAL);
        loadingContainer.setAlpha(0);
        loadingText = new TextView(ctx);
        ProgressBar progressBar = new ProgressBar(ctx);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // The text sits above the spinner and both are centred; the panel is centred in the parent
        // and starts at alpha 0.
        loadingContainer.addView(loadingText, params);
        loadingContainer.addView(progressBar, params);
        RelativeLayout.LayoutParams rel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rel.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(loadingContainer, rel);
    }

    void setupErrorViews(Context ctx) {
        errorContainer = new LinearLayout(ctx);
        errorContainer.setOrientation(LinearLayout.VERTICAL);
        errorContainer.setAlpha(0);
        errorTitle = new TextView(ctx);
        errorText = new TextView(ctx);
        Button retryBtn = new Button(ctx);
        retryBtn.setText(R.string.aera_sdk_retry_button);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.debug("onClick");
                // Taps before any startTask do nothing, and taps while the flag is set are only
                // logged.
                if (retryTask != null) {
                    if (disableErrorRetryButton) {
                        log.debug("disableErrorRetryButton");
                    } else {
                        retryTask.run();
                    }
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // The retry button is added first, so it appears above the error title and text.
        errorContainer.addView(retryBtn, params);
        errorContainer.addView(errorTitle, params);
        errorContainer.addView(errorText, params);
        final RelativeLayout.LayoutParams rel = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rel.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(errorContainer, rel);
    }

    /**
     * Shows msg in the loading panel and disables retry, so the task cannot be started again until
     * showError enables it.
     */
    private void showLoadState(final String msg) {
        disableErrorRetryButton = true;
        webView.animate().alpha(0);
        errorContainer.animate().alpha(0);
        loadingContainer.animate().alpha(1);
        loadingText.setText(msg);
        hideBiometricView();
    }

    AuthenticationProvider authenticationProvider() {
        return authenticationProvider;
    }
}
