package com.ralnoro.mkt.mobile.sdk.loc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.SASCollectorBroadcastReceiver;
import com.ralnoro.mkt.mobile.sdk.domain.AppEnvironment;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;
import com.ralnoro.mkt.mobile.sdk.domain.SimpleGeofence;
import com.ralnoro.mkt.mobile.sdk.util.SLog;
import com.ralnoro.mkt.mobile.sdk.util.SecureStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps Play services geofences in step with the copy stored under "geofences.enc". cachedFences
 * holds the last set handed to registration. Empty means none or not yet read, and in that case
 * storage is read again.
 */
public class GeofenceManager
{
	public static final String TAG = "GeofenceManager";


	/**
	 * Never null, so the length checks and loops below need no null test.
	 */
	private SimpleGeofence[] cachedFences = new SimpleGeofence[0];
	private JsonHandler jsonHandler = new JsonHandler();


	/**
	 * Retrieve a list of all beacons for a given geofence.
	 * @param fenceId The geofence ID to match.
	 * @return A list of SimpleBeacon instances matching the geofence ID.
	 */
	public List<SimpleBeacon> getBeaconsForGeofence(Context context, String fenceId)
	{
		List<SimpleBeacon> beacons = new ArrayList<>();

		// An empty cache may only mean the process just started, so the stored copy is read before
		// matching.
		if(cachedFences.length == 0)
		{
			String fencesJSON = SecureStorage.getInstance().readSimple(context, "geofences.enc", null);

			if(fencesJSON != null)
			{
				SimpleGeofence fences[] = jsonHandler.fromJson(fencesJSON, SimpleGeofence[].class);

				if(fences != null)
				{
					cachedFences = fences;
				}
			}
		}

		for(SimpleGeofence geofence : cachedFences)
		{
			// Every fence with a matching ID contributes its beacons; fences without beacons are
			// skipped.
			if((geofence.getBeacons() != null) && geofence.getId().equals(fenceId))
			{
				beacons.addAll(geofence.getBeacons());
			}
		}

		return beacons;
	}


	/**
	 * Restores the monitored geofences from storage.
	 */
	public void restoreGeofences(Context context)
	{
		String fencesJSON = SecureStorage.getInstance().readSimple(context, "geofences.enc", null);

		if(fencesJSON != null)
		{
			SimpleGeofence fences[] = jsonHandler.fromJson(fencesJSON, SimpleGeofence[].class);

			if(fences != null)
			{
				// Goes through setGeofences so any fences still registered from the stored set are
				// removed before the set is added again.
				setGeofences(context, fences);
			}
		}
	}


	/**
	 * Clears the current set of monitored geofences.
	 */
	public void clearGeofences(Context context)
	{
		setGeofences(context, new SimpleGeofence[0]);
	}

