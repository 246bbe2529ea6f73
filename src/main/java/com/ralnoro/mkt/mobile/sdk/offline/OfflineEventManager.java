package com.ralnoro.mkt.mobile.sdk.offline;

import android.app.Application;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import com.ralnoro.mkt.mobile.sdk.DeviceAndApplicationInfoHelper;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.SASCollector;
import com.ralnoro.mkt.mobile.sdk.database.EventsDataSource;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.SessionData;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServices;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesException;
import com.ralnoro.mkt.mobile.sdk.server.MidtierServicesFactory;
import com.ralnoro.mkt.mobile.sdk.tasks.PersistEventsTask;
import com.ralnoro.mkt.mobile.sdk.tasks.PostEventsTask;
import com.ralnoro.mkt.mobile.sdk.util.AndroidXorIdProvider;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages the buffering and transmission of mobile events.
 *
 * Events are decorated with session data and buffered. While the server is reachable they are posted to it; otherwise they are persisted to the
 * offline database and posted once the server is available again.
 */
public class OfflineEventManager implements Runnable, PostEventsTask.ResultHandler
{
	/**
	 * Replaced or cleared only in getInstance, release and the constructor it calls, all under the
	 * class lock.
	 */
	private static OfflineEventManager instance;
	private static final String PREF_CSI = OfflineEventManager.class.getName() + ".csi";
	private static long FOCUS_LOAD_TIMEOUT = 5000;
	private static final long SLEEP_PERIOD = 500; // sleep 1/2 * second between attempts

	private final String TAG = "OfflineEventManager";

	/**
	 * run sets this true only if this manager is still the singleton when its thread starts.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);

	/**
	 * True only after this manager emptied the offline DB with nothing persisted since, which lets
	 * runOnce skip opening the DB. It is written both by the event thread and by post callbacks.
	 */
	private volatile boolean cleanDB = false;
	private AndroidXorIdProvider xorIdProvider = null;
	/**
	 * Also the monitor that push, peek and stop use to wake the event thread out of wait().
	 */
	private List<MobileEvent> buffer = new Vector<>();


	/**
	 * A private constructor to prevent instantiation externally.
	 */
	private OfflineEventManager()
	{
		// A newer manager takes over, and the previous one leaves its loop at its next running
		// check.
		if(instance != null)
		{
			SLog.w(TAG, "Duplicate OfflineEventManager detected.");

			instance.setRunning(false);
		}

		instance = this;

		// used for generating load IDs
		xorIdProvider = new AndroidXorIdProvider();
	}


	/**
	 * Static getter method for retrieving the singular instance of OfflineEventManager.
	 * @return The singular instance of OfflineEventManager
	 */
	public static synchronized OfflineEventManager getInstance()
	{
		if(instance == null)
		{
			instance = new OfflineEventManager();
		}

		return instance;
	}


	/**
	 * Releases the singleton if it is still the given manager, so that the next {@link #getInstance()} creates a new one.
	 * @param manager The manager that is stopping or stopped.
	 */
	private static synchronized void release(OfflineEventManager manager)
	{
		if(instance == manager)
		{
			instance = null;
		}
	}


	/**
	 * Used to start or stop the event manager.
	 * @param val A boolean value to determine if the event manager is to enter the running state via true, or be halted via false.
	 */
	public void setRunning(boolean val)
	{
		running.set(val);
	}


	/**
	 * Used to query the event manager regarding the runnable state of the class; true if the event manager is running, false if otherwise.
	 * @return A boolean reflective of the manager's current running status.
	 */
	public boolean isRunning()
	{
		return running.get();
	}


	/**
	 * Stops the event manager and discards the buffered events.
	 */
	public void stop()
	{
		SLog.d(TAG, "Stopping.");

		// Released before the buffer is cleared, so a getInstance() call made meanwhile gets a new
		// manager instead of pushing into a buffer about to be discarded.
		release(this); // a new event thread gets a new manager, not this stopping one
		setRunning(false);

		// discard the buffered events
		buffer.clear();
		cleanDB = false;

		// wake the event thread from its deep sleep so that it ends
		synchronized(buffer)
		{
			buffer.notifyAll(); // every thread still running this manager
		}
	}


