/*
 * Logger that writes to android.util.Log under one fixed tag, but only in a non-production build
 * with debug mode on. Debug and info messages get ThreadUtil's thread signature prepended, while
 * error messages are written as given.
 */
package id.aera.sdk.util;

import android.util.Log;

import id.aera.sdk.BuildConfig;

public class LoggerDefaultImpl implements Logger {

    /**
     * Read once when the class loads; when true it silences every method, whatever DEBUG_MODE
     * says.
     */
    final static boolean prod = BuildConfig.PROD_FLAG;
    final String tag;

    public LoggerDefaultImpl(String tag) {
        this.tag = tag;
    }

    @Override
    public void debug(String message) {
        // Both flags must agree, PROD_FLAG false and DEBUG_MODE true, so any other pair drops the
        // message.
        if (!prod && BuildConfig.DEBUG_MODE) {
            Log.d(tag, ThreadUtil.getThreadSignature() + message);
        }
    }

    @Override
    public void debug(String message, Throwable tr) {
        if (!prod && BuildConfig.DEBUG_MODE) {
            Log.d(tag, ThreadUtil.getThreadSignature() + message, tr);
        }
    }

    @Override
    public void info(String message) {
        if (!prod && BuildConfig.DEBUG_MODE) {
            Log.i(tag, ThreadUtil.getThreadSignature() + message);
        }
    }

    @Override
    public void info(String message, Throwable tr) {
        if (!prod && BuildConfig.DEBUG_MODE) {
            Log.i(tag, ThreadUtil.getThreadSignature() + message, tr);
        }
    }

    @Override
    public void error(String message) {
        if (!prod && BuildConfig.DEBUG_MODE) {
            Log.e(tag, message);
        }
    }

    @Override
    public void error(String message, Throwable tr) {
        if (!prod && BuildConfig.DEBUG_MODE) {
            Log.e(tag, message, tr);
        }
    }

}
