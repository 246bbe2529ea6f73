/*
 * Asks the midtier to detach the identity for a device. If asked to, and focus tracking is
 * enabled, it then marks the session data as a first session and queues a focus event forced into
 * a new session. The callback, if set, gets onComplete(true) after these steps, or
 * onComplete(false) if any of them throws.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import android.util.Log;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;

import java.util.List;

/**
 * 
 * Tells the SAS Mobile service to detach the identity from this device,
 * optionally starting a new focus session.
 *
 */
public class DetachIdentity extends BaseSASCollectorTask {

	private List<Integer> retryTimes;
	
	private final String TAG = "DetachIdentity";

	private SASCollector.DetachIdentityCallback callback = null;
	private String deviceId;
	private boolean willSendNewFocusEvent;
	private boolean crossChannel;

	public DetachIdentity(String deviceId, boolean willSendNewFocusEvent, SASCollector.DetachIdentityCallback callback, boolean crossChannel) {
		this.callback = callback;
		this.deviceId = deviceId;
		this.willSendNewFocusEvent = willSendNewFocusEvent;
		this.crossChannel = crossChannel;
	}

	@Override
	public void run() {
        MidtierServices services = MidtierServicesFactory.newMidtierServices();
		boolean reported = false;

		try {
			services.detachIdentity(deviceId, crossChannel);
			// The new-session steps run only after detachIdentity returns, so a detach failure
			// skips them and goes straight to the catch.
			if (willSendNewFocusEvent && !InternalSingleton.get().isFocusTrackingDisabled()) {
				// Start a new session
				InternalSingleton.get().getSessionData().setFirstSession(true);
		        InternalSingleton.get().addAppEventInternal(new SASCollectorEvent("focus", null), MobileEvent.SessionIndicator.FORCE_NEW_SESSION);
			}
			if (callback != null) {
				// reported is set before the callback runs. If onComplete(true) itself throws, the
				// catch does not call the callback again with false.
				reported = true;
				callback.onComplete(true);
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "Error detaching identity: " + e.getLocalizedMessage());
			if (callback != null && !reported) {
				callback.onComplete(false);
			}
		}
	}
}
