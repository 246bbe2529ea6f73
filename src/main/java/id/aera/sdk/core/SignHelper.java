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

    static TlvMap getDeviceInfoStruct(Context context, String sdkId, CompatReport compatReport) {
        TlvMap res = new TlvMap();

        try {
            // retrieve default values
            res.addEntry(1, new byte[]{0, 1});
            if (sdkId != null)
                res.addEntry(6, sdkId.getBytes(StandardCharsets.UTF_8));
            if (compatReport != null)
                res.addEntry(-9, compatReport.getAsLong());
        } catch (Exception e) {
            // ignore
        }
        if (context != null) {
            try {
                res.addEntry(25, context.getPackageName().getBytes(StandardCharsets.UTF_8));
                String androidId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                res.addEntry(23, androidId.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // ignore
            }
            try {

                if (LevelUtil.isLevel28OrHigher()) {
                    res.addEntry(44, String.valueOf(
                            context.getPackageManager()
                                    .getPackageInfo(
                                            context.getPackageName(),
                                            0)
                                    .getLongVersionCode()));
                } else {
                    res.addEntry(44, String.valueOf(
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


    static TlvMap getDeviceInfoStructOuter() {
        TlvMap res = new TlvMap();

        // retrieve default values
        try {
            res.addEntry(-5, (byte) 0x01);
            res.addEntry(-6, Build.VERSION.SDK_INT);
            res.addEntry(7, TlvUtil.getLengthToTwo(BuildConfig.SDK_VERSION_CODE));
            res.addEntry(21, Build.MANUFACTURER);
            res.addEntry(22, Build.MODEL);
            res.addEntry(20, Build.FINGERPRINT);
            res.addEntry(-71, Build.BOOTLOADER);
            res.addEntry(42, Locale.getDefault().toString());
            if (LevelUtil.isLevel23OrHigher()) {
                res.addEntry(-72, Build.VERSION.SECURITY_PATCH);
            }
        } catch (Exception e) {
            // ignore
        }

        return res;
    }
}
