package com.ralnoro.ia.android.sdk;

import android.graphics.Rect;

/**
 * Receives the events of an ad; override what you need. The will* methods allow the action when they return true.
 */
public class AdDelegate {

  public void onLoaded(AbstractAd ad) {
  }

  /** The ad server had no ad and default content was loaded. */
  public void onDefaultLoaded(AbstractAd ad) {
  }

  public void onLoadFailed(AbstractAd ad, int errorCode, String errorMessage, String url) {
  }

  public boolean willClose(AbstractAd ad) {
    return true;
  }

  public void onClosed(AbstractAd ad) {
  }

  public boolean willBeginAction(AbstractAd ad, String url) {
    return true;
  }

  public void onActionFinished(AbstractAd ad) {
  }

  public boolean willExpand(AbstractAd ad, String url) {
    return true;
  }

  public void onExpandFinished(AbstractAd ad) {
  }

  public boolean willResize(AbstractAd ad, Rect contentViewRect) {
    return true;
  }

  public void onResizeFinished(AbstractAd ad) {
  }
}
