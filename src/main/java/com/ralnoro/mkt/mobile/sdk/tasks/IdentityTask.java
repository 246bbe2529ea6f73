/*
 * Sends an identity record for a device to the midtier service, then reports the outcome through
 * whichever callback kind the constructor received. The record holds the type, the value, the app
 * id, the session's current load id and the device attributes. On failure, the session's last
 * identity is cleared before the callback runs. Exceptions thrown by a callback are logged, not
 * propagated.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.content.Context;
import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.DeviceAndApplicationInfoHelper;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.domain.IdentityData;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;

import java.util.Map;

public class IdentityTask extends BaseSASCollectorTask {

	private final String TAG = "IdentityTask";

	private SASCollector.IdentityCallback callback;
    private SASCollector.IdentityCallbackWithMessage callbackWithMessage;
    private String value;
	private String type;
	private String deviceId;
	private Context context;


	/**
	 * Both public constructors call this one, then set one callback field and null the other, so
	 * run() notifies only the kind supplied.
	 */
	private IdentityTask(Context context, String value, String type, String deviceId) {
		this.context = context;
		this.value = value;
		this.type = type;
		this.deviceId = deviceId;
	}

	public IdentityTask(Context context, String value, String type, String deviceId, SASCollector.IdentityCallback callback) {
		this(context, value, type, deviceId);
		this.callback = callback;
		this.callbackWithMessage = null;
	}

    public IdentityTask(Context context, String value, String type, String deviceId, SASCollector.IdentityCallbackWithMessage callback) {
        this(context, value, type, deviceId);
        this.callbackWithMessage = callback;
        this.callback = null;
    }

	@Override
	public void run() {
        MidtierServices services = MidtierServicesFactory.newMidtierServices();

		try {
			Map<String, String> attr = DeviceAndApplicationInfoHelper.buildDeviceInfo(context);

			IdentityData data = new IdentityData();
			data.setType(type);
			data.setValue(value);
			data.setAppId(SASCollector.getInstance().getApplicationID());
			data.setLoadId(InternalSingleton.get().getSessionData().getCurrentLoadId());
			data.setVariables(attr);

			services.identity(deviceId, data);
			// This separate try keeps a throwing callback out of the outer catches, which would
			// clear the last identity even though the send succeeded.
			try {
			    if (callback != null) callback.onComplete(true);
                if (callbackWithMessage != null) callbackWithMessage.onComplete(true, "Remote request succeeded");
            } catch (Exception ex) { Log.e(TAG, "callback exception: " + ex.getLocalizedMessage());}
		}
		catch (MidtierServicesException e) {
			Log.e(TAG, "Error sending identity: " + e.getLocalizedMessage());
            // The code is the server's ErrorData code, or -1 when the exception wraps a cause.
            int code = e.getErrorData().getCode();
            String msg = e.getLocalizedMessage();
			InternalSingleton.get().getSessionData().clearLastIdentity();
			try {
                if (callback != null) callback.onComplete(false);
                // For example, code 404 with message "Not Found" gives "Remote request failed with
                // error 404, Not Found"; a null message leaves out the comma part.
                StringBuilder sb = new StringBuilder();
                sb.append("Remote request failed with error ").append(code);
                if (msg != null) {
                    sb.append(", ").append(msg);
                }
                if (callbackWithMessage != null) callbackWithMessage.onComplete(false, sb.toString());
            } catch (Exception ex) { Log.e(TAG, "callback exception: " + ex.getLocalizedMessage());}
		}
		catch (Exception e) {
			// Any other exception from building or sending the record ends up here, and its
			// message carries no error code.
			InternalSingleton.get().getSessionData().clearLastIdentity();
			try {
			    if (callback != null) callback.onComplete(false);
                if (callbackWithMessage != null) callbackWithMessage.onComplete(false, "Remote request failed with error " + e.getLocalizedMessage());
            } catch (Exception ex) { Log.e(TAG, "callback exception: " + ex.getLocalizedMessage());}
		}
	}
}
