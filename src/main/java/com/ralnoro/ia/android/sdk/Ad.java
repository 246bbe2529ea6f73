package com.ralnoro.ia.android.sdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ad shown in place, in the app's layout.
 */
public class Ad extends AbstractAd {

  public Ad(Context context) {
    super(context);
  }

  public Ad(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public Ad(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
  }
}