	/**
	 * Processes a single iteration of the offline event manager algorithm.
	 *
	 * The buffered events are taken out of the buffer. If the server is reachable, events persisted in the offline database are loaded and posted
	 * along with the buffered events in {@link PostEventsTask}s; otherwise the buffered events are persisted for later delivery.
	 *
	 * @return False if the offline event storage could not be initialized, otherwise true.
	 */
	public boolean runOnce()
	{
		// obtain the buffer of new events and clear the buffer.
		List<MobileEvent> sendList = new ArrayList<>();

		// Copied and cleared under the lock, so events pushed during this iteration wait for the
		// next one.
		synchronized(buffer)
		{
			sendList.addAll(buffer);
			buffer.clear();
		}

		final MidtierServices midtier = MidtierServicesFactory.newMidtierServices();
		boolean isServerAvailable = false;

		// test for a valid connection to the server.
		try
		{
			// A failed check counts as unavailable, so the buffered events are persisted.
			isServerAvailable = midtier.checkConnection();
		}
		catch(MidtierServicesException e)
		{
			SLog.e(TAG, "Error checking server connection: " + e.getLocalizedMessage());
		}

		if(isServerAvailable)
		{
			SLog.d(TAG, "Server is available.");

			List<MobileEvent> offlineEvents = new ArrayList<>(0);

			// the DB may still hold persisted events; load and send them
			if(!cleanDB)
			{
				EventsDataSource ds = EventsDataSource.getInstance();

				if(ds == null)
				{
					SLog.w(TAG, "Offline event storage initialization failure.");

					// the server is reachable: post the buffered events all the same
					if(sendList.size() > 0)
					{
						// Returning false ends the run loop, and the thread stops.
						InternalSingleton.exec(new PostEventsTask(this, sendList));
					}

					// We failed to initialize offline storage. We can't continue processing...
					return false;
				}

				synchronized(ds)
				{
					try
					{
						ds.open();

						offlineEvents = ds.getRecentEvents();
						Collections.reverse(offlineEvents); // newest first from the DB, sent oldest first

						// Once deleted, loaded events exist only in the PostEventsTask; a failed
						// post persists them again through handleFailure.
						ds.deleteAll();
						cleanDB = true;
					}
					catch(SQLiteException e)
					{
						SLog.e(TAG, "Error accessing offline DB (%s): {%s}", e.getClass().getSimpleName(), e.getMessage());

						offlineEvents = new ArrayList<>(0);
						// Left false so the next iteration with the server up tries the DB again.
						cleanDB = false;
					}
					finally
					{
						ds.close();
					}
				}

				SLog.d(TAG, String.format(Locale.getDefault(), "Pulled %d from DB", offlineEvents.size()));

				if(offlineEvents.size() > 0)
				{
					// Queued before the buffered events, so older events are handed over first.
					InternalSingleton.exec(new PostEventsTask(this, offlineEvents));
				}
			}
			else
			{
				SLog.d(TAG, "DB is clean.");
			}

			if(sendList.size() > 0)
			{
				SLog.d(TAG, "Flushing " + sendList.size() + " buffered events.");

				InternalSingleton.exec(new PostEventsTask(this, sendList));
			}
			else
			{
				SLog.d(TAG, "Buffer was empty.");
			}
		}
		else
		{
			SLog.d(TAG, "Server is unavailable.");

			if(sendList.size() > 0)
			{
				SLog.d(TAG, "Persisting " + sendList.size() + " events");

				new PersistEventsTask(sendList).run(); // stored before the flag is set, so the next DB read finds them

				cleanDB = false;
			}
		}

		return true;
	}


