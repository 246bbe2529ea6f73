package id.aera.sdk.http;

import id.aera.sdk.AeraError;
import id.aera.sdk.AeraErrorCode;
import id.aera.sdk.common.SdkUncheckedException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Synchronous JSON POST to the Aera backend; call it off the main thread.
 */
public class SdkBinaryComm {
    private static final int TIMEOUT_MS = 30_000;

    /**
     * @param sessionKey web-safe session key of a registration, or null
     * @param sessionId  tracking session id, or null
     * @throws SdkUncheckedException INITIALIZATION_REJECTED_BY_SERVER on a 4xx answer, NETWORK_HTTP_ERROR on
     *                               any other non-2xx answer, NETWORK_SSL_ERROR when TLS fails
     */
    public SendResult sendJson(String url, String json, String sessionKey, String sessionId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (sessionKey != null) {
                connection.setRequestProperty("X-Session-Key", sessionKey);
            }
            if (sessionId != null) {
                connection.setRequestProperty("X-Session-Id", sessionId);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status >= 400 && status < 500) {
                throw new SdkUncheckedException(new AeraError(AeraErrorCode.INITIALIZATION_REJECTED_BY_SERVER,
                        "Request rejected by server", "", "HTTP " + status));
            }
            if (status < 200 || status >= 300) {
                throw new SdkUncheckedException(new AeraError(AeraErrorCode.NETWORK_HTTP_ERROR,
                        "Server error", "", "HTTP " + status));
            }
            Certificate serverCertificate = null;
            if (connection instanceof HttpsURLConnection) {
                serverCertificate = ((HttpsURLConnection) connection).getServerCertificates()[0];
            }
            return new SendResult(readAll(connection.getInputStream()), serverCertificate);
        } catch (SSLException e) {
            throw new SdkUncheckedException(new AeraError(AeraErrorCode.NETWORK_SSL_ERROR,
                    "Secure connection failed", "", e.getMessage()), e);
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
