/*
 * Contract for loading a URL, with callbacks for load, error and BidResult.
 */
package id.aera.sdk.core;

import id.aera.sdk.AeraError;

interface AuthenticationProvider {
  void loadUrl(String url, Runnable onLoaded, Func1<AeraError> onError, Func1<BidResult> onUserAuthenticated);
}