	/**
	 * Processes buffered events repeatedly while the manager is running, sleeping until new events arrive when the buffer is empty.
	 */
	@Override
	public void run()
	{
		synchronized(OfflineEventManager.class)
		{
			setRunning(instance == this); // a manager stopped before its thread began stays stopped
		}

		SLog.d(TAG, "Event Manager is running.");

		// A false from runOnce ends the loop even while the manager is still running.
		while(isRunning() && runOnce())
		{
			if(isRunning())
			{
				// The pause lets events pushed close together go out in one post.
				SystemClock.sleep(SLEEP_PERIOD);
			}

			// wait for new events instead of spinning while the buffer is empty
			if(isRunning() && (buffer.size() == 0))
			{
				// The size is checked again under the lock, because push adds and notifies under
				// this same lock. Without that check, a push landing between the first check and
				// wait() would leave the thread asleep with events buffered.
				synchronized(buffer)
				{
					try
					{
						SLog.d(TAG, "No more events to send, entering deep sleep.");
						if(isRunning() && (buffer.size() == 0)) buffer.wait(); // unless stopped or given events since the check above
						SLog.d(TAG, "Woke up from deep sleep.");
					}
					catch(InterruptedException e)
					{
						// An interrupt only resumes the loop.
						SLog.w(TAG, "Interrupted during deep sleep: " + e.getLocalizedMessage());
					}
				}
			}
		}

		// explicitly set the running flag to false before releasing this singleton.
		setRunning(false);

		release(this); // only while it is still this thread's manager

		SLog.d(TAG, "Stopped.");
	}


	/**
	 * Decorates the {@link MobileEvent} with session data: session and load IDs, flags, the load URI, device info and the CSI. Also updates the
	 * current session state.
	 *
	 * @param event The mobile event to decorate.
	 */
	private void decorateEvent(MobileEvent event)
	{
		SessionData sessionData = InternalSingleton.get().getSessionData();

		// The timeout test and the last-event time use the event's own timestamp, while a new CSI
		// uses the wall clock.
		long currentTime = event.getEventDateTime().getTime();
		String flagData = event.getEventDetail("flags");
		boolean sessionTimeout = sessionData.isSessionTimeout(currentTime);

		boolean newLoad = false;

		if(sessionTimeout)
		{
			SLog.d(TAG, "Session timed out.");
		}

		// check the event's session indicator
		MobileEvent.SessionIndicator eventSession = event.getSessionIndicator();

		SLog.d(TAG, "Session indicator is " + eventSession.name());

		// the event is NO_NEW_SESSION, see details in object
		if(eventSession == MobileEvent.SessionIndicator.NO_NEW_SESSION)
		{
			// set the session ID to the device ID with the dashes removed
			event.setSessionId(event.getDeviceId().replace("-", ""));

			event.getEventAttributes().put("FromMobileWorker", "yes");
		}
		else if((eventSession == MobileEvent.SessionIndicator.FORCE_NEW_SESSION) || sessionTimeout || !event.getDeviceId().equals(sessionData.getLastDeviceId()))
		{
			SLog.d(TAG, "Starting new session. %d %d %d %d %s %s", (currentTime - sessionData.getLastEvent()), (currentTime - sessionData.getLastNewSession()), SessionData.sessionTimeout, SessionData.sessionMax, InternalSingleton.get().getSessionData().getLastDeviceId(), event.getDeviceId());

			// start a new CSI
			sessionData.setCurrentCSI(System.currentTimeMillis());

			sessionData.setLastNewSession(currentTime);

			// remember the device ID so that a different device ID starts a new session
			sessionData.setLastDeviceId(event.getDeviceId());

			sessionData.setCurrentSessionId(null);

			// include the device info at the start of each session
			event.getEventAttributes().putAll(DeviceAndApplicationInfoHelper.buildDeviceInfo(InternalSingleton.get().getApplication()));

			// set the new session flag
			if(flagData == null)
			{
				flagData = "ns";
			}
			else
			{
				flagData += "|ns";
			}

			// a new session always starts a new load
			newLoad = true;
		}
		else if("identity".equals(event.getEventType()))
		{
			event.getEventAttributes().putAll(DeviceAndApplicationInfoHelper.buildDeviceInfo(InternalSingleton.get().getApplication()));
		}

		// a missing load ID or a load event also starts a new load
		if((sessionData.getCurrentLoadId() == null) || "load".equals(event.getEventType()))
		{
			newLoad = true;
		}

		// NO_NEW_SESSION events never get a new load, even as a load event or with no load ID, and
		// never change session or load state.
		if((eventSession != MobileEvent.SessionIndicator.NO_NEW_SESSION) && newLoad)
		{
			// generate a new loadID
			sessionData.setCurrentLoadId(xorIdProvider.generateLoadId());

			// set/update the loadURI according to the last known value
			String loadURI = event.getEventDetail("uri");

			if(loadURI == null)
			{
				// fall back to the last known value, or an empty one
				loadURI = sessionData.getLastLoadUri() != null ? sessionData.getLastLoadUri() : "";
			}
			else // update the last known value according to the new one
			{
				sessionData.setLastLoadUri(loadURI);
			}

			// prefix the load URI with the application ID
			loadURI = String.format("%s/%s", SASCollector.getInstance().getApplicationID(), loadURI);

			// With application ID "app1" and URI "home" this stores "app1/home"; if no URI was
			// ever seen, it stores "app1/".
			event.getEventAttributes().put("uri", loadURI);

			// set the new load flag
			if(flagData == null)
			{
				flagData = "nl";
			}
			else
			{
				flagData += "|nl";
			}
		}

		// With no incoming flags, a new session ends up with "ns|nl"; with incoming "a" it ends up
		// with "a|ns|nl".
		if(flagData != null)
		{
			event.getEventAttributes().put("flags", flagData);
		}

		// no need to set the loadID if we're just updating
		if(eventSession != MobileEvent.SessionIndicator.NO_NEW_SESSION)
		{
			event.setLoadId(sessionData.getCurrentLoadId());

			// remember the time of the last event for the session timeout check
			sessionData.setLastEvent(event.getEventDateTime().getTime());
		}

		// set the current CSI, which may have been changed by the checks above
		event.setcsi(sessionData.getCurrentCSI());
	}


