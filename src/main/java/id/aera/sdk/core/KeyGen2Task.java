/*
 * Generates the SDK keys on an AsyncTask worker thread and reports the outcome back. All inputs
 * are captured in final fields by the constructor, and the strings passed to execute are ignored.
 * doInBackground calls SdkKeyHandler.generateKeys, retrying once after any failure, and returns
 * either the exception to report or null. onPostExecute then calls onError with that exception or
 * posts onSuccess to a Handler.
 */
package id.aera.sdk.core;

import android.os.AsyncTask;
import android.os.Handler;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.AeraInitializationMode;
import id.aera.sdk.common.CommonUtil;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.common.SdkUncheckedException;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

public class KeyGen2Task extends AsyncTask<String, Integer, Exception> {


    final String authenticationToken;
    final String b64Digest;
    final String sessionIdentifier;
    final TlvMap tlvMap;
    final String sdkId;
    final AeraInitializationMode aeraInitializationMode;
    final CompatReport compatReport;
    final SdkKeyHandler sdkKeyHandler;
    final Runnable onSuccess;
    final Func1<Exception> onError;
    private Logger log = LoggerFactory.getLogger(getClass());

    KeyGen2Task(
            SdkKeyHandler sdkKeyHandler,
            AeraInitializationMode aeraInitializationMode,
            CompatReport compatReport,
            String authenticationToken,
            String b64Digest,
            String sessionIdentifier,
            String sdkId,
            TlvMap tlvMap,
            Runnable onSuccess,
            Func1<Exception> onError
    ) {
        this.sdkKeyHandler = sdkKeyHandler;
        this.aeraInitializationMode = aeraInitializationMode;
        this.compatReport = compatReport;
        this.authenticationToken = authenticationToken;
        this.b64Digest = b64Digest;
        this.sessionIdentifier = sessionIdentifier;
        this.sdkId = sdkId;
        this.tlvMap = tlvMap;
        this.onSuccess = onSuccess;
        this.onError = onError;
    }

    @Override
    protected Exception doInBackground(String... params) {
        try {
            // The SDK id is encoded with SdkConstants.CHAR_ENC and the authentication token is
            // base64-decoded before being handed over. An exception from either step also triggers
            // the retry.
            sdkKeyHandler.generateKeys(aeraInitializationMode, compatReport, tlvMap, sdkId.getBytes(SdkConstants.CHAR_ENC), CommonUtil.base64decode(authenticationToken));
        } catch (Exception e) {
            // The first failure is dropped; only the outcome of the identical second attempt is
            // reported.
            try {
                log.debug("Key gen another go ...");
                sdkKeyHandler.generateKeys(aeraInitializationMode, compatReport, tlvMap, sdkId.getBytes(SdkConstants.CHAR_ENC), CommonUtil.base64decode(authenticationToken));
            }catch(SdkUncheckedException ue){
                // SDK exceptions already carry an AeraError, so they are passed through unchanged;
                // anything else is wrapped below as KEYGEN_ERROR with the cause's message.
                return ue;
            }
            catch(Exception ex){
                return new SdkUncheckedException(new AeraError(AeraErrorCode.KEYGEN_ERROR, ex.getMessage()), ex);
            }
        }

        // Null tells onPostExecute that generation succeeded.
        return null;
    }

    protected void onPostExecute(Exception exc) {

        if(exc != null) {
            onError.apply(exc);
        } else {
            // The no-argument Handler is bound to the looper of the thread running onPostExecute.
            // onSuccess therefore runs on that thread in a later message rather than inside this
            // callback.
            new Handler().post(
                    new Runnable() {
                        public void run() {
                            onSuccess.run();
                        }
                    }
            );
        }
    }
}
