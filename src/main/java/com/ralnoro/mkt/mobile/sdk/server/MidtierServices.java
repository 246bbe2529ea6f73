package com.ralnoro.mkt.mobile.sdk.server;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.JsonHandler;
import com.ralnoro.mkt.mobile.sdk.domain.AdRequestRedirect;
import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;
import com.ralnoro.mkt.mobile.sdk.domain.EventList;
import com.ralnoro.mkt.mobile.sdk.domain.GeofenceContainer;
import com.ralnoro.mkt.mobile.sdk.domain.IdentityData;
import com.ralnoro.mkt.mobile.sdk.domain.MobileEvent;
import com.ralnoro.mkt.mobile.sdk.domain.VersionedAPIData;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP client of the tag server (the "tag.server" option), for the tenant of the "tenant.id" option.
 * Request bodies and answers are JSON, typed by the {@link VersionedAPIData} content type of their class;
 * an answer outside 2xx carries an {@link ErrorData} and becomes a {@link MidtierServicesException}.
 * The resources are listed in the README (Collector).
 */
public class MidtierServices {

    private static final String TAG = "MidtierServices";
    private static final int TIMEOUT_MS = 15000;

    private final JsonHandler json = new JsonHandler();

    /**
     * @return whether the tag server answers.
     * @throws MidtierServicesException when the tag server is not configured properly
     */
    public boolean checkConnection() throws MidtierServicesException {
        URL url = url("/ping");
        try {
            HttpURLConnection connection = open("GET", url, null);
            try {
                return connection.getResponseCode() / 100 == 2;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            SLog.d(TAG, "Tag server not reachable: %s", e.getMessage());
            return false;
        }
    }

    /**
     * @return whether the tag server has given this device a session (in answer to posted events).
     */
    public boolean hasSession() {
        return InternalSingleton.get().getSessionData().getCurrentSessionId() != null;
    }

    /**
     * Posts events.
     * @return the session ID the server answers, or null
     */
    public String postEvents(List<MobileEvent> events) throws MidtierServicesException {
        EventList list = new EventList();
        list.addAll(events);
        Map<?, ?> answer = call("POST", "/events", list, Map.class);
        Object sessionId = answer == null ? null : answer.get("sessionId");
        return sessionId == null ? null : sessionId.toString();
    }

    public void identity(String deviceId, IdentityData data) throws MidtierServicesException {
        call("PUT", "/devices/" + encode(deviceId) + "/identity", data, null);
    }

    public void detachIdentity(String deviceId, boolean crossChannel) throws MidtierServicesException {
        call("DELETE", "/devices/" + encode(deviceId) + "/identity?crossChannel=" + crossChannel, null, null);
    }

    public void updateToken(String token, String deviceId, String appId) throws MidtierServicesException {
        Map<String, String> body = new HashMap<>();
        body.put("appId", appId);
        body.put("token", token);
        call("PUT", "/devices/" + encode(deviceId) + "/pushToken", body, null);
    }

    /**
     * @return the geofences around a location, or null when the app has none.
     */
    public GeofenceContainer getGeofences(double latitude, double longitude) throws MidtierServicesException {
        String appId = InternalSingleton.get().getApplicationID();
        return call("GET", "/apps/" + encode(appId) + "/geofences?lat=" + latitude + "&lon=" + longitude,
                null, GeofenceContainer.class);
    }

    /**
     * @return where the ad request of a spot is redirected (not followed), or null without a redirect.
     */
    public AdRequestRedirect getAdRequestRedirect(String spotId, String deviceId, String appId)
            throws MidtierServicesException {
        URL url = url("/apps/" + encode(appId) + "/spots/" + encode(spotId) + "/ad?deviceId=" + encode(deviceId));
        try {
            HttpURLConnection connection = open("GET", url, null);
            connection.setInstanceFollowRedirects(false);
            try {
                int code = connection.getResponseCode();
                if (code / 100 == 3) {
                    String location = connection.getHeaderField("Location");
                    return location == null ? null : new AdRequestRedirect(new URL(url, location).toString());
                } else if (code / 100 != 2) {
                    throw error(connection, url);
                }
                return null;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw failure(e, url);
        }
    }

    private <T> T call(String method, String path, Object body, Class<T> answerType) throws MidtierServicesException {
        URL url = url(path);
        try {
            HttpURLConnection connection = open(method, url, answerType);
            try {
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType(body.getClass()));
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(json.toJson(body).getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    throw error(connection, url);
                }
                String answer = read(connection.getInputStream());
                return answerType == null || answer.trim().isEmpty() ? null : json.fromJson(answer, answerType);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            throw failure(e, url);
        }
    }

    private URL url(String path) throws MidtierServicesException {
        String tagServer = InternalSingleton.get().getTagServer();
        String tenant = InternalSingleton.get().getTenantID();
        try {
            if (tagServer == null || tenant == null) {
                throw new IOException("Tag server or tenant ID not configured.");
            }
            return new URL(tagServer.replaceAll("/+$", "") + "/" + encode(tenant) + path);
        } catch (IOException e) {
            throw failure(e, tagServer);
        }
    }

    private HttpURLConnection open(String method, URL url, Class<?> answerType) throws IOException {
        HttpURLConnection connection = HttpURLConnectionFactory.getInstance().open(url);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Accept", answerType == null ? "application/json" : contentType(answerType));
        return connection;
    }

    private MidtierServicesException error(HttpURLConnection connection, URL url) throws IOException {
        ErrorData data = null;
        InputStream errorStream = connection.getErrorStream();
        if (errorStream != null) {
            try {
                data = json.fromJson(read(errorStream), ErrorData.class);
            } catch (RuntimeException e) {
                SLog.w(TAG, "Unreadable error answer from %s", url);
            }
        }
        if (data == null) {
            data = new ErrorData();
            data.setMessage(connection.getResponseMessage());
        }
        if (data.getCode() == 0) {
            data.setCode(connection.getResponseCode());
        }
        MidtierServicesException exception = new MidtierServicesException(data);
        exception.setUrl(url.toString());
        return exception;
    }

    private static MidtierServicesException failure(Exception cause, Object url) {
        MidtierServicesException exception = new MidtierServicesException(cause);
        exception.setUrl(String.valueOf(url));
        return exception;
    }

    private static String contentType(Class<?> type) {
        VersionedAPIData api = type.getAnnotation(VersionedAPIData.class);
        return api != null ? api.contentType() : "application/json";
    }

    private static String encode(String value) throws MidtierServicesException {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new MidtierServicesException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
