/*
 * Runs a biometric prompt around a java.security.Signature and reports the outcome through
 * UsageCallback. sign chooses the negative-button label and fallback mode from the SigningRequest,
 * builds the prompt, and on success feeds tbs into the signature and passes the signed bytes on.
 * The negative-button runnable reports a fallback or a cancel and then sets isAlreadyCancelled.
 * The error handler reads that flag so it stays silent for certain errors that arrive after the
 * cancel. The two static checks ask the platform BiometricManager whether authentication is
 * possible, one of them limited to strong biometrics.
 */
package id.aera.sdk.core;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.R;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

import java.security.Signature;
import java.security.SignatureException;

class BiometricHelper {

    private static Logger log = LoggerFactory.getLogger(BiometricHelper.class);
    /**
     * Shared by the cancel runnable and the error callback of every sign call made on this
     * instance; only the runnable sets it.
     */
    private boolean isAlreadyCancelled = false;

    void sign(final Context context,
              final SigningRequest signingRequest,
              final byte[] tbs,
              final Signature signature,
              String title,
              String subtitle,
              final UsageCallback usageCallback) {

        // The cancel label is the default. If both flags are set, the plain fallback wins over the
        // PIN fallback. Either flag makes the negative button report onSigningFallback instead of
        // onSigningCancelled.
        String negativeButtonText = context.getString(R.string.biometric_negative_button_cancel_text);
        boolean enableFallback;

        if(signingRequest.isEnableFallback()) {
            negativeButtonText = context.getString(R.string.biometric_negative_button_fallback_text);
            enableFallback = true;
        } else if (signingRequest.isEnableFallbackPin()) {
            negativeButtonText = context.getString(R.string.biometric_negative_button_fallback_p_text);
            enableFallback = true;
        } else {
            enableFallback = false;
        }

        final boolean allowFallbackFinal = enableFallback;
        // Defaults apply only when title or subtitle is null, not when empty. The description is a
        // single space.
        BiometricManager biometricManager = new BiometricManager.BiometricBuilder(context)
                .setTitle(title != null? title : context.getString(R.string.biometric_title_auth))
                .setSubtitle(subtitle != null ? subtitle : context.getString(R.string.biometric_subtitle))
                .setDescription(" ")
                .setNegativeButtonText(negativeButtonText)
                .build();

        biometricManager.sign(signature, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                log.debug("onAuthenticationError: " + errorCode + " " + errString);
                // errors following an explicit cancel through the negative button are ignored
                if ((errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                        || errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_SPACE
                        || errorCode == BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE
                        || errorCode == BiometricPrompt.BIOMETRIC_ERROR_UNABLE_TO_PROCESS
                        || errorCode == BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT)
                        && isAlreadyCancelled) {
                    // Only these five codes are swallowed. Any other code, such as lockout, still
                    // reaches the branches below even after a cancel.
                    log.debug("isAlreadyCancelled:true");
                } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
                    // A user cancel becomes onSigningCancelled only if the negative-button
                    // runnable has not already reported.
                    if (isAlreadyCancelled) {
                        log.debug("isAlreadyCancelled:true");
                    } else {
                        log.debug("onAuthenticationError:BIOMETRIC_ERROR_USER_CANCELED");
                        usageCallback.onSigningCancelled();
                    }
                } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS) {
                    // No enrolled biometrics maps to SIGNING_ERROR with a reason and a suggestion,
                    // the same pair used below for a SignatureException on Samsung devices.
                    usageCallback.onSigningFailed(new AeraError(AeraErrorCode.SIGNING_ERROR,
                            context.getString(R.string.aera_sdk_biometric_method_not_allowed_reason),
                            context.getString(R.string.aera_sdk_biometric_not_enrolled_suggestion_samsung)));
                } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT) {
                    // Both lockout codes map to their own AeraErrorCode and carry the platform
                    // message.
                    usageCallback.onSigningFailed(new AeraError(AeraErrorCode.BIOMETRIC_ERROR_LOCKOUT, errString.toString()));
                } else if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT) {
                    usageCallback.onSigningFailed(new AeraError(AeraErrorCode.BIOMETRIC_ERROR_LOCKOUT_PERMANENT, errString.toString()));
                } else {
                    // All remaining codes pass through unchanged, with a null message turned into
                    // an empty string.
                    usageCallback.onAuthenticationError(errorCode, errString == null ? "" : errString.toString());
                }
            }

            @Override
            public void onAuthenticationHelp(int help, CharSequence helpString) {
                super.onAuthenticationHelp(help, helpString);
                // Help hints are only logged and never reach the caller.
                log.debug("onAuthenticationHelp: " + help + " " + helpString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                try {
                    log.debug("onAuthenticationSucceeded. TBS length: " + tbs.length);
                    // Update and sign run only after a successful authentication; the signed bytes
                    // are wrapped by SigningResult.of and handed to onSigningSuccessful.
                    signature.update(tbs);
                    byte[] signedData = signature.sign();

                    log.debug("DID SCA SIGNING: len" + signedData.length);
                    usageCallback.onSigningSuccessful(SigningResult.of(signedData));
                } catch (SignatureException signatureException) {
                    log.debug("Failed to sign: " + signatureException.toString());
                    // The manufacturer match ignores case. Samsung devices also get the enrollment
                    // suggestion; other devices get only the reason.
                    if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                        usageCallback.onSigningFailed(new AeraError(AeraErrorCode.SIGNING_ERROR,
                                context.getString(R.string.aera_sdk_biometric_method_not_allowed_reason),
                                context.getString(R.string.aera_sdk_biometric_not_enrolled_suggestion_samsung)));
                    } else {
                        usageCallback.onSigningFailed(new AeraError(AeraErrorCode.SIGNING_ERROR,
                                context.getString(R.string.aera_sdk_biometric_method_not_allowed_reason)));
                    }
                } catch (Exception e) {
                    log.debug("Failed to sign: " + e.toString());
                    // Any other exception gets the fixed message "Unable to sign".
                    usageCallback.onSigningFailed(new AeraError(AeraErrorCode.SIGNING_ERROR, "Unable to sign"));
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // A rejected biometric is only logged; the platform prompt stays open for another
                // try and the caller is not told.
                log.debug("onAuthenticationFailed");
            }
        }, new Runnable() {
            @Override
            public void run() {
                log.debug("onCancel runnable");
                // The callback fires before the flag is set, so only errors delivered after this
                // runnable finishes are suppressed.
                if(allowFallbackFinal) {
                    usageCallback.onSigningFallback();
                } else {
                    usageCallback.onSigningCancelled();
                }
                isAlreadyCancelled = true;
            }
        });
    }

    public static boolean canAuthenticate(Context context) {
        // The no-argument canAuthenticate needs API 29. Only BIOMETRIC_SUCCESS gives true; any
        // other status, such as no hardware or nothing enrolled, gives false.
        int authStatus = context.getSystemService(android.hardware.biometrics.BiometricManager.class).canAuthenticate();
        log.debug("canAuthenticate: " + authStatus);
        return authStatus == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static boolean canAuthenticateR(Context context) {
        // Asks only about BIOMETRIC_STRONG authenticators, which needs API 30.
        int authStatus = context.getSystemService(android.hardware.biometrics.BiometricManager.class).canAuthenticate(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG);
        log.debug("canAuthenticate: " + authStatus);
        return authStatus == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
    }

}
