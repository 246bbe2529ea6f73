/*
 * Callbacks for the signing outcome: success with a SignResult, failure with an AeraError, or
 * cancel.
 */
package id.aera.sdk;

public interface AeraSdkSigningResult extends AeraSdkResult{
    void onSigningSuccess(SignResult result);
    void onSigningFailure(AeraError error);
    void onSigningCancel();
}
