/*
 * Deletes every entry in the remote files directory whose last-modified time is more than 24 hours
 * old. It logs each failed deletion and the final count. Errors are caught and logged instead of
 * being thrown out of run.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.File;

/**
 * Delete remote image files cached during normal execution that are older than a 1 day TTL.
 */
public class CleanRemoteImagesTask extends BaseSASCollectorTask {

    private final String TAG = CleanRemoteImagesTask.class.getSimpleName();

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {

        int fileCt = 0;
        SLog.d(TAG, "Begin remote image cleanup...");

        try {

            File remoteFiles = InternalSingleton.get().getRemoteFilesDir();

            // A missing directory is only logged; listFiles then returns null and the loop is
            // skipped, so the count stays 0.
            if (!remoteFiles.exists()) {
                SLog.d(TAG, "Remote image dir does not exist: " + remoteFiles.getAbsolutePath());
            }

            File[] files = remoteFiles.listFiles();
            if (files != null && files.length > 0) {

                for (File file : files) {
                    long time = System.currentTimeMillis() - file.lastModified();
                    // 1000 * 60 * 60 * 24 is 86,400,000 ms and fits in an int. A file whose
                    // lastModified reads 0 gets a huge age and is deleted.
                    if (time > 1000 * 60 * 60 * 24) {
                        try {
                            if (file.delete())
                                fileCt++;
                            else
                                SLog.e(TAG, "Failed to clean up remote image file: " + file.getAbsolutePath());
                        } catch (Throwable th) {
                            // Catching per file lets the loop go on to the remaining files after
                            // one failure.
                            SLog.e(TAG, "Error cleaning up remote image file: " + file.getAbsolutePath() + " :: " + th.getClass().getSimpleName() + " :: " + th.getMessage());
                        }
                    }
                }
            }

            SLog.d(TAG, "Cleanup completed.  Deleted " + fileCt);
        } catch (Throwable t) {
            SLog.e(TAG, "Error cleaning up remote files: " + t.getClass().getSimpleName() + " :: " + t.getMessage());
        }
    }
}
