/*
 * Callbacks for the initialization outcome: success with an SDK ID string, failure, or cancel.
 */
package id.aera.sdk;

public interface AeraSdkInitializationResult extends AeraSdkResult{
    void onInitializationSuccess(String sdkID);
    void onInitializationFailure(AeraError error);
    void onInitializationCancel();
}
