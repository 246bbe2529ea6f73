/*
 * Fetches the ad URL for one spot and reports it through ResultHandler. It first polls until the
 * midtier has a session, then requests the redirect with the collector's device and application
 * IDs. When a handler is set, the finally block makes one call on it: handleError if an exception
 * was recorded, otherwise handleResult with the URL. That URL is null when the spot is not found
 * or the response is empty.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.AdRequestRedirect;
import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.net.HttpURLConnection;

/**
 * Requests the redirect URL of an Ad for a spot. Based on HTTP redirection, the final
 * destination of the URL connection would be the URL of the Ad.
 */
public class AdRequestRedirectTask extends BaseSASCollectorTask {

    public static final String TAG = AdRequestRedirectTask.class.getSimpleName();

    private static final long SESSION_WAIT_SLEEP = 500;
    /**
     * With a 500 ms sleep and a 10,000 ms limit, the loop checks for a session at most 20 times
     * before giving up.
     */
    private static final long SESSION_WAIT_TIMEOUT = 1000 * 10;

    private String spotId = null;
    private String redirectUrl = null;
    private ResultHandler handler = null;
    private MidtierServicesException exception = null;

    public AdRequestRedirectTask(String spotId, ResultHandler handler) {
        this.spotId = spotId;
        this.handler = handler;
    }

    @Override
    public void run() {

        try {
            MidtierServices ms = MidtierServicesFactory.newMidtierServices();

            long waited = 0;
            while (!ms.hasSession()) {
                SLog.d(TAG, "Waiting for session...");
                SystemClock.sleep(SESSION_WAIT_SLEEP);
                waited += SESSION_WAIT_SLEEP;

                if (waited >= SESSION_WAIT_TIMEOUT) {
                    ErrorData data = new ErrorData();
                    data.setDetailedMessage("Timeout waiting for session to establish.");
                    exception = new MidtierServicesException(data);
                    // Returning here still runs the finally block, which passes this timeout error
                    // to the handler.
                    return;
                }
            }

            String deviceId = SASCollector.getInstance().getDeviceID();
            String appId = SASCollector.getInstance().getApplicationID();
            AdRequestRedirect redirect = ms.getAdRequestRedirect(spotId, deviceId, appId);

            // A null response records no exception, so the handler receives handleResult(null)
            // rather than an error.
            if (redirect != null) {
                redirectUrl = redirect.getUrl();
            } else {
                SLog.e(TAG, "Invalid response for ad redirect.");
            }
        } catch (MidtierServicesException mse) {
            /**
             * A code of 404 is basically a special case for the "error". We do not need to
             * send an error along, simply just report back that we got "null".
             */
            if (mse.getErrorData().getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                // The 404 is not stored in exception, so the handler gets handleResult(null), the
                // same as an empty response.
                SLog.e(TAG, "Spot ID %s not found.", spotId);
            } else {
                SLog.e(TAG, "Error getting Ad redirect: " + mse.getLocalizedMessage());
                exception = mse;
            }
        } catch (Throwable throwable) {
            // Any other failure is wrapped, so handleError only ever receives a
            // MidtierServicesException.
            exception = new MidtierServicesException(throwable);
        } finally {
            if (handler != null) {
                if (exception != null) {
                    handler.handleError(exception);
                } else {
                    handler.handleResult(redirectUrl);
                }
            }
        }
    }

    /**
     * Gets the task's single outcome, called on the thread that runs the task.
     */
    public interface ResultHandler {
        public void handleResult(String adUrl);
        public void handleError(MidtierServicesException mse);
    }

}
