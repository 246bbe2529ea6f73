/*
 * Checks whether the device can generate a signing key by creating a throwaway key under the alias
 * "test" in SdkTEE. For the dual-mode and biometric-required modes it uses the biometric key
 * generator, and for every other mode the plain one. On success it calls onSuccess. Any failure is
 * turned into a NOT_COMPATIBLE error, submitted with the compat report through ReportUtil, and
 * passed to onError. Everything runs synchronously on the calling thread.
 */
package id.aera.sdk.core;

import android.content.Context;
import android.provider.Settings;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.CompatibilityCheckMode;
import id.aera.sdk.R;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.common.SdkUncheckedException;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

@SuppressWarnings("CodeBlock2Expr")
public class InitCompat {
    private static Logger log = LoggerFactory.getLogger(InitCompat.class);

    /*
        Compat test: see if we can generate a key.
     */
    void compatibilityTestCrypto(Context context, AeraInitializationMode aeraInitializationMode,
                                 CompatReport report,
                                 CompatibilityCheckMode checkMode,
                                 Runnable onSuccess,
                                 Func1<AeraError> onError) {
        try {
            // Passed to the generator and never read afterwards.
            TlvMap dummy = new TlvMap();
            long start = System.currentTimeMillis();
            // The device's ANDROID_ID bytes go to the generator; if the lookup yields null,
            // getBytes throws and the Throwable branch reports it.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] password = new byte[20];
            if (aeraInitializationMode.equals(AeraInitializationMode.DualModeAuthentication)
                    || aeraInitializationMode.equals(AeraInitializationMode.RequireBiometricAuthentication)) {
                new SdkTEE().generateL1BioSignKey("test", dummy, androidId.getBytes(SdkConstants.CHAR_ENC), password, false);
            } else {
                new SdkTEE().generateL3SignKey("test", dummy, androidId.getBytes(SdkConstants.CHAR_ENC), password, 1);
            }
            // The elapsed time is only logged; it does not affect the outcome.
            long delta = System.currentTimeMillis() - start;
            log.debug("Test keygen ok in " + delta + "ms");
            onSuccess.run();
        } catch (SdkUncheckedException e) {
            log.debug("Failed", e);
            AeraError error = new AeraError(AeraErrorCode.NOT_COMPATIBLE, context.getString(R.string.aera_sdk_device_not_supported_level), "", e.getMessage());
            // For the SDK's own exception, the report gets the wrapped cause when there is one, so
            // it shows the underlying failure instead of the wrapper.
            ReportUtil.submitCompatError(context, aeraInitializationMode, report, error, e.getCause()!=null?e.getCause():e);
            onError.apply(error);
        } catch (Throwable e) {
            log.debug("Failed", e);
            AeraError error = new AeraError(AeraErrorCode.NOT_COMPATIBLE, context.getString(R.string.aera_sdk_device_not_supported_level), "", e.getMessage());
            ReportUtil.submitCompatError(context, aeraInitializationMode, report, error, e);
            onError.apply(error);
        }
    }

}
