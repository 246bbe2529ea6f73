/*
 * Beacon entry parsed from JSON: a UUID string with major and minor numbers stored as Java shorts.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * Wrapper around a JSON-parsed beacon entry
 */
public class SimpleBeacon {

    private String beaconUUID;
    /**
     * As signed shorts these hold -32768 to 32767.
     */
    private short major;
    private short minor;

    public String getBeaconUUID() {
        return beaconUUID;
    }

    public short getMajor() {
        return major;
    }

    public short getMinor() {
        return minor;
    }

    public void setBeaconUUID(String beaconUUID) {
        this.beaconUUID = beaconUUID;
    }

    public void setMajor(short major) {
        this.major = major;
    }

    public void setMinor(short minor) {
        this.minor = minor;
    }
}
