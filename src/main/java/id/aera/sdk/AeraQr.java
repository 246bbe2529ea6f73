/*
 * Declares QR support: a readiness check, and QR generation from two string maps that reports a
 * QRData or an AeraError through callbacks.
 */
package id.aera.sdk;

import id.aera.sdk.core.Func1;
import id.aera.sdk.qr.QRData;

import java.util.Map;

public interface AeraQr {

    boolean isInitializedForQr();

    void generateQR(Map<String, String> params, Map<String, String> extraParams, Func1<QRData> onSuccess, Func1<AeraError> onFailure);
}
