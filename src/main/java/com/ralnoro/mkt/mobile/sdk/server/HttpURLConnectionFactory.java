/*
 * Hands out one shared factory that opens URL connections. Each one is cast to HttpURLConnection,
 * and a warning is logged when it is not HTTPS; the caller still configures, connects and closes
 * it.
 */
package com.ralnoro.mkt.mobile.sdk.server;

import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpURLConnectionFactory {

    private static HttpURLConnectionFactory instance;
    private final String TAG = "HttpURLConnectionFactory";

    public static HttpURLConnectionFactory getInstance() {
            if (instance == null) instance = new HttpURLConnectionFactory();
            return instance;
    }

    private HttpURLConnectionFactory() {
        super();
    }

    public HttpURLConnection open(URL url)
            throws IOException {

        // openConnection does not contact the server yet, and a URL whose scheme gives no HTTP
        // connection, such as file:, fails this cast with ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        if (! (connection instanceof HttpsURLConnection)) {
            SLog.w(TAG, "Opening unsecured HTTP channel.");
        }

        return connection;
    }
}