	/**
	 * Clears existing geofences then installs a new set.
	 *
	 * The currently registered geofences are removed first; once the removal completes, the new set is registered and persisted.
	 * @param fences
	 *            The new geofences to monitor; null or empty clears all geofences.
	 *
	 */
	public void setGeofences(final Context context, final SimpleGeofence[] fences)
	{
		AppEnvironment appEnv = InternalSingleton.get().getAppEnvironment();

		if((appEnv != null) && appEnv.hasPlayServices())
		{
			// Without the stored IDs, fences registered by an earlier process could not be removed
			// here.
			if(cachedFences.length == 0)
			{
				// try and retrieve from storage, perhaps we're in a just-woke-up state
				String fencesJSON = SecureStorage.getInstance().readSimple(context, "geofences.enc", null);

				if(fencesJSON != null)
				{
					SimpleGeofence storedFences[] = jsonHandler.fromJson(fencesJSON, SimpleGeofence[].class);

					if(storedFences != null)
					{
						SLog.d(TAG, "Read " + storedFences.length + " fences from persistence.");

						cachedFences = storedFences;
					}
				}
			}

			if(cachedFences.length > 0)
			{
				final List<String> idsToRemove = new ArrayList<>();

				for(SimpleGeofence fence : cachedFences)
				{
					idsToRemove.add(fence.getId());
				}

				SLog.d(TAG, "Removing " + idsToRemove.size() + " existing fences.");

				// The new set is added only after the removal completes, so a new fence that
				// reuses an old ID cannot be removed again once added.
				LocationServices.getGeofencingClient(context).removeGeofences(idsToRemove)
					.addOnCompleteListener(new OnCompleteListener<Void>()
					{
						@Override
						public void onComplete(Task<Void> task)
						{
							// On a failed removal the cache and stored copy keep the old IDs, so a
							// later call attempts the same removal again.
							if(task.isSuccessful())
							{
								cachedFences = new SimpleGeofence[0];

								if((fences != null) && (fences.length > 0))
								{
									applyNewGeofences(context, fences);

									// The cache and stored copy are updated when the add request
									// is issued, not when it completes.
									cachedFences = fences;

									String fencesJSON = jsonHandler.toJson(cachedFences);

									SecureStorage.getInstance().writeSimple(context, "geofences.enc", fencesJSON);
								}
								else
								{
									// Removing the stored copy keeps restoreGeofences from
									// registering a set that was cleared.
									SecureStorage.getInstance().removeSimple(context, "geofences.enc");

									SLog.d(TAG, "List of new fences is empty.");
								}
							}
							else
							{
								if(task.getException() != null)
								{
									SLog.e(TAG, "Error clearing fences: (" + task.getException().getClass().getSimpleName() + ") " + task.getException().getMessage());
								}
								else
								{
									SLog.e(TAG, "Error clearing fences.");
								}
							}
						}
					});
			}
			else
			{
				SLog.d(TAG, "No existing fences to remove.");

				// Reached when nothing is cached or stored, so there is nothing to remove before
				// adding.
				cachedFences = new SimpleGeofence[0];

				if((fences != null) && (fences.length > 0))
				{
					applyNewGeofences(context, fences);

					cachedFences = fences;

					String fencesJSON = jsonHandler.toJson(fences);

					SecureStorage.getInstance().writeSimple(context, "geofences.enc", fencesJSON);
				}
				else
				{
					SecureStorage.getInstance().removeSimple(context, "geofences.enc");

					SLog.d(TAG, "List of new fences is empty.");
				}
			}
		}
		else
		{
			SLog.i(TAG, "Play services not available, unable to set geofences");
		}
	}

	/**
	 * Actually do the work of installing geofences.
	 * @param fences An array of geofences to register.
     */
	private void applyNewGeofences(Context context, SimpleGeofence fences[])
	{
		SLog.d(TAG, "Registering " + fences.length + " regions.");

		GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
		// Null keeps the platform's default notification responsiveness.
		Integer responsiveness = InternalSingleton.get().getIntegerConfigurationOption(InternalSingleton.PROPERTY_KEY_GEOFENCE_RESPONSIVENESS, null);

		for(SimpleGeofence fence : fences)
		{
			builder.addGeofence(simpleGeofenceToGeofence(fence, responsiveness));
		}

		// Fences the device is already inside report an enter transition as soon as they are
		// added.
		builder.setInitialTrigger(Geofence.GEOFENCE_TRANSITION_ENTER);

		Intent intent = new Intent(context, SASCollectorBroadcastReceiver.class);

		intent.setAction(SASCollectorBroadcastReceiver.ACTION_GEOFENCE_TRANSITION);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every registration.
		// It must be mutable so Play services can add the transition extras.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

		LocationServices.getGeofencingClient(context).addGeofences(builder.build(), pendingIntent)
			.addOnCompleteListener(new OnCompleteListener<Void>()
			{
				@Override
				public void onComplete(Task<Void> task)
				{
					if(!task.isSuccessful())
					{
						// failure if the Throwable is not null
						if(task.getException() != null)
						{
							SLog.e(TAG, "Error adding geofences: (" + task.getException().getClass().getSimpleName() + ") " + task.getException().getMessage());
						}
						else
						{
							SLog.e(TAG, "Error adding geofences.");
						}
					}
					else
					{
						SLog.d(TAG, "Geofence registration complete.");
					}
				}
			});
	}

	/**
	 * Converts a {@link SimpleGeofence} into a circular {@link Geofence} that triggers on enter and exit and never expires.
	 *
	 * @param geofence The geofence definition holding the ID, center and radius.
	 * @param responsiveness Optional notification responsiveness in milliseconds, or null for the default.
	 */
	private Geofence simpleGeofenceToGeofence(SimpleGeofence geofence, Integer responsiveness)
	{
		Geofence.Builder builder = new Geofence.Builder();

		// The radius is in meters; enter and exit are both reported, and fences stay until
		// removed.
		builder.setRequestId(geofence.getId())
			.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
			.setCircularRegion(geofence.getLatitude(),geofence.getLongitude(), geofence.getRadius())
			.setExpirationDuration(Geofence.NEVER_EXPIRE);

		if(responsiveness != null)
		{
			builder.setNotificationResponsiveness(responsiveness);
		}

		return builder.build();
	}
}
