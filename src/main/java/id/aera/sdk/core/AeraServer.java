/*
 * Sends JSON messages to the server off the main thread and returns the outcome through callbacks.
 * Both public-to-package methods build a PostDataTask and run it on the shared AsyncTask thread
 * pool. They differ only in which header value is filled: an SDK id or a session id. The task
 * sends in the background, turns any failure into an exception, and reports back on the main
 * thread. Exactly one of onSuccess or onError is called per request unless scheduling itself
 * throws.
 */
package id.aera.sdk.core;

import android.os.AsyncTask;
import android.os.Handler;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.common.SdkUncheckedException;
import id.aera.sdk.http.SdkBinaryComm;
import id.aera.sdk.http.SendResult;
import id.aera.sdk.util.Logger;
import id.aera.sdk.util.LoggerFactory;
import id.aera.sdk.util.Verify;

import java.net.URL;

public class AeraServer {
  private static Logger log = LoggerFactory.getLogger(AeraServer.class);

  /**
   * The sdkId travels in the task's sessionKey slot, with sessionId left null.
   */
  void postInitData(String endpoint, String message, String sdkId, Func1<SendResult> onSuccess, Func1<Exception> onError) {
    try {
      new PostDataTask(endpoint, message, sdkId, null, onSuccess, onError).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } catch (Exception e) {
      // Failures while creating or scheduling the task reach onError synchronously on the calling
      // thread, not on the main-thread callback path.
      log.debug("postInitData failed", e);
      onError.apply(e);
    }
  }

  /**
   * Mirror of postInitData: sessionId is set and sessionKey is null.
   */
  void postData(String endpoint, String message, String sessionId, Func1<SendResult> onSuccess, Func1<Exception> onError) {
    try {
      new PostDataTask(endpoint, message, null, sessionId, onSuccess, onError).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    } catch (Exception e) {
      log.debug("postData failed", e);
      onError.apply(e);
    }
  }

  private static class PostDataTask extends AsyncTask<URL, Integer, Exception> {
    private final Func1<SendResult> onSuccess;
    private final Func1<Exception> onError;
    private final String endpoint;
    private final String jsonPayload;
    private final String sessionKey;
    private final String sessionId;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders these so the main
     * thread sees the value.
     */
    private SendResult sendResult;

    PostDataTask(String endpoint, String jsonPayload, String sessionKey, String sessionId, Func1<SendResult> onSuccess, Func1<Exception> onError) {
      this.endpoint = endpoint;
      this.onSuccess = onSuccess;
      this.onError = onError;
      this.jsonPayload = jsonPayload;
      this.sessionKey = sessionKey;
      this.sessionId = sessionId;
    }

    @Override
    protected Exception doInBackground(URL... params) {
      try {
        sendResult = new SdkBinaryComm().sendJson(endpoint, jsonPayload, sessionKey, sessionId);
        return null;
      } catch (SdkUncheckedException e) {
        log.debug("Failed in doInBackground: " + e.getCode(), e);
        return e;
      } catch (Exception e) {
        log.debug("Failed in doInBackground", e);
        return new SdkUncheckedException(
            new AeraError(
                AeraErrorCode.NETWORK_HTTP_ERROR,
                "Failed to send message")
        );
      }
    }

    @Override
    protected void onPostExecute(Exception e) {
      // A non-null result from doInBackground means sendResult was never set, so it must not be
      // read here.
      if (e != null) {
        onError.apply(e);
        return;
      }

      // A response whose result string fails Verify.hasLength is treated as a failed request
      // rather than a success.
      if (!Verify.hasLength(sendResult.getResultStr())) {
        onError.apply(new SdkUncheckedException(
            new AeraError(
                AeraErrorCode.NETWORK_HTTP_ERROR,
                "No response from server")
        ));
        return;
      }

      // The Handler binds to the main thread's looper, so onSuccess runs on a later loop pass,
      // while errors above are reported immediately.
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          onSuccess.apply(sendResult);
        }
      });
    }
  }
}
