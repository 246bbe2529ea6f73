package com.ralnoro.mkt.mobile.sdk.tasks;

/**
 * All Runnable tasks should extend from this class. Since this implements {@link Runnable}, it can
 * be used as needed by an underlying executor.
 */
public abstract class BaseSASCollectorTask implements Runnable {

	// Each task needs to implement its own run() method.
	@Override
	public abstract void run();
}
