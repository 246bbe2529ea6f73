/*
 * Callbacks for the QR outcome: success with the QR data string, failure, or cancel.
 */
package id.aera.sdk;

public interface AeraSdkQrResult extends AeraSdkResult{
    void onQRSuccess(String qrData);
    void onQRFailure(AeraError error);
    void onQRCancel();
}
