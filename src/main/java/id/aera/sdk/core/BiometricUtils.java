package id.aera.sdk.core;

import android.content.Context;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

class BiometricUtils {

    private BiometricUtils() {
    }

    static boolean isHardwareSupported(Context context) {
        return FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    static boolean hasEnrolledFingerprints(Context context) {
        return FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
    }
}
