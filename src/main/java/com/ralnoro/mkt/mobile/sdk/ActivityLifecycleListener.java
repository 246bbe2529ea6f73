package com.ralnoro.mkt.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities: keeps the current one, and sends "focus" when the app comes to the foreground
 * and "defocus" when it leaves it (unless focus tracking is disabled). An activity reloaded by a configuration
 * change is neither.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

	private static final String TAG = "ActivityLifecycleListener";

	private WeakReference<Activity> currentActivity = new WeakReference<>(null);
	private int started = 0;
	private boolean inForeground = false;
	private boolean ignoreReload = false;
	private boolean reloading = false;

	/** @param application the application whose activities are followed; the caller registers this listener on it. */
	public ActivityLifecycleListener(Application application) {
	}

	public Activity getCurrentActivity() {
		return currentActivity.get();
	}

	/**
	 * @param focused whether the activity is already on screen, so the app is in the foreground.
	 */
	public synchronized void setCurrentActivity(Activity activity, boolean focused) {
		currentActivity = new WeakReference<>(activity);
		if (focused && !inForeground) {
			focus(activity);
		}
	}

	/** The next time the app's last activity stops is a reload, not the app leaving. */
	public synchronized void ignoreActivityReload() {
		ignoreReload = true;
	}

	private void focus(Activity activity) {
		inForeground = true;
		InternalSingleton singleton = InternalSingleton.get();
		if (!singleton.isFocusTrackingDisabled()) {
			singleton.addAppEventInternal(new SASCollectorEvent("focus", null));
		}
		singleton.notifyFocus(activity);
	}

	@Override
	public synchronized void onActivityStarted(Activity activity) {
		started++;
		if (!inForeground) {
			if (reloading) {
				SLog.d(TAG, "Activity reloaded.");
				reloading = false;
				inForeground = true;
			} else {
				focus(activity);
			}
		}
	}

	@Override
	public synchronized void onActivityResumed(Activity activity) {
		currentActivity = new WeakReference<>(activity);
	}

	@Override
	public synchronized void onActivityStopped(Activity activity) {
		if (started > 0) {
			started--;
		}
		if (started == 0 && inForeground) {
			inForeground = false;
			if (ignoreReload || activity.isChangingConfigurations()) {
				reloading = true;
			} else if (!InternalSingleton.get().isFocusTrackingDisabled()) {
				InternalSingleton.get().addAppEventInternal(new SASCollectorEvent("defocus", null));
			}
			ignoreReload = false;
		}
	}

	@Override
	public synchronized void onActivityDestroyed(Activity activity) {
		if (currentActivity.get() == activity) {
			currentActivity = new WeakReference<>(null);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
