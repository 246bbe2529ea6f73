package com.ralnoro.mkt.mobile.sdk.beacon;

/**
 * Allows clients to receive callbacks when they are in range of a beacon.
 *
 */
public interface BeaconScanListener {

    /**
     * Called when a client is in range of a beacon.
     *
     * @param fenceId The id of the geo-fence associated with the clients target beacon
     * @param beacon  A Beacon instance.
     */
    public void newBeaconInRange(String fenceId, Beacon beacon);
}
