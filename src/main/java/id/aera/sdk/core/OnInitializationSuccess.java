/*
 * Callback interface that receives an InitializationResponse through its single onSuccess method.
 */
package id.aera.sdk.core;

public interface OnInitializationSuccess {

    void onSuccess(InitializationResponse initializationResponse);
}
