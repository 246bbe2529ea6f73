package com.ralnoro.ia.android.sdk;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The request of an ad: its URL with the targeting tags added as query parameters.
 */
public class AdRequest {

  private final String url;

  public AdRequest(String url, Map<String, String> tags) throws IOException {
    StringBuilder sb = new StringBuilder(new URL(url).toString());
    if (tags != null) {
      char separator = url.indexOf('?') < 0 ? '?' : '&';
      for (Map.Entry<String, String> tag : tags.entrySet()) {
        sb.append(separator).append(URLEncoder.encode(tag.getKey(), "UTF-8"))
            .append('=').append(URLEncoder.encode(String.valueOf(tag.getValue()), "UTF-8"));
        separator = '&';
      }
    }
    this.url = sb.toString();
  }

  public String getUrl() {
    return url;
  }
}
