/*
 * Wraps key generation and fingerprint-gated ECDSA signing for the SDK. genEarlyKeys and genKeys
 * each build an SdkKeyHandler over a fresh KeyValueDataStore. genKeys joins the bid fields into
 * the bytes to be signed, runs KeyGen2Task, then fills the caller's TlvMap before handing those
 * bytes to onSuccess. signRegister and signSca load a Signature for the sdkId, store FpOk and
 * FpError in fields and start the shared FingerPrintController. FpOk signs after a fingerprint is
 * accepted; FpError either reports a final error or restarts listening after a delay, and cancel
 * stops listening and drops pending retries.
 */
package id.aera.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.R;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.common.SdkUncheckedException;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;

class AeraCryptoImpl implements AeraCrypto {
  private final Context context;
  private Logger log = LoggerFactory.getLogger(this.getClass());
  /**
   * Algorithm name passed to getSCASignature by both signing methods.
   */
  private String SHA256withECDSA = "SHA256withECDSA";
  private FingerPrintController fingerPrintController;
  /**
   * fpOk and fpError hold the callbacks of the most recent sign call, and a pending FpError retry
   * reads these fields when it fires, so a newer sign call replaces what that retry restarts with.
   */
  private FpOk fpOk = null;
  private FpError fpError = null;
  /**
   * Used only for FpError retries, so cancel can remove them with
   * removeCallbacksAndMessages(null); the delayed posts in FpOk and on the terminal FpError path
   * use their own handlers and are not removed by cancel.
   */
  private final Handler retryHandler = new Handler(Looper.getMainLooper());

  /**
   * One FingerPrintController is created here and shared by every sign call, retry and cancel on
   * this instance.
   */
  AeraCryptoImpl(Context context) {
    this.context = context;
    fingerPrintController = new FingerPrintController(this.context);
  }

  /**
   * Exceptions from key generation propagate to the caller instead of going to a callback.
   */
  @Override
  public TlvMap genEarlyKeys(CompatReport compatReport, byte[] input, byte[] nonce) throws Exception {
    DataStore dataStore = new KeyValueDataStore(context);
    SdkKeyHandler sdkKeyHandler = new SdkKeyHandler(dataStore);
    return sdkKeyHandler.generateEarlyKeys(compatReport, input, nonce);
  }

  /**
   * Failures before the task starts, such as a null field in bidResult, are caught below and sent
   * to onError synchronously; later failures arrive through the task's error Func1.
   */
  @Override
  public void genKeys(final AeraInitializationMode aeraInitializationMode, final CompatReport compatReport, final BidResult bidResult, final String sdkId, final TlvMap tlvMap, final Func1<byte[]> onSuccess, final Func1<Exception> onError) {
    try {
      final DataStore dataStore = new KeyValueDataStore(context);
      SdkKeyHandler sdkKeyHandler = new SdkKeyHandler(dataStore);
      final String authenticationToken = bidResult.getAuthenticationToken();
      final String b64Digest = bidResult.getB64Digest();
      final String sessionIdentifier = bidResult.getSessionIdentifier();
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // The order token, digest, session id fixes the byte layout of tbs; changing it changes what
      // is later signed.
      outputStream.write(authenticationToken.getBytes(SdkConstants.CHAR_ENC));
      outputStream.write(b64Digest.getBytes());
      outputStream.write(sessionIdentifier.getBytes(SdkConstants.CHAR_ENC));
      final byte[] tbs = outputStream.toByteArray();
      // KeyGen2Task gets a success Runnable and an error Func1; execute() starts it, and tlvMap
      // only receives its entries once the task reports success.
      new KeyGen2Task(sdkKeyHandler, aeraInitializationMode, compatReport, authenticationToken, b64Digest, sessionIdentifier, sdkId, tlvMap, new Runnable() {
        @Override
        public void run() {
          try {
            // tlvMap belongs to the caller and is changed in place, so after onSuccess it also
            // carries a two-byte version, the token, session id, sdkId and initialization mode.
            tlvMap.addEntry(TagDefs.TAG_VERSION, new byte[]{0x00, 0x01});
            tlvMap.addEntry(TagDefs.TAG_AUTHENTICATIONTOKEN, authenticationToken);
            tlvMap.addEntry(TagDefs.TAG_SESSION_IDENTIFIER, sessionIdentifier);
            tlvMap.addEntry(TagDefs.TAG_SDK_ID, sdkId);
            tlvMap.addEntry(TagDefs.TAG_INITIALIZATION_MODE, aeraInitializationMode.getValue());
            // An exception thrown by onSuccess itself is caught below and also passed to onError.
            onSuccess.apply(tbs);
          } catch (Exception e) {
            log.debug("Failed in genKeys", e);
            onError.apply(e);
          }
        }
      }, new Func1<Exception>() {
        @Override
        public void apply(Exception error) {
          onError.apply(error);
        }
      }).execute();
    } catch (Exception e) {
      log.debug("Failed in genKeys", e);
      onError.apply(e);
    }
  }

