package com.ralnoro.mkt.mobile.sdk.tasks;

import android.database.SQLException;

import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.List;

/**
 * Stores events in the offline database, to be sent once the server can be reached.
 */
public class PersistEventsTask extends BaseSASCollectorTask {

	private static final String TAG = "PersistEventsTask";

	private final List<MobileEvent> events;

	public PersistEventsTask(List<MobileEvent> events) {
		this.events = events;
	}

	@Override
	public void run() {
		EventsDataSource ds = EventsDataSource.getInstance();
		if (ds == null) {
			SLog.e(TAG, "Offline storage is not initialized, %d events lost.", events.size());
			return;
		}
		synchronized (ds) {
			try {
				ds.open();
				ds.addEvents(events);
			} catch (SQLException e) {
				SLog.e(TAG, "Unable to persist events: " + e.getMessage());
			} finally {
				ds.close();
			}
		}
	}
}
