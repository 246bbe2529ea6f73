package com.ralnoro.ia.android.sdk;

import android.app.Activity;

/**
 * A state of an {@link MRAIDWebView}: what each MRAID operation does in it.
 */
public interface MRAIDState {
  void enterFromState(MRAIDState formerState);
  String mraidStateValue();
  Activity getHostActivity();
  Activity getLinkHostActivity();
  void close();
  void closeLink();
  void setUseCustomClose(boolean useCustomClose);
  void onOrientationPropertiesChanged();
  void expand(String url);
  void resize();
  void openLink(String url);
  void showInterstitially(Activity activity, Object strongReference);
  void onPositionChanged();
  void receiveJSString(String result);
  String executeJavaScript(String mraidCode, String sasiaCode);
  String htmlContent();
}
