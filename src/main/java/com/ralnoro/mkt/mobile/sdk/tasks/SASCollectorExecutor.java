package com.ralnoro.mkt.mobile.sdk.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The collector's background threads: a small scheduled pool for the SDK's tasks (a periodic beacon scan
 * sleeps in one of its threads), and unbounded threads for tasks that wait a long time.
 */
public class SASCollectorExecutor extends ScheduledThreadPoolExecutor {

	private static final AtomicInteger threadCount = new AtomicInteger();

	private static final ThreadFactory THREADS = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "SASCollector Task " + threadCount.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		}
	};

	private final ExecutorService longTasks = Executors.newCachedThreadPool(THREADS);

	public SASCollectorExecutor() {
		super(3, THREADS);
	}

	/**
	 * @param longRunning true for a task that may wait long, so that it does not hold up the others.
	 */
	public void execute(Runnable task, boolean longRunning) {
		if (longRunning) {
			longTasks.execute(task);
		} else {
			execute(task);
		}
	}
}