  /**
   * A SdkUncheckedException passes its own AeraError on; any other failure becomes
   * INITIALIZATION_SIGNING_ERROR with localized reason and suggestion.
   */
  @Override
  public void signRegister(BaseView baseView, String sdkId, byte[] tbs, Runnable onAuthenticated, Func1<SigningResult> onSuccess, Func1<AeraError> onError) {
    try {
      SdkTEE sdkTEE = new SdkTEE();

      Signature signature = sdkTEE.getSCASignature(sdkId, SHA256withECDSA);

      // The callbacks go into fields before listening starts because FpError's retry reads fpOk
      // and fpError from the fields.
      this.fpOk = new FpOk(onSuccess, onError, tbs, baseView);
      this.fpError = new FpError(onSuccess, onError, tbs, signature, baseView);
      fingerPrintController.startListening(signature, fpOk, fpError);
      // Runs as soon as listening has started, before any fingerprint is read.
      onAuthenticated.run();
    } catch (SdkUncheckedException e) {
      log.debug("Failed in signRegister", e);
      onError.apply(e.getCode());
    } catch (Exception e) {
      log.debug("Failed in signRegister", e);
      onError.apply(new AeraError(AeraErrorCode.INITIALIZATION_SIGNING_ERROR,
          context.getString(R.string.aera_sdk_signing_error_reason),
          context.getString(R.string.aera_sdk_try_again_suggestion), e.getMessage()));
    }
  }

  @Override
  public void cancel() {
    fingerPrintController.stopListening();
    retryHandler.removeCallbacksAndMessages(null);
  }

  /**
   * Key lookup failures are split by type: UnrecoverableKeyException,
   * KeyPermanentlyInvalidatedException and SdkUncheckedException all map to
   * SIGNING_ERROR_KEY_PERM_INVALIDATED, told apart by the CP6301, CP6302 and CP6303 detail, while
   * any other exception gives SIGNING_ERROR. Each catch returns, so listening never starts without
   * a signature.
   */
  @Override
  public void signSca(UsageView usageView, String sdkId, byte[] tbs, Runnable onAuthenticated, Func1<SigningResult> onSuccess, Func1<AeraError> onError) {
    SdkTEE sdkTEE = new SdkTEE();
    Signature signature;
    try {
      signature = sdkTEE.getSCASignature(sdkId, SHA256withECDSA);
    } catch (UnrecoverableKeyException e) {
      log.debug("Failed in signSca", e);
      onError.apply(new AeraError(AeraErrorCode.SIGNING_ERROR_KEY_PERM_INVALIDATED,
          context.getString(R.string.aera_sdk_signing_permanent_error_reason),
          context.getString(R.string.reinitialize_sdk_suggestion), SdkConstants.CP6301));
      return;
    } catch (KeyPermanentlyInvalidatedException e) {
      log.debug("Failed in signSca", e);
      onError.apply(new AeraError(AeraErrorCode.SIGNING_ERROR_KEY_PERM_INVALIDATED,
          context.getString(R.string.aera_sdk_signing_permanent_error_reason),
          context.getString(R.string.reinitialize_sdk_suggestion), SdkConstants.CP6302 + " " + e.getMessage()));
      return;
    } catch (SdkUncheckedException e) {
      log.debug("Failed in signSca", e);
      onError.apply(new AeraError(AeraErrorCode.SIGNING_ERROR_KEY_PERM_INVALIDATED,
          context.getString(R.string.aera_sdk_signing_permanent_error_reason),
          context.getString(R.string.reinitialize_sdk_suggestion), SdkConstants.CP6303 + " " + e.getMessage()));
      return;
    } catch (Exception e) {
      log.debug("Failed in signSca", e);
      onError.apply(new AeraError(AeraErrorCode.SIGNING_ERROR, e.getMessage()));
      return;
    }
    // Kept separate so failures while starting the listener report plain SIGNING_ERROR, not a
    // permanent key error.
    try {
      this.fpOk = new FpOk(onSuccess, onError, tbs, usageView);
      this.fpError = new FpError(onSuccess, onError, tbs, signature, usageView);
      fingerPrintController.startListening(signature, fpOk, fpError);
      onAuthenticated.run();
    } catch (Exception e) {
      log.debug("Failed in signSca", e);
      onError.apply(new AeraError(AeraErrorCode.SIGNING_ERROR, e.getMessage()));
    }
  }

