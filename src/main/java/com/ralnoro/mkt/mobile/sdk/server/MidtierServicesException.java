/*
 * Wraps a failed server call as a checked exception that always carries an ErrorData, either
 * passed in or built from a cause; the url is attached afterwards through its setter.
 */
package com.ralnoro.mkt.mobile.sdk.server;

import com.ralnoro.mkt.mobile.sdk.domain.ErrorData;

/**
 * Exception wrapper for any exceptions that occur by the
 * Collector SDK.
 */
@SuppressWarnings("serial")
public class MidtierServicesException extends Exception {

    private ErrorData data;
    private String url;

    public MidtierServicesException(ErrorData data) {
        super(data.getMessage());
        this.data = data;
    }

    public MidtierServicesException(Throwable cause) {
        super(cause);

        data = new ErrorData();
        // Every exception built from a cause reports code -1 along with the cause's localized
        // message.
        data.setCode(-1);
        data.setMessage(cause.getLocalizedMessage());
    }

    public ErrorData getErrorData() {
        return data;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
