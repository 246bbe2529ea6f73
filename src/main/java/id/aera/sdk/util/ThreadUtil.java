/*
 * Small thread helpers: a text label for the current thread, and a blocking sleep measured in
 * seconds.
 */
package id.aera.sdk.util;

public class ThreadUtil {

	public static String getThreadSignature() {
		Thread t = Thread.currentThread();
		long id = t.getId();
		String name = t.getName();
		long priority = t.getPriority();
		String groupName = t.getThreadGroup().getName();
		return "[" + name + ":id=" + id + ":priority=" + priority + ":group=" + groupName
				+ "] ";
	}

	public static void sleepForInSecs(int seconds) {
		try {
			// An interruption is rethrown as a RuntimeException that keeps the cause.
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException e) {
			throw new RuntimeException("interrupted", e);
		}
	}
}
