package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.util.SLog;
import com.ralnoro.mkt.mobile.sdk.util.SecureStorage;

/**
 * Prepares the {@link SecureStorage} key for a tenant off the UI thread.
 */
public class SecureStorageTask extends BaseSASCollectorTask {

	private static final String TAG = "SecureStorageTask";

	private final String tenantId;

	public SecureStorageTask(String tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	public void run() {
		try {
			SecureStorage.getInstance().prepare(InternalSingleton.get().getApplication(), tenantId);
		} catch (Exception e) {
			SLog.e(e, TAG, "Unable to prepare secure storage.");
		}
	}
}
