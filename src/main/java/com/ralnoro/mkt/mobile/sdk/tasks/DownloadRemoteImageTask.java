/*
 * Downloads one URL into a file with a random UUID name under the remote files directory and
 * reports through Callback. downloadComplete gets the absolute path on success. downloadFailure
 * gets a message for an empty URL, a directory that cannot be created, a non-200 status, a
 * non-HTTP connection or any exception. The finally block closes the streams and disconnects, and
 * only then calls downloadComplete, once localFilePath has been set.
 */
package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public class DownloadRemoteImageTask extends BaseSASCollectorTask {

    private static final String TAG = DownloadRemoteImageTask.class.getSimpleName();

    /**
     * Stays null until the whole body has been copied; the finally block uses it as the success
     * signal.
     */
    private String localFilePath;
    private String url;
    private Callback callback;

    public DownloadRemoteImageTask(String url, Callback callback) {
        this.url = url;
        this.callback = callback;
    }

    private static Object lock = new Object();

    @Override
    public void run() {

        // A null or empty URL fails before any file or connection is created.
        if (url == null || url.length() == 0) {
            String msg = "Invalid input URL: " + url;
            SLog.e(TAG, msg);
            if (callback != null) callback.downloadFailure(msg);
            return;

        } else {

            FileOutputStream fos = null;
            InputStream is = null;
            URLConnection con = null;

            try {

                // Create the location on the file system
                File remoteFiles = InternalSingleton.get().getRemoteFilesDir();
                // mkdirs is tried only when the directory is missing. Returning here still runs
                // finally, where every resource is still null.
                if (!remoteFiles.exists() && !remoteFiles.mkdirs()) {
                    String msg = "Failed to create remote image dir structure at " + remoteFiles.getAbsolutePath();
                    SLog.e(TAG, msg);
                    if (callback != null) callback.downloadFailure(msg);
                    return;
                }

                // Setup the file in the file system
                File localFile = new File(remoteFiles, UUID.randomUUID().toString());
                // The output file is opened before the URL is parsed, so a malformed URL throws
                // from new URL and is reported by the catch.
                fos = new FileOutputStream(localFile);

                // Make the connection to remote
                URL remoteUrl = new URL(url);
                SLog.d(TAG, "Downloading %s", remoteUrl);

                con = remoteUrl.openConnection();
                // The type check guards the cast below; for example, a file: URL gives a non-HTTP
                // connection and takes the failure branch.
                if (con instanceof HttpURLConnection) {

                    HttpURLConnection httpCon = (HttpURLConnection) con;
                    // getResponseCode sends the request, and only exactly 200 is accepted; a 206
                    // or 304, for example, is reported as a failure.
                    if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {

                        byte buffer[] = new byte[1024];
                        int byteCount = 0;
                        int totalBytes = 0;

                        is = con.getInputStream();
                        // Copies in 1024-byte chunks. read returns -1 at end of stream, which ends
                        // the loop, and totalBytes sums each chunk for the log.
                        while ((byteCount = is.read(buffer)) > 0) {
                            totalBytes+= byteCount;
                            fos.write(buffer, 0, byteCount);
                        }

                        SLog.d(TAG, "Download complete %d bytes", totalBytes);
                        // Setting the path here is what lets the finally block call
                        // downloadComplete.
                        localFilePath = localFile.getAbsolutePath();

                    } else {
                        String msg = "Unexpected HTTP response: " + httpCon.getResponseCode();
                        SLog.e(TAG, msg);
                        if (callback != null) callback.downloadFailure(msg);
                        // The return still runs finally, which closes the file and disconnects;
                        // downloadComplete is not called because localFilePath is still null.
                        return;
                    }

                } else {
                    String msg = "Unexpected URLConnection type: " + con.getClass().getName();
                    SLog.e(TAG, msg);
                    if (callback != null) callback.downloadFailure(msg);
                    return;
                }

            } catch (Throwable th) {
                SLog.e(th, TAG, "Exception while downloading remote image.");
                if (callback != null) callback.downloadFailure("Exception while downloading remote image: " + th.getClass().getName());
            } finally {
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (Exception ex) {
                    SLog.e(ex, TAG, "Error closing remote download resources: " + ex.getMessage());
                }
                // disconnect sits outside the close try, so it runs even when closing a stream
                // throws.
                if (con instanceof HttpURLConnection) ((HttpURLConnection) con).disconnect();
                if (callback != null && localFilePath != null) {
                    try {
                        // Exceptions thrown by the callback are caught and logged so they do not
                        // escape run.
                        callback.downloadComplete(localFilePath);
                    } catch (Exception e) {
                        SLog.e(e, TAG, "Error executing download callback: %s", e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Gets either the path of the downloaded file or a failure message, on the thread running the
     * task.
     */
    public static interface Callback {
        public void downloadComplete(String filePath);
        public void downloadFailure(String msg);
    }
}
