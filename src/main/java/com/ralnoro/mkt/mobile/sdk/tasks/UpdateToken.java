package com.ralnoro.mkt.mobile.sdk.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

/**
 * Registers the device's push token with the tag server when it differs from the last one registered.
 * The callback tells whether the token changed.
 */
public class UpdateToken extends BaseSASCollectorTask {

	private static final String TAG = "UpdateToken";
	private static final String PREF_TOKEN = "push.token";

	private final String token;
	private final String deviceId;
	private final String appId;
	private final SASCollector.TokenRegistrationCallback callback;

	public UpdateToken(String token, String deviceId, String appId, SASCollector.TokenRegistrationCallback callback) {
		this.token = token;
		this.deviceId = deviceId;
		this.appId = appId;
		this.callback = callback;
	}

	@Override
	public void run() {
		boolean changed = false;
		SharedPreferences prefs = InternalSingleton.get().getApplication()
				.getSharedPreferences("com.ralnoro.mkt.mobile.sdk.SASCollector", Context.MODE_PRIVATE);
		String key = PREF_TOKEN + "." + deviceId;
		if (token != null && !token.equals(prefs.getString(key, null))) {
			try {
				MidtierServicesFactory.newMidtierServices().updateToken(token, deviceId, appId);
				prefs.edit().putString(key, token).apply();
				changed = true;
			} catch (MidtierServicesException e) {
				SLog.e(TAG, "Unable to register the push token: %s", e.getErrorData().getMessage());
			}
		}
		if (callback != null) {
			callback.onComplete(changed);
		}
	}
}
