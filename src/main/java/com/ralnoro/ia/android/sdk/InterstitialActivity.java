package com.ralnoro.ia.android.sdk;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

public class InterstitialActivity extends LaggingActivity {
  protected Interstitial interstitial = null;

  @SuppressWarnings("deprecation")
  @Override
  void onCreate(Bundle savedInstanceState, Object intentData) {
    interstitial = (Interstitial)intentData;
    if (interstitial.isFullScreen()) {
      getWindow().requestFeature(Window.FEATURE_NO_TITLE);
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    } else {
      // Lay out within the entire screen
      getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    }
    interstitial.onOpen(this);
    setContentView(interstitial.getView(), interstitial.getView().getLayoutParams());
  }

  @Override
  public void onBackPressed() {
    interstitial.close();
  }

  @Override
  protected void onStart() {
    interstitial.onVisibilityChange(true);
    super.onStart();
  }

  @Override
  protected void onStop() {
    interstitial.onVisibilityChange(false);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (interstitial != null) {
      interstitial.onDestroy();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    interstitial.onConfigurationChanged(config);
  }
}
