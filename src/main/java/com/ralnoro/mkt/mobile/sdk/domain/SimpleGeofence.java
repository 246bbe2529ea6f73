package com.ralnoro.mkt.mobile.sdk.domain;

import java.util.List;

/**
 * Wrapper around a JSON-parsed geofence region: a circle and the beacons inside it.
 */
public class SimpleGeofence {

    private String id;
    private double latitude;
    private double longitude;
    private float radius;
    private List<SimpleBeacon> beacons;

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public List<SimpleBeacon> getBeacons() {
        return beacons;
    }

    public void setId(String id) {
        this.id = id;
    }
}
