/*
 * Sends a JSON payload to an endpoint on a background thread and delivers the outcome on the main
 * thread. postInitData passes the sdk id in the session key slot with no session id, and postData
 * passes only the session id. Each call builds a new AServer with its own single-thread executor,
 * which is shut down right after its one task is submitted.
 */
package id.aera.sdk.core;

import android.os.Handler;
import android.os.Looper;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.common.SdkUncheckedException;
import id.aera.sdk.http.SdkBinaryComm;
import id.aera.sdk.http.SendResult;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;
import id.aera.sdk.util.Verify;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AeraServer2 {
    private static final Logger log = LoggerFactory.getLogger(AeraServer2.class);

    void postInitData(String endpoint, String message, String sdkId, Func1<SendResult> onSuccess, Func1<Exception> onError) {
        new AServer(endpoint, message, sdkId, null).makeCall(onSuccess, onError);
    }

    void postData(String endpoint, String message, String sessionId, Func1<SendResult> onSuccess, Func1<Exception> onError) {
        new AServer(endpoint, message, null, sessionId).makeCall(onSuccess, onError);
    }

    private static class AServer {
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final String endpoint;
        private final String jsonPayload;
        private final String sessionKey;
        private final String sessionId;

        private AServer(String endpoint, String jsonPayload, String sessionKey, String sessionId) {
            this.endpoint = endpoint;
            this.jsonPayload = jsonPayload;
            this.sessionKey = sessionKey;
            this.sessionId = sessionId;
        }

        private void makeCall(final Func1<SendResult> onSuccess, final Func1<Exception> onError) {
            // With a null endpoint the call returns without invoking either callback.
            if (endpoint == null) {
                log.debug("No valid endpoint");
                return;
            }
            executor.execute(() -> {
                long time = System.currentTimeMillis();
                try {
                    log.debug("sendN [" + endpoint + "]");
                    // Runs on the executor thread; every callback below is posted to the main
                    // looper.
                    SendResult sendResult = new SdkBinaryComm().sendJson(endpoint, jsonPayload, sessionKey, sessionId);

                    // A missing or empty result string counts as failure, reported as
                    // NETWORK_HTTP_ERROR.
                    if (!Verify.hasLength(sendResult.getResultStr())) {
                        handler.post(() -> onError.apply(new SdkUncheckedException(
                                new AeraError(
                                        AeraErrorCode.NETWORK_HTTP_ERROR,
                                        "No response from server")
                        )));
                    } else {
                        handler.post(() -> onSuccess.apply(sendResult));
                    }
                } catch (SdkUncheckedException e) {
                    log.debug("Failed in doInBackground: " + e.getCode(), e);
                    handler.post(() -> onError.apply(e));
                } catch (Exception e) {
                    log.debug("Failed in doInBackground", e);
                    handler.post(() -> onError.apply(new SdkUncheckedException(
                            new AeraError(
                                    AeraErrorCode.NETWORK_HTTP_ERROR,
                                    "Failed to send message")
                    )));
                }
            });
            // shutdown lets the already submitted task finish but rejects new ones, so each
            // AServer serves one call.
            executor.shutdown();
        }
    }
}
