/*
 * Static checks of the running device's Android API level. Each method compares
 * Build.VERSION.SDK_INT with one fixed level and returns true for that level and every later one.
 */
package id.aera.sdk.util;

import android.os.Build;

public class LevelUtil {

    /**
     * A device reporting SDK_INT 22 gets true here but false from isLevel23OrHigher.
     */
    public static boolean isLevel21OrHigher() {
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isLevel23OrHigher() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isLevel24OrHigher() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static boolean isLevel28OrHigher() {
        return Build.VERSION.SDK_INT >= 28;
    }

    public static boolean isLevel29OrHigher() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isLevel30OrHigher() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean isLevel31OrHigher() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean isLevel32OrHigher() {
        return Build.VERSION.SDK_INT >= 32;
    }
}
