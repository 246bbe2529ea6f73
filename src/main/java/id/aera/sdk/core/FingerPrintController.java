/*
 * Runs one fingerprint prompt and reports its outcome to the caller through two callback
 * interfaces, one for success and one for errors. startListening wraps the caller's Signature in a
 * crypto object, checks for sensor hardware and enrolled fingerprints, then starts authentication
 * with a fresh CancellationSignal. stopListening cancels that signal. The anonymous callback keeps
 * a hasResolved flag so that success and most errors reach the caller only once per session.
 */
package id.aera.sdk.core;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

import java.security.Signature;

class FingerPrintController {

    private final FingerprintManagerCompat fingerprintManager;
    private final Context context;
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Holds the signal of the session started most recently; null before the first start and after
     * stopListening.
     */
    private CancellationSignal cancellationSignal = null;

    FingerPrintController(Context context) {
        this.context = context;
        this.fingerprintManager = FingerprintManagerCompat.from(context);
    }

    void startListening(Signature signature,
                        OnAuthenticatedCallback onSuccess,
                        OnErrorCallback onError) {
        // The Signature travels inside the crypto object, so the one handed to onAuthenticated is
        // taken back from it after the user authenticates.
        final FingerprintManagerCompat.CryptoObject cryptoObject =
                new FingerprintManagerCompat.CryptoObject(signature);

        // Both checks run before a signal is created, so on this path onError fires synchronously
        // and stopListening has nothing to cancel.
        if (!fingerprintManager.isHardwareDetected()
                || !fingerprintManager.hasEnrolledFingerprints()) {
            onError.onError(new AeraError(AeraErrorCode.SIGNING_ERROR, "No fingerprints available"));
            return;
        }
        // Each call replaces the stored signal, so stopListening reaches only the latest session.
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
            // Set once the caller has been given a final answer; success and generic errors check
            // it, so each reaches the caller at most once.
            private boolean hasResolved;

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                if (!hasResolved) {
                    hasResolved = true;
                    onSuccess.onAuthenticated(cryptoObject.getSignature());
                }
            }

            @Override
            public void onAuthenticationFailed() {
                log.debug("onAuthenticationFailed");
                // Fires on every unrecognized finger and does not check hasResolved, so onError
                // can be called several times while the sensor keeps listening.
                onError.onError(new AeraError(AeraErrorCode.SIGNING_ERROR, "Fingerprint not recognized"));
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                log.debug("onAuthenticationError: " + errMsgId + " " + errString);
                log.debug("hasResolved: " + hasResolved);
                // Returns before hasResolved is touched, so the caller gets no callback for this
                // code.
                if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    // Intentional cancel
                    return;
                }
                // User cancellation is also swallowed without any callback to the caller.
                if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
                    // User canceled
                    log.debug("onAuthenticationError:BIOMETRIC_ERROR_USER_CANCELED ignored for S10");
                    return;
                }
                // Both lockout branches skip the hasResolved check, so a lockout is reported even
                // after an earlier result, and its text comes from the system error string.
                if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                    // Lockout
                    hasResolved = true;
                    onError.onError(new AeraError(AeraErrorCode.BIOMETRIC_ERROR_LOCKOUT, errString.toString()));
                } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                    // Permanent lockout
                    hasResolved = true;
                    onError.onError(new AeraError(AeraErrorCode.BIOMETRIC_ERROR_LOCKOUT_PERMANENT, errString.toString()));
                } else {
                    // Any other error code becomes a SIGNING_ERROR and is delivered only if
                    // nothing was reported before.
                    if (!hasResolved) {
                        hasResolved = true;
                        onError.onError(new AeraError(AeraErrorCode.SIGNING_ERROR, errString.toString()));
                    }
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                log.debug("onAuthenticationHelp: " + helpMsgId + " " + helpString);
            }
        }, null);
    }

    void stopListening() {
        log.debug("stopListening");
        // Clearing the field after cancel makes repeated calls harmless; only the first one
        // cancels.
        if (cancellationSignal != null) {
            log.debug("stopListening cancel");
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    interface OnAuthenticatedCallback {
        void onAuthenticated(Signature signature);
    }

    interface OnErrorCallback {
        void onError(AeraError error);
    }

}
