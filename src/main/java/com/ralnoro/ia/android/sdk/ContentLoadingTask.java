package com.ralnoro.ia.android.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the HTML of an ad (HTTP GET, redirects followed) and hands it to its listener, unless cancelled.
 */
class ContentLoadingTask implements Runnable {

  interface ContentLoadingListener {
    /**
     * @param html the content, or null when none was received
     * @param error null on success, else what went wrong
     */
    void loadComplete(String html, String error);
  }

  private final String url;
  private final String userAgent;
  private final ContentLoadingListener listener;
  private volatile boolean cancelled = false;
  private volatile HttpURLConnection connection;

  ContentLoadingTask(String url, String userAgent, ContentLoadingListener listener) {
    this.url = url;
    this.userAgent = userAgent;
    this.listener = listener;
  }

  void cancel() {
    cancelled = true;
    HttpURLConnection c = connection;
    if (c != null) {
      c.disconnect();
    }
  }

  @Override
  public void run() {
    String html = null;
    String error = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      if (userAgent != null) {
        connection.setRequestProperty("User-Agent", userAgent);
      }
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      int code = connection.getResponseCode();
      InputStream in = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
      if (code / 100 != 2) {
        error = "HTTP " + code + " " + connection.getResponseMessage();
      }
      html = in == null ? null : read(in);
    } catch (IOException | RuntimeException e) {
      error = e.toString();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    if (!cancelled) {
      listener.loadComplete(html, error);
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
