package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollectorEvent;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.offline.OfflineEventManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Turns app events into MobileEvents, stamped with the time they were added, and hands them to the
 * OfflineEventManager.
 */
public class QueueEventTask extends BaseSASCollectorTask {

	private final List<SASCollectorEvent> events;
	private final MobileEvent.SessionIndicator sessionIndicator;
	private final Date added = new Date();

	public QueueEventTask(List<SASCollectorEvent> events, MobileEvent.SessionIndicator sessionIndicator) {
		this.events = events;
		this.sessionIndicator = sessionIndicator;
	}

	@Override
	public void run() {
		InternalSingleton singleton = InternalSingleton.get();
		List<MobileEvent> mobileEvents = new ArrayList<>();
		for (SASCollectorEvent event : events) {
			MobileEvent mobileEvent = new MobileEvent();
			mobileEvent.setAppId(singleton.getApplicationID());
			mobileEvent.setDeviceId(singleton.getDeviceID());
			mobileEvent.setEventType(event.getEventKey());
			mobileEvent.setEventDateTime(added);
			mobileEvent.setSessionIndicator(sessionIndicator);
			mobileEvent.setEventAttributes(event.getAttributes() == null ? new HashMap<String, String>()
					: new HashMap<>(event.getAttributes()));
			if (!event.getCartItems().isEmpty()) {
				mobileEvent.getEventAttributes().put("cart_items", singleton.getJsonHandler().toJson(event.getCartItems()));
			}
			mobileEvents.add(mobileEvent);
		}
		OfflineEventManager.getInstance().push(mobileEvents);
	}
}
