/*
 * Builds two TlvMaps describing the device and app for the signing payloads: one from the Context
 * and the caller-supplied SDK id and compatibility report, and one from static Build and Locale
 * values. Each addEntry group sits in its own try block, so an exception only drops the remaining
 * entries of that group, and a partially filled map is still returned.
 */
package id.aera.sdk.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import id.aera.sdk.BuildConfig;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.common.TlvUtil;
import id.aera.sdk.util.LevelUtil;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class SignHelper {

    /**
     * Always starts with the TAG_VERSION entry. The SDK id and compatibility report are added only
     * when not null. The package name, ANDROID_ID and app version code are added only when a
     * Context is given.
     */
    static TlvMap getDeviceInfoStruct(Context context, String sdkId, CompatReport compatReport) {
        TlvMap res = new TlvMap();

        // An exception here drops only the later entries of this block; the Context-based entries
        // are still tried.
        try {
            // retrieve default values
            res.addEntry(TagDefs.TAG_VERSION, new byte[]{0, 1});
            if (sdkId != null)
                res.addEntry(TagDefs.TAG_SDK_ID, sdkId.getBytes(StandardCharsets.UTF_8));
            if (compatReport != null)
                res.addEntry(TagDefs.TAG_COMPAT_REPORT, compatReport.getAsLong());
        } catch (Exception e) {
            // ignore
        }
        if (context != null) {
            try {
                res.addEntry(TagDefs.TAG_SDK_CALLING_PACKAGE, context.getPackageName().getBytes(StandardCharsets.UTF_8));
                // If ANDROID_ID comes back null, getBytes throws and the serial entry is skipped.
                // The package-name entry added just before it remains.
                String androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                res.addEntry(TagDefs.TAG_DEVICE_HW_SERIAL, androidId.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // ignore
            }
            try {

                // API 28 and above use getLongVersionCode. Older levels read the int versionCode
                // field. Both are written as a decimal string.
                if (LevelUtil.isLevel28OrHigher()) {
                    res.addEntry(TagDefs.TAG_APP_VERSION_STRING, String.valueOf(
                            context.getPackageManager()
                                    .getPackageInfo(
                                            context.getPackageName(),
                                            0)
                                    .getLongVersionCode()));
                } else {
                    res.addEntry(TagDefs.TAG_APP_VERSION_STRING, String.valueOf(
                            context.getPackageManager()
                                    .getPackageInfo(
                                            context.getPackageName(),
                                            0)
                                    .versionCode));
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return res;
    }


    /**
     * Collects the OS type, API level, SDK version, manufacturer, model, build fingerprint,
     * bootloader and default locale without needing a Context. A single try block covers all of
     * them, so the first failing entry ends the list.
     */
    static TlvMap getDeviceInfoStructOuter() {
        TlvMap res = new TlvMap();

        // retrieve default values
        try {
            res.addEntry(TagDefs.TAG_OS_TYPE, SdkConstants.OS_ANDROID);
            res.addEntry(TagDefs.TAG_OS_VERSION, Build.VERSION.SDK_INT);
            res.addEntry(TagDefs.TAG_SDK_VERSION_NUMBER, TlvUtil.getLengthToTwo(BuildConfig.SDK_VERSION_CODE));
            res.addEntry(TagDefs.TAG_DEVICE_MANUFACTURER, Build.MANUFACTURER);
            res.addEntry(TagDefs.TAG_DEVICE_MODEL, Build.MODEL);
            res.addEntry(TagDefs.TAG_DEVICE_INFO, Build.FINGERPRINT);
            res.addEntry(TagDefs.TAG_DEVICEINFO_BOOT_LOADER_VERSION, Build.BOOTLOADER);
            res.addEntry(TagDefs.TAG_LANGUAGE, Locale.getDefault().toString());
            // Build.VERSION.SECURITY_PATCH is only read on API 23 and above, so older devices send
            // no patch-level entry.
            if (LevelUtil.isLevel23OrHigher()) {
                res.addEntry(TagDefs.TAG_DEVICEINFO_PATCH_LEVEL, Build.VERSION.SECURITY_PATCH);
            }
        } catch (Exception e) {
            // ignore
        }

        // Whatever was added before any exception is returned; the result is never null.
        return res;
    }
}
