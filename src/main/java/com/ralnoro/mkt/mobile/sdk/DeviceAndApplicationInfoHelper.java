package com.ralnoro.mkt.mobile.sdk;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device and application attributes sent at the start of each session and with identities.
 */
public class DeviceAndApplicationInfoHelper {

	public static String getDevicePlatform() {
		return "android";
	}

	public static Map<String, String> buildDeviceInfo(Context context) {
		Map<String, String> info = new HashMap<>();
		info.put("mobile_platform", getDevicePlatform());
		info.put("mobile_os_version", Build.VERSION.RELEASE);
		info.put("mobile_manufacturer", Build.MANUFACTURER);
		info.put("mobile_model", Build.MODEL);
		info.put("mobile_app_version", SASCollector.getInstance().getApplicationVersion());
		info.put("mobile_locale", Locale.getDefault().toString());
		info.put("mobile_timezone", TimeZone.getDefault().getID());
		if (context != null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			info.put("mobile_screen", metrics.widthPixels + "x" + metrics.heightPixels);
		}
		return info;
	}
}
