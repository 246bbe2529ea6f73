package com.ralnoro.mkt.mobile.sdk.util;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Logging for the collector SDK on android.util.Log, with printf style messages.
 * The level follows the "SASCollector" log tag (adb shell setprop log.tag.SASCollector DEBUG):
 * 1 error, 2 warn, 3 info, 4 debug.
 */
public final class SLog {

	private static final String LEVEL_TAG = "SASCollector";

	private SLog() {
	}

	public static int getLevel() {
		if (Log.isLoggable(LEVEL_TAG, Log.DEBUG)) {
			return 4;
		} else if (Log.isLoggable(LEVEL_TAG, Log.INFO)) {
			return 3;
		} else if (Log.isLoggable(LEVEL_TAG, Log.WARN)) {
			return 2;
		}
		return 1;
	}

	public static void d(String tag, String format, Object... args) {
		if (getLevel() >= 4) {
			Log.d(tag, format(format, args));
		}
	}

	public static void i(String tag, String format, Object... args) {
		if (getLevel() >= 3) {
			Log.i(tag, format(format, args));
		}
	}

	public static void w(String tag, String format, Object... args) {
		if (getLevel() >= 2) {
			Log.w(tag, format(format, args));
		}
	}

	public static void e(String tag, String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	public static void e(Throwable throwable, String tag, String format, Object... args) {
		Log.e(tag, format(format, args), throwable);
	}

	/** Logs a call of the public API. */
	public static void api(String name, Object... args) {
		i("SASCollectorAPI", "%s%s", name, Arrays.deepToString(args));
	}

	/** Logs a call of a deprecated public API. */
	public static void dapi(String name, Object... args) {
		w("SASCollectorAPI", "Deprecated API %s%s", name, Arrays.deepToString(args));
	}

	public static void fullException(String tag, String message, Throwable throwable) {
		Log.e(tag, message + ": " + Log.getStackTraceString(throwable));
	}

	private static String format(String format, Object... args) {
		if (format == null || args == null || args.length == 0) {
			return String.valueOf(format);
		}
		try {
			return String.format(format, args);
		} catch (IllegalFormatException e) {
			return format + " " + Arrays.deepToString(args);
		}
	}
}
