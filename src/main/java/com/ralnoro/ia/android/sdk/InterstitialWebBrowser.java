package com.ralnoro.ia.android.sdk;

import android.content.Context;

public class InterstitialWebBrowser {

  // The activity we display web content in
  private InterstitialWebActivity activity = null;

  private String url;

  public interface Delegate {
    void onClose();
  }

  private Delegate delegate;

  protected void show(Context context, String url, Delegate delegate) {
    this.url = url;
    this.delegate = delegate;
    LaggingActivity.start(context,InterstitialWebActivity.class,this);
  }

  protected void close() {
    if (activity != null) {
      activity.finish();
    }
  }

  protected void onClose() {
    if (delegate != null) {
      delegate.onClose();
    }
    activity = null;
    delegate = null;
  }

  InterstitialWebActivity getActivity() {
    return activity;
  }

  protected String getUrl() {
    return url;
  }

  protected void onOpen(InterstitialWebActivity activity) {
    this.activity = activity;
  }

}
