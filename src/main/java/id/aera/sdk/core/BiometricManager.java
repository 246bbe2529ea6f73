/*
 * Shows an Android BiometricPrompt that authenticates the user for a java.security.Signature
 * wrapped in a CryptoObject. Instances come from the nested BiometricBuilder, whose build copies
 * the context and four dialog texts into this object. sign checks that every text is set and then
 * displays the prompt; results reach the caller's AuthenticationCallback on the context's main
 * executor, and onCancel runs when the negative button is tapped.
 */
package id.aera.sdk.core;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.common.SdkUncheckedException;

import java.security.Signature;

public class BiometricManager {

    /**
     * Set once by the constructor from the builder; the class has no setters to change them
     * afterwards.
     */
    protected Context context;
    protected String title;
    protected String subtitle;
    protected String description;
    protected String negativeButtonText;

    //Create object based on its builder
    protected BiometricManager(BiometricBuilder biometricBuilder) {
        context = biometricBuilder.context;
        title = biometricBuilder.title;
        subtitle = biometricBuilder.subtitle;
        description = biometricBuilder.description;
        negativeButtonText = biometricBuilder.negativeButtonText;
    }

    /**
     * Returns nothing, since the outcome arrives later through callback. Texts are checked in the
     * order title, subtitle, description, negativeButtonText, so only the first missing one is
     * reported, as an SdkUncheckedException carrying INVALID_INPUT_DATA.
     */
    public void sign(Signature signature,
                     BiometricPrompt.AuthenticationCallback callback,
                     Runnable onCancel) {

        if (title == null) {
            throw new SdkUncheckedException(new AeraError(AeraErrorCode.INVALID_INPUT_DATA, "Biometric Dialog title cannot be null"));
        }
        if (subtitle == null) {
            throw new SdkUncheckedException(new AeraError(AeraErrorCode.INVALID_INPUT_DATA, "Biometric Dialog subtitle cannot be null"));
        }
        if (description == null) {
            throw new SdkUncheckedException(new AeraError(AeraErrorCode.INVALID_INPUT_DATA, "Biometric Dialog description cannot be null"));
        }
        if (negativeButtonText == null) {
            throw new SdkUncheckedException(new AeraError(AeraErrorCode.INVALID_INPUT_DATA, "Biometric Dialog negativeButtonText cannot be null"));
        }

        displayBiometricPrompt(signature, callback, onCancel);
    }

    /**
     * Every field starts null and build performs no checks, so an unset text only fails once sign
     * is called. Setters return this for chaining, and a repeated setter call keeps the last
     * value.
     */
    public static class BiometricBuilder {
        private Context context;
        private String title;
        private String subtitle;
        private String description;
        private String negativeButtonText;

        public BiometricBuilder(Context context) {
            this.context = context;
        }

        /**
         * Copies the current values, so setter calls made after build do not affect the returned
         * manager.
         */
        public BiometricManager build() {
            return new BiometricManager(this);
        }

        public BiometricBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public BiometricBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public BiometricBuilder setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    private void displayBiometricPrompt(Signature signature, BiometricPrompt.AuthenticationCallback callback, Runnable onCancel) {

        BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(signature);

        BiometricPrompt biometricPrompt = new BiometricPrompt.Builder(context)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setDescription(description)
                .setNegativeButton(negativeButtonText, context.getMainExecutor(), new DialogInterface.OnClickListener() {
                    // Tapping the negative button runs onCancel on the main executor.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel.run();
                    }
                })
                .build();

        // The CancellationSignal is created inline and not stored, so nothing in this class can
        // cancel the prompt once it is shown.
        biometricPrompt.authenticate(cryptoObject, new CancellationSignal(), context.getMainExecutor(), callback);
    }

}
