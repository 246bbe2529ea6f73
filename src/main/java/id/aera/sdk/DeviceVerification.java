/*
 * Declares device verification: a check that takes a Context and returns a boolean, and a Play
 * Integrity request built from nonce source bytes that reports a string on success or an Exception
 * on failure through callbacks.
 */
package id.aera.sdk;

import android.content.Context;

import id.aera.sdk.core.Func1;

public interface DeviceVerification {
    boolean checkForPlay(Context context);

    void sendPlayIntegrityRequest(final Context context,
                                  final byte[] nonceSourceBytes,
                                  final Func1<String> onSuccess,
                                  final Func1<Exception> onFailure);
}
