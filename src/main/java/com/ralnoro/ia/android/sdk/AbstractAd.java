package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The view of an ad: holds the {@link MRAIDWebView} that shows it and reports its events to the
 * {@link AdDelegate}. Load failures are reported with the codes {@link #ERROR_NO_HTML_CONTENT},
 * {@link #ERROR_REQUEST}, {@link #ERROR_NO_EXPECTED_TAGS} and {@link #ERROR_CONTENT_PARSE_FAILURE}, the
 * {@link TagProcessResult} name as message; failures of the web view keep its codes.
 */
public abstract class AbstractAd extends RelativeLayout implements MRAIDWebView.Delegate {

  public static final int ERROR_NO_HTML_CONTENT = 0;
  public static final int ERROR_REQUEST = 1;
  public static final int ERROR_NO_EXPECTED_TAGS = 2;
  public static final int ERROR_CONTENT_PARSE_FAILURE = 3;

  protected MRAIDWebView mraidView;
  protected final AtomicReference<AdDelegate> delegate = new AtomicReference<AdDelegate>(new AdDelegate());
  private String url;

  public AbstractAd(Context context) {
    super(context);
    init(context);
  }

  public AbstractAd(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    init(context);
  }

  public AbstractAd(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    mraidView = new MRAIDWebView(context, this);
    addView(mraidView);
  }

  public void setDelegate(AdDelegate delegate) {
    this.delegate.set(delegate == null ? new AdDelegate() : delegate);
  }

  /** Opens the ad's links in the device's browser instead of the SDK's InterstitialWebActivity. */
  public void setActionInBrowser(boolean actionInBrowser) {
    mraidView.setActionInBrowser(actionInBrowser);
  }

  public Activity getParentActivity() {
    return getContext() instanceof Activity ? (Activity) getContext() : null;
  }

  /** Loads the ad; call on the UI thread. */
  public void load(AdRequest request) {
    url = request.getUrl();
    mraidView.load(url);
  }

  /**
   * Checks the HTML of a loaded ad before it is reported loaded.
   * @return success, or why the ad is not valid
   */
  protected TagProcessResult processAdHTML(String html) {
    return html == null || html.isEmpty() ? TagProcessResult.noHtmlContent : TagProcessResult.success;
  }

  /** Reports a failure to request an ad. */
  protected void handleError(Exception exception, AbstractAd ad, String tag) {
    Log.e(tag, "Ad request failed: " + exception, exception);
    delegate.get().onLoadFailed(ad, ERROR_REQUEST, exception.getMessage(), url);
  }

  // MRAIDWebView.Delegate: the events of the web view, as events of this ad

  public void onLoaded(MRAIDWebView view) {
    TagProcessResult result = processAdHTML(view.htmlContent());
    switch (result) {
      case success:
        delegate.get().onLoaded(this);
        break;
      case noHtmlContent:
        delegate.get().onLoadFailed(this, ERROR_NO_HTML_CONTENT, result.name(), url);
        break;
      case noExpectedTags:
        delegate.get().onLoadFailed(this, ERROR_NO_EXPECTED_TAGS, result.name(), url);
        break;
      default:
        delegate.get().onLoadFailed(this, ERROR_CONTENT_PARSE_FAILURE, result.name(), url);
    }
  }

  public void onLoadFailed(MRAIDWebView view, int code, String description, String failingUrl) {
    delegate.get().onLoadFailed(this, code, description, failingUrl);
  }

  public boolean willBeginAction(MRAIDWebView view, String url) {
    return delegate.get().willBeginAction(this, url);
  }

  public void onActionFinished(MRAIDWebView view) {
    delegate.get().onActionFinished(this);
  }

  public boolean willExpand(MRAIDWebView view, String url) {
    return delegate.get().willExpand(this, url);
  }

  public void onExpandFinished(MRAIDWebView view) {
    delegate.get().onExpandFinished(this);
  }

  public boolean willResize(MRAIDWebView view, Rect frame) {
    return delegate.get().willResize(this, frame);
  }

  public void onResizeFinished(MRAIDWebView view) {
    delegate.get().onResizeFinished(this);
  }

  public boolean willClose(MRAIDWebView view) {
    return delegate.get().willClose(this);
  }

  public void onClosed(MRAIDWebView view) {
    delegate.get().onClosed(this);
  }

  public void useCustomClose(MRAIDWebView view, boolean useCustomClose) {
  }
}
