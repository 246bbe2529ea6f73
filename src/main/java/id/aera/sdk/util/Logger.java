/*
 * Logging contract with debug, info and error levels, each taking a message alone or with a
 * Throwable.
 */
package id.aera.sdk.util;

public interface Logger {
    public void debug(String message);

    public void debug(String message, Throwable tr);

    public void info(String message);

    public void info(String message, Throwable tr);

    public void error(String message);

    public void error(String message, Throwable tr);
}