	/**
	 * Returns the current size of the event buffer; additionally wakes up the event manager if it is running.
	 * @return The current size of the event buffer.
	 */
	public int peek()
	{
		if(isRunning())
		{
			synchronized(buffer)
			{
				SLog.d(TAG, "Peek buffer wake up.");
				// Wakes the event thread so it takes the buffered events without waiting for
				// another push.
				buffer.notify();
			}
		}

		return buffer != null ? buffer.size() : 0;
	}


	/**
	 * Adds new events to the event buffer and decorates each one according to the current session.
	 * @param cache A list of mobile events.
	 * @return Always true.
	 */
	public boolean push(List<MobileEvent> cache)
	{
		synchronized(buffer)
		{
			// Decoration happens under the buffer lock, so session state changes one event at a
			// time and events are buffered in decoration order. The caller's event objects are
			// changed in place.
			Iterator<MobileEvent> cacheIt = cache.iterator();

			while(cacheIt.hasNext())
			{
				MobileEvent event = cacheIt.next();

				decorateEvent(event);

				SLog.d(TAG, "Adding event (%s) to buffer.", event.getEventType());
				buffer.add(event);
			}

			// wake up the event manager
			buffer.notify();
		}

		return true;
	}


	/**
	 * A callback invoked after mobile events were successfully posted. Notifies the registered event callback, if any, of each delivered event.
	 * @param successEvents A list of {@link MobileEvent}
	 */
	@Override
	public void handleSuccess(List<MobileEvent> successEvents)
	{
		// Once the collector is no longer initialized, delivery callbacks are dropped.
		if(SASCollector.getInstance().isInitialized())
		{
			SLog.d(TAG, successEvents.size() + " Events successfully posted.");

			Application app = InternalSingleton.get().getApplication();

			if((app != null) && (InternalSingleton.get().getEventCallback() != null))
			{
				for(MobileEvent event : successEvents)
				{
					InternalSingleton.get().getEventCallback().eventDelivered(event.getEventType());
				}
			}
		}
	}


	/**
	 * A callback invoked upon failed attempts to POST mobile events. The events are persisted to storage for later delivery.
	 * @param failedEvents Events in the list will be persisted to storage and sent at a later time.
	 * @param e The exception thrown while posting the events.
	 */
	@Override
	public void handleFailure(List<MobileEvent> failedEvents, Exception e)
	{
		SLog.w(TAG, "Failed to post events to server, storing " + failedEvents.size() + " events. (" + e.getLocalizedMessage() + ")");

		new PersistEventsTask(failedEvents).run(); // stored before the flag is set, so a DB read can't clear it unseen

		// Makes the next iteration with the server up reload these events from the DB.
		cleanDB = false;
	}
}
