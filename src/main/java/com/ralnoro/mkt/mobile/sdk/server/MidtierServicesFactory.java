package com.ralnoro.mkt.mobile.sdk.server;

/**
 * For production access through {@link MidtierServices}.
 */
public class MidtierServicesFactory {

    public static MidtierServices newMidtierServices() {
        return new MidtierServices();
    }
}
