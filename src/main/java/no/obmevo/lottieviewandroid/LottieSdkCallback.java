/*
 * Callback interface that reports a failure with its localized message.
 */
package no.obmevo.lottieviewandroid;

public interface LottieSdkCallback {
    void onFailure(String localizedMessage);
}
