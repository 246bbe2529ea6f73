package com.ralnoro.ia.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class Interstitial {

  public interface Delegate {
    void close();
    void onVisibilityChange(boolean visible);
    void onConfigurationChanged(Configuration config);
  }

  protected View subView;
  private Context parentContext;
  protected Object strongReference;
  protected WeakReference<Delegate> delegate = new WeakReference<Delegate>(null);
  protected Delegate benignDelegate;
  protected boolean usesCloseArea = true;
  protected boolean usesCloseIcon = true;

  public Rect layoutRect = null;

  protected int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

  protected ViewGroup view;
  private ImageView closeButton;

  private final static int CLOSE_AREA_SIZE_DIPS = 50;

  private WeakReference<InterstitialActivity> activity = new WeakReference<InterstitialActivity>(null);

  public Interstitial(View subView, Context context, Object strongReference, Delegate delegate) {
    this.subView = subView;
    parentContext = context;
    this.strongReference = strongReference;
    this.delegate = new WeakReference<Delegate>(delegate);
    // Used when the delegate is gone: closing still works, other events are ignored
    benignDelegate = new Delegate() {

      @Override
      public void close() {
        doClose();
      }

      @Override
      public void onVisibilityChange(boolean visible) {
      }

      @Override
      public void onConfigurationChanged(Configuration config) {
      }
    };
  }

  public Activity getActivity() {
    return activity.get();
  }

  protected Delegate getDelegate() {
    Delegate del = delegate.get();
    //noinspection ConstantConditions
    return (del != null) ?
        del :
        benignDelegate;
  }

  private RelativeLayout.LayoutParams getCloseLayout() {
    // upper right corner
    DisplayHelper helper = new DisplayHelper(getActivity());
    int px = helper.dipsToPixels(CLOSE_AREA_SIZE_DIPS);
    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(px, px);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    return lp;
  }

  protected void setCloseImage() {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    if (usesCloseIcon) {
      // Try the class loader resource first, then fall back to the assets
      InputStream is = getClass().getClassLoader().getResourceAsStream("com/ralnoro/ia/android/sdk/res/icons/aim_close.png");
      if (is != null) {
        closeButton.setImageDrawable(new BitmapDrawable(parentContext.getResources(), is));
      } else {
        try {
          is = parentContext.getAssets().open("aim_close.png");
          closeButton.setImageDrawable(new BitmapDrawable(parentContext.getResources(), is));
        } catch (IOException e) {
          Log.e("Interstitial", "Error loading resources: " + e.getMessage(), e);
        }
      }
      if (is != null) {
        try {
          is.close();
        } catch (IOException ignored) {
          // the icon is already read
        }
      }
    } else {
      closeButton.setImageDrawable(null);
    }
  }

  protected void setUsesCloseIcon(boolean usesCloseIcon) {
    this.usesCloseIcon = usesCloseIcon;
    setCloseImage();
  }

  public void setOrientation(int orientation) {
    this.orientation = orientation;
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    activity.setRequestedOrientation(this.orientation);
  }

  public void onConfigurationChanged(Configuration config) {
    getDelegate().onConfigurationChanged(config);
  }

  public void show() {
    if (getActivity() != null) { return; }
    // LaggingActivity keeps a strong reference to this object for the launched activity
    LaggingActivity.start(parentContext,InterstitialActivity.class,this);
  }

  public boolean isFullScreen() {
    return layoutRect == null;
  }

  protected void onOpen(InterstitialActivity activity) {
    this.activity = new WeakReference<InterstitialActivity>(activity);
    activity.setRequestedOrientation(this.orientation);
    view = new RelativeLayout(activity);
    RelativeLayout.LayoutParams rlp;
    if (isFullScreen()) {
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    } else {
      // Position the view at layoutRect
      rlp = new RelativeLayout.LayoutParams(layoutRect.width(), layoutRect.height());
      rlp.leftMargin = layoutRect.left;
      rlp.topMargin = layoutRect.top;
    }
    view.setLayoutParams(rlp);
    // Wrapper that centers the sub view
    RelativeLayout rl = new RelativeLayout(activity);
    rlp = (RelativeLayout.LayoutParams)subView.getLayoutParams();
    rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
    rl.setLayoutParams(rlp);
    subView.setLayoutParams(new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT
    ));
    rl.addView(subView);
    view.addView(rl);
    if (usesCloseArea) {
      // The close button
      closeButton = new ImageView(activity);
      closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
      closeButton.setLayoutParams(getCloseLayout());
      setCloseImage();
      closeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          close();
        }
      });
      rl.addView(closeButton);
    }
  }

  public void close() {
    getDelegate().close();
  }

  public void doClose() {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    view.setVisibility(View.INVISIBLE);
    ((ViewGroup) view.getChildAt(0)).removeView(subView); // it was added to the wrapper rl
    activity.finish();
    strongReference = null;
  }

  protected void onDestroy() {
    if (subView.getParent() != null) {
      ((ViewGroup) subView.getParent()).removeView(subView);
    }
    activity.clear();
    view = null;
    closeButton = null;
  }

  protected void onVisibilityChange(boolean visible) {
    getDelegate().onVisibilityChange(visible);
  }

  public View getView() {
    return view;
  }

}
