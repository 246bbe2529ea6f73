package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Screen geometry of an activity for MRAID, which measures in density independent pixels (dips).
 */
class DisplayHelper {

  private final Activity activity;
  private final float density;

  DisplayHelper(Activity activity) {
    this.activity = activity;
    this.density = activity.getResources().getDisplayMetrics().density;
  }

  int dipsToPixels(int dips) {
    return Math.round(dips * density);
  }

  Rect dipsToPixels(Rect dips) {
    return new Rect(dipsToPixels(dips.left), dipsToPixels(dips.top), dipsToPixels(dips.right), dipsToPixels(dips.bottom));
  }

  private Rect pixelsToDips(Rect pixels) {
    return new Rect(Math.round(pixels.left / density), Math.round(pixels.top / density),
        Math.round(pixels.right / density), Math.round(pixels.bottom / density));
  }

  /** The whole screen, in dips. */
  Rect screenRect() {
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    return pixelsToDips(new Rect(0, 0, metrics.widthPixels, metrics.heightPixels));
  }

  /** The part of the screen the app may draw in (without the status bar), in dips. */
  Rect appRect() {
    Rect frame = new Rect();
    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
    return frame.isEmpty() ? screenRect() : pixelsToDips(frame);
  }

  /** Where a view is on the screen, in dips. */
  Rect viewRect(View view) {
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    return pixelsToDips(new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight()));
  }

  /** The view holding the activity's content, over which resized ads are laid. */
  ViewGroup topView() {
    return activity.findViewById(android.R.id.content);
  }
}
