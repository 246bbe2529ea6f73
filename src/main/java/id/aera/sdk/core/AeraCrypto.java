/*
 * Declares the crypto operations the core package needs: a synchronous early-key call that returns
 * a TlvMap or throws, plus key generation and two signing calls that report outcomes through
 * callbacks.
 */
package id.aera.sdk.core;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.common.TlvMap;

interface AeraCrypto {
  TlvMap genEarlyKeys(CompatReport compatReport, byte[] input, byte[] nonce) throws Exception;

  void genKeys(AeraInitializationMode initializationMode, CompatReport compatReport, BidResult bidResult, String installationId, TlvMap tlvObj, Func1<byte[]> onSuccess, Func1<Exception> onError);

  void signRegister(BaseView baseView, String sdkId, byte[] tbs, Runnable onAuthenticated, Func1<SigningResult> onSuccess, Func1<AeraError> onError);

  void cancel();

  void signSca(UsageView usageView, String sdkId, byte[] tbs, Runnable onAuthenticated, Func1<SigningResult> onSuccess, Func1<AeraError> onError);
}
