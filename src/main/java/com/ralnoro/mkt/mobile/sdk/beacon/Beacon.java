/*
 * Holds one beacon's identity (UUID, major, minor) and a range reading; equals and hashCode ignore
 * range, so sightings of one beacon at different ranges match in sets and maps.
 */
package com.ralnoro.mkt.mobile.sdk.beacon;

/**
 * Represents the data from a single Beacon advertisement.
 */
public class Beacon {

    private String UUID;
    private Short major, minor;
    private Float range;

    public Beacon(String uuid, Short major, Short minor, Float range) {
        this.UUID = uuid;
        this.major = major;
        this.minor = minor;
        this.range = range;
    }

    /**
     * Range is left out of the comparison, and any argument that is not a Beacon gives false.
     */
    public boolean equals(Object otherBeacon) {
        boolean result = false;
        if (otherBeacon instanceof Beacon) {
            Beacon b = (Beacon) otherBeacon;
            result = this.getUUID().equals(b.getUUID()) &&
                     this.getMajor().equals(b.getMajor()) &&
                     this.getMinor().equals(b.getMinor());
        }
        return result;
    }

    public int hashCode() {
        // Hashes the three identity fields joined as a string, so a UUID "abc" with major 1 and
        // minor 2 hashes "abc12".
        return (UUID + major + minor).hashCode();
    }

    public String toString() {
        return UUID + "::" + major + "::" + minor + " (" + range + ")";
    }

    public Short getMajor() {
        return major;
    }

    public Short getMinor() {
        return minor;
    }

    public Float getRange() {
        return range;
    }

    public String getUUID() {
        return UUID;
    }
}
