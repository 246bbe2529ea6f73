package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * Where the tag server redirects the ad request of a spot: the URL of the ad.
 */
public class AdRequestRedirect {

    private final String url;

    public AdRequestRedirect(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
