package com.ralnoro.ia.android.sdk;

import android.content.Context;

/**
 * This class provides the functionality of the ad in the interstitial mode.
 */
public class InterstitialAd extends AbstractAd {

  public InterstitialAd(Context context) {
    super(context);
    // The ad view starts hidden and detached; it is shown in its own activity
    if (mraidView != null) {
      mraidView.visible = false;
      mraidView.isInterstitial = true;
      removeView(mraidView);
    }
  }

  public void show() {
    mraidView.showInterstitially(getParentActivity(), this);
  }

}
