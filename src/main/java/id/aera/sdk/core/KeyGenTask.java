/*
 * Runs early key generation on a background thread through AsyncTask and reports the outcome
 * through one of two callbacks. doInBackground passes the compat report, SDK id bytes and
 * attestation challenge to genEarlyKeys, stores the returned TlvMap in a field, and returns any
 * failure instead of throwing it. onPostExecute then sends a non-null exception to onError, or
 * posts onSuccess with the stored map.
 */
package id.aera.sdk.core;

import android.os.AsyncTask;
import android.os.Handler;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.common.CompatReport;
import id.aera.sdk.common.SdkUncheckedException;
import id.aera.sdk.common.TlvMap;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;

public class KeyGenTask extends AsyncTask<String, Integer, Exception> {

    private final Func1<TlvMap> onSuccess;
    private final Func1<Exception> onError;
    private Logger log = LoggerFactory.getLogger(getClass());
    private final AeraCrypto aeraCrypto;
    private final CompatReport compatReport;
    private final byte[] sdkIdBytes;
    final byte[] attestationChallenge;
    private TlvMap tlvMapRes;

    KeyGenTask(
            AeraCrypto aeraCrypto,
            CompatReport compatReport,
            byte[] sdkIdBytes,
            byte[] attestationChallenge,
            Func1<TlvMap> onSuccess,
            Func1<Exception> onError
    ) {

        this.aeraCrypto = aeraCrypto;
        this.compatReport = compatReport;
        this.sdkIdBytes = sdkIdBytes;
        this.attestationChallenge = attestationChallenge;
        this.onSuccess = onSuccess;
        this.onError = onError;

    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected Exception doInBackground(String... params) {
        long st = System.currentTimeMillis();
        try {
            log.debug("Early gen ...");
            // The map is kept in a field because the AsyncTask result type carries only the
            // exception, and onPostExecute reads the field afterwards.
            tlvMapRes = aeraCrypto.genEarlyKeys(compatReport, sdkIdBytes, attestationChallenge);
        } catch(SdkUncheckedException ue){
            return ue;
        } catch (Exception ex) {
            // Other exceptions are wrapped with KEYGEN_ERROR and their message, so onError gets an
            // SdkUncheckedException from either catch.
            return new SdkUncheckedException(new AeraError(AeraErrorCode.KEYGEN_ERROR, ex.getMessage()), ex);
        } finally {
            log.debug("EKeygen done in: " + (System.currentTimeMillis() - st) + "ms");
        }

        // A null result tells onPostExecute that generation succeeded.
        return null;
    }

    protected void onPostExecute(Exception exc) {

        if(exc != null) {
            onError.apply(exc);
        } else {
            // onSuccess is posted to the Handler of the thread running onPostExecute, so it runs
            // after this callback returns rather than inside it.
            new Handler().post(
                    new Runnable() {
                        public void run() {
                            onSuccess.apply(tlvMapRes);
                        }
                    }
            );
        }
    }
}
