package id.aera.sdk.util;

public class ThreadUtil {

	public static String getThreadSignature() {
		Thread t = Thread.currentThread();
		long l = t.getId();
		String name = t.getName();
		long p = t.getPriority();
		String gname = t.getThreadGroup().getName();
		return "[" + name + ":id=" + l + ":priority=" + p + ":group=" + gname
				+ "] ";
	}

	public static void sleepForInSecs(int seconds) {
		try {
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException e) {
			throw new RuntimeException("interrupted", e);
		}
	}
}
