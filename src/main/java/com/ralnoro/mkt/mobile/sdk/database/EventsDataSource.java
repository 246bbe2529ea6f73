package com.ralnoro.mkt.mobile.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonSyntaxException;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EventsDataSource {
	private static final String TAG = EventsDataSource.class.getSimpleName();
	public static EventsDataSource getInstance() {
		// Returns null until initialize has run, so callers must handle a null result.
		if (instance == null) {
			SLog.w(TAG, "EventsDataSource is not initialized.");
		}
		return instance;
	}
	/**
	 * Initialize the events data source for database storage.
	 * @param context The android context
	 * @return the new data source
	 */
	public static synchronized EventsDataSource initialize(Context context) {
		if (instance != null) {
			// close and discard the old instance:
			synchronized (instance) {
				// Re-initializing closes the previous helper before replacing it, so its
				// connection is not left open.
				if (dbHelper != null) dbHelper.close();
			}
		}
		instance = new EventsDataSource();
		dbHelper = new EventsSQLiteHelper(context);
		return instance;
	}
	private static EventsDataSource instance = null;
	private static EventsSQLiteHelper dbHelper = null;
	
	private SQLiteDatabase database;
	private final String[] allColumns = { EventsSQLiteHelper.COLUMN_DATETIME, EventsSQLiteHelper.COLUMN_OBJECTJSON};
	private AtomicInteger dbOpenCounter = new AtomicInteger(); // keeps track of how many times open() has been called
	private final JsonHandler jsonParser;

	private EventsDataSource() {
		jsonParser = new JsonHandler();
	}
	/**
	 * Increment the open counter and open the database if it is zero.
	 * @throws SQLException
	 */
	public synchronized void open() throws SQLException {
		// Only the first open() fetches the database; later calls share the same handle and just
		// raise the count.
		if (dbOpenCounter.get() == 0) database = dbHelper.getWritableDatabase();
		dbOpenCounter.incrementAndGet();
		SLog.d(TAG, "Events data source is open with "+dbOpenCounter.get()+" connections.");
	}

	/**
	 * Decrement open counter.  If it hits zero, close the database.
	 */
	public synchronized void close() {
		// The helper is closed only when the last open() is balanced. A close() while the count is
		// zero changes nothing.
		if (dbOpenCounter.get() == 1) {
			dbHelper.close();
			SLog.d(TAG, "Events data source is closed.");
		}
		if (dbOpenCounter.get() > 0) {
			dbOpenCounter.decrementAndGet();
		}
	}
	
	/**
	 * Insert an event object into the database.
	 * 
	 * @param event
	 * @return the row id, or -1 if the event or its date/time is missing
	 */
	public long addEvent(MobileEvent event) {
		if (event == null || event.getEventDateTime() == null) return -1;
		ContentValues values = new ContentValues();
		// Stored as epoch milliseconds, the unit the delete and query filters compare against.
		values.put(EventsSQLiteHelper.COLUMN_DATETIME, event.getEventDateTime().getTime());
		values.put(EventsSQLiteHelper.COLUMN_OBJECTJSON, this.jsonParser.toJson(event));
		return this.database.insert(EventsSQLiteHelper.DATABASE_TABLE, null, values);
	}
	
	/**
	 * Insert multiple events into the database in a batch operation.
	 * 
	 * @param events
	 */
	public void addEvents(List<MobileEvent> events) {
		try {
			// All inserts commit together. endTransaction in finally commits only if
			// setTransactionSuccessful was reached, and otherwise rolls back. An event skipped
			// with -1 does not stop the batch.
			this.database.beginTransaction();
			for(MobileEvent event : events) {
				this.addEvent(event);
			}
			this.database.setTransactionSuccessful();
			SLog.d(TAG, "Added %d events.", events.size() );
		} catch (SQLException e) {
			SLog.e(TAG, "Error during bulk insert: "+e.getLocalizedMessage());
		} finally {
			this.database.endTransaction();
		}
	}
	
	/**
	 * Delete events older than a certain date.
	 * 
	 * @param olderThanDate
	 */
	public void deleteOlderEvents(Date olderThanDate) {
		// The bound is inclusive: an event stamped exactly at olderThanDate is also removed.
		this.database.delete(EventsSQLiteHelper.DATABASE_TABLE,
		    EventsSQLiteHelper.COLUMN_DATETIME + " <= "
		        + olderThanDate.getTime(),
		    null);
		SLog.d(TAG, "Events deleted earlier than date/time: "+olderThanDate.toString() );
	}
	/**
	 * Delete all events.
	 */
	public void deleteAll() {
		this.database.delete(EventsSQLiteHelper.DATABASE_TABLE,
			    null,
			    null);
		SLog.d(TAG, "All events are deleted.");
	}
	
	/**
	 * Fetch events from the database that occurred within a certain timeframe.
	 * 
	 * The time frame is determined by the max.offline.event.age.minutes configuration option.  This query is limited to 100 events
	 * per request.
	 * 
	 * @return the recent events, newest first
	 */
	public List<MobileEvent> getRecentEvents() {
		// query the database for all events newer than the max event age
		long startDateTime = System.currentTimeMillis() - InternalSingleton.get().getConfigurationOptionAsInt("max.offline.event.age.minutes", 60)*60000L;
		// The cutoff is now minus the configured age. With the default of 60 minutes that is 60 *
		// 60000 = 3,600,000 ms back. The long literal keeps the product in long arithmetic. Rows
		// at or after the cutoff come back newest first, at most 100.
		Cursor cursor = this.database.query(EventsSQLiteHelper.DATABASE_TABLE,
		        this.allColumns, EventsSQLiteHelper.COLUMN_DATETIME + " >= " + startDateTime, null,
		        null, null, EventsSQLiteHelper.COLUMN_DATETIME+" DESC", "100");
		
		List<MobileEvent> events = this.cursorToEvents(cursor);
		SLog.d(TAG, "Retrieved %d recent events.", events.size() );
		cursor.close();
		return events;
	}
	/**
	 * Fetch all events from the database.
	 * 
	 * @return all stored events
	 */
	public List<MobileEvent> getAllEvents() {
		Cursor cursor = this.database.query(EventsSQLiteHelper.DATABASE_TABLE, this.allColumns, null, null, null, null, null, null);
        List<MobileEvent> events = this.cursorToEvents(cursor);
        cursor.close();
        SLog.d(TAG, "Retrieved %d total events.", events.size() );
        return events;
	}
	
	/**
	 * Convert a database cursor into a list of event objects.
	 * 
	 * @param cursor
	 * @return the parsed events; rows that fail to parse are skipped
	 */
	private List<MobileEvent> cursorToEvents(Cursor cursor) {
		List<MobileEvent> events = new ArrayList<MobileEvent>();
		// On an empty cursor, isAfterLast is already true, so the result is an empty list.
		cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	try {
	    		MobileEvent event = this.cursorToEvent(cursor);
	    		events.add(event);
	    	} catch (JsonSyntaxException e) {
	    		SLog.e(TAG, "Error parsing event from DB: "+e.getLocalizedMessage());
	    	}

	        cursor.moveToNext();
	    }
	    return events;
	}
	
	/**
	 * Convert a database cursor into a single event object.
	 * 
	 * @param cursor
	 * @return the parsed event
	 * @throws JsonSyntaxException
	 */
	private MobileEvent cursorToEvent(Cursor cursor) throws JsonSyntaxException {
		String jsonString = cursor.getString(cursor.getColumnIndex(EventsSQLiteHelper.COLUMN_OBJECTJSON));
       
		return this.jsonParser.fromJson(jsonString, MobileEvent.class);
	}
}
