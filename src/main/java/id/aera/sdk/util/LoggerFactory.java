/*
 * Hands out a fresh LoggerDefaultImpl per call, tagged by a string or by a class's name.
 */
package id.aera.sdk.util;

public class LoggerFactory {

	private LoggerFactory() {

	}

	public static Logger getLogger(String tag) {
		return new LoggerDefaultImpl(tag);
	}

	public static Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

}
