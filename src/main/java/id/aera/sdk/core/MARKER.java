/*
 * Holds a logger and a static mark method that ignores its tag and does nothing.
 */
package id.aera.sdk.core;

import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

public class MARKER {
    private static Logger log = LoggerFactory.getLogger(MARKER.class);

    public static void mark(String tag) {
    }
}
