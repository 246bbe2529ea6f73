/*
 * Callbacks for the user authentication outcome: success with a string, failure with an AeraError,
 * or cancel.
 */
package id.aera.sdk;

public interface AeraSdkAuthResult extends AeraSdkResult{
    void onUserAuthSuccess(String optional);
    void onUserAuthFailure(AeraError error);
    void onUserAuthCancel();
}
