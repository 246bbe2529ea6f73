/*
 * Creates BeaconScan objects through a single static method that hands the beacon list, id and
 * listener unchanged to the BeaconScan constructor.
 */
package com.ralnoro.mkt.mobile.sdk.beacon;

import com.ralnoro.mkt.mobile.sdk.domain.SimpleBeacon;

import java.util.List;

/**
 * Factory for new BeaconScan instances.
 *
 */
public class BeaconScanFactory {

    public static BeaconScan newBeaconScan(List<SimpleBeacon> beacons, String id,
                                           BeaconScanListener listener) {
        return new BeaconScan(beacons, id, listener);
    }
}