  /**
   * Callback for an accepted fingerprint; tbs is signed with the Signature the controller passes
   * in.
   */
  class FpOk implements FingerPrintController.OnAuthenticatedCallback {
    final Func1<SigningResult> onSuccess;
    final Func1<AeraError> onError;
    final BaseView baseView;
    byte[] tbs;

    public FpOk(final Func1<SigningResult> onSuccess, final Func1<AeraError> onError, byte[] tbs,
                final BaseView baseView) {
      this.onSuccess = onSuccess;
      this.onError = onError;
      this.tbs = tbs;
      this.baseView = baseView;
    }

    @Override
    public void onAuthenticated(Signature signature) {
      log.debug("onAuthenticated");
      try {
        // Success text is shown and listening stopped before signing; a SignatureException here is
        // reported as a permanent key error that asks for reinitialization.
        baseView.setSuccessText(context);
        fingerPrintController.stopListening();
        signature.update(tbs);
        final byte[] signatureBytes = signature.sign();
        // The signature is computed on the callback's thread, and the result reaches onSuccess on
        // the main looper 100 ms later.
        Handler handler = new Handler(Looper.getMainLooper());
        // delay 0.1 second
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            onSuccess.apply(SigningResult.of(signatureBytes));
          }
        }, 100);
      } catch (SignatureException e) {
        log.debug("Failed to sign using v23 fingerprint, SignatureException", e);
        onError.apply(new AeraError(AeraErrorCode.SIGNING_ERROR_KEY_PERM_INVALIDATED,
            context.getString(R.string.aera_sdk_signing_permanent_error_reason),
            context.getString(R.string.reinitialize_sdk_suggestion)));
      } catch (Exception e) {
        log.debug("Failed to sign using v23 fingerprint", e);
        onError.apply(new AeraError(AeraErrorCode.SIGNING_ERROR, e.getMessage()));
      }
    }
  }

  /**
   * Handles errors from the fingerprint controller, keeping the Signature so a retry can listen
   * again with it.
   */
  class FpError implements FingerPrintController.OnErrorCallback {
    final Func1<SigningResult> onSuccess;
    final Func1<AeraError> onError;
    final byte[] tbs;
    final Signature scaSignature;
    final BaseView baseView;

    public FpError(final Func1<SigningResult> onSuccess, final Func1<AeraError> onError, byte[] tbs,
                   Signature signature, final BaseView baseView) {
      this.onSuccess = onSuccess;
      this.onError = onError;
      this.tbs = tbs;
      this.scaSignature = signature;
      this.baseView = baseView;
    }

    @Override
    public void onError(final AeraError aeraError) {
      log.debug("onError");
      // Any code other than SIGNING_ERROR is final: listening stops, the reason is shown and
      // onError fires on the main looper after 1000 ms.
      if (!aeraError.getCode().equals(AeraErrorCode.SIGNING_ERROR)) {
        fingerPrintController.stopListening();
        baseView.setFailedTextAndImage(aeraError.getReason());
        Handler handler = new Handler(Looper.getMainLooper());
        // delay 1 second
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            onError.apply(aeraError);
          }
        }, 1000);
        return;
      }

      // SIGNING_ERROR is retried: each one shows failure, stops listening and schedules a new
      // listen, with no retry limit, so the loop ends only on success, a final error or cancel().
      log.debug("OnErrorCallback: Failed to sign using v23 fingerprint");
      // show failure, then after 1 second show try again and listen for fingerprint again
      baseView.setFailedTextAndImage(context);
      fingerPrintController.stopListening();
      // delay 1 second
      retryHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          baseView.setTryTextAndImage();
          // Restarts with the outer fpOk and fpError fields, not this object's own callbacks.
          fingerPrintController.startListening(scaSignature, fpOk, fpError);
        }
      }, 1000);
    }
  }
}
