/*
 * Holds a geofence reply whose content type is declared by the annotation: one bounding region
 * plus an array of regions, all as SimpleGeofence objects. Both fields start null until set, and
 * toString summarizes them for logging.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * Server geofence JSON response
 */

@VersionedAPIData(contentType="application/vnd.sas.tag.mobile.geofence+json;version=1")
public class GeofenceContainer {

    private SimpleGeofence boundingRegion;

    private SimpleGeofence[] regions;

    @Override
    public String toString() {
        String boundingRegionSt = "null";
        if (boundingRegion != null) {
            boundingRegionSt = boundingRegion.getLatitude() + "," + boundingRegion.getLongitude();
        }
        String regionsSt = "null";
        if (regions != null) {
            regionsSt = (regions == null) ? "0" : regions.length + " regions";
        }
        return "Bounding region: " + boundingRegionSt + " + " + regionsSt;
    }

    public SimpleGeofence getBoundingRegion() {
        return boundingRegion;
    }

    public SimpleGeofence[] getRegions() {
        return regions;
    }

    public void setBoundingRegion(SimpleGeofence boundingRegion) {
        this.boundingRegion = boundingRegion;
    }

    public void setRegions(SimpleGeofence[] regions) {
        this.regions = regions;
    }
}
