/*
 * Receives signing outcomes: a SigningResult on success, an AeraError on failure, cancellation, an
 * authentication error code, or fallback.
 */
package id.aera.sdk.core;

import id.aera.sdk.AeraError;

public interface UsageCallback {
	public void onSigningSuccessful(SigningResult signingResult);
	public void onSigningFailed(AeraError errorForBiometricsDismiss);
	public void onSigningCancelled();
	public void onAuthenticationError(int biometricCode, String error);
	public void onSigningFallback();
}
