package com.ralnoro.mkt.mobile.sdk.tasks;

import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.List;

/**
 * Posts events to the tag server, retrying after the delays of the "remote.retries" option, and keeps the
 * session ID the server answers.
 */
public class PostEventsTask extends BaseSASCollectorTask {

	private static final String TAG = "PostEventsTask";

	private final ResultHandler handler;
	private final List<MobileEvent> events;

	public PostEventsTask(ResultHandler handler, List<MobileEvent> events) {
		this.handler = handler;
		this.events = events;
	}

	@Override
	public void run() {
		List<Integer> retries = InternalSingleton.get().getRemoteRetries();
		for (int attempt = 0; ; attempt++) {
			try {
				String sessionId = MidtierServicesFactory.newMidtierServices().postEvents(events);
				if (sessionId != null) {
					InternalSingleton.get().getSessionData().setCurrentSessionId(sessionId);
				}
				handler.handleSuccess(events);
				return;
			} catch (MidtierServicesException e) {
				if (retries == null || attempt >= retries.size()) {
					handler.handleFailure(events, e);
					return;
				}
				SLog.w(TAG, "Posting events failed (%s), retrying in %d ms.", e.getErrorData().getMessage(), retries.get(attempt));
				SystemClock.sleep(retries.get(attempt));
			}
		}
	}

	public interface ResultHandler {
		void handleSuccess(List<MobileEvent> events);

		void handleFailure(List<MobileEvent> events, Exception e);
	}
}
