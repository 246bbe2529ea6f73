package com.ralnoro.mkt.mobile.sdk.util;

public final class StringUtil {

	private StringUtil() {
	}

	/** @return whether the string is neither null nor blank. */
	public static boolean isStringValid(String value) {
		return value != null && !value.trim().isEmpty();
	}
}
