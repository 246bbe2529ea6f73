/*
 * Tracks session state: the sequence counter, last event and session-start times, device and load
 * ids, session id and the last identity. isSessionTimeout decides from the two timestamps whether
 * a session has expired, and identityUnchanged compares against the identity recorded by
 * setLastIdentity.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * Data object to manage session information.
 *
 */
public class SessionData {

    /**
     * Static and mutable, so a change affects every instance: two minutes idle and ten minutes
     * total, in milliseconds.
     */
    public static long sessionTimeout = 2 * 60 * 1000;
    public static long sessionMax = 10 * 60 * 1000;

    /**
     * Begins at -1, and clear puts it back to -1.
     */
    private int deviceIdSeed = -1;

    private long currentCSI = 0; // current sequence id
    private long lastEvent = 0;
    private long lastNewSession = 0;
    private String lastDeviceId = null;
    private String lastLoadUri = null;
    private String currentLoadId = null;
    private boolean firstSession = false;
    private String currentSessionId;
    private String lastIdentityType;
    private String lastIdentityValue;

    /**
     * Expires when more than sessionMax has passed since the session began, or more than
     * sessionTimeout since the last event. Example: now=630000, lastNewSession=0, lastEvent=500000
     * gives a 130000 ms gap, above 120000, so true; a gap of exactly 120000 stays false because
     * the test is strict.
     */
    public boolean isSessionTimeout(long now) {
        long lastEventDelta = now - getLastEvent();
        return (now - getLastNewSession() > sessionMax) || (lastEventDelta > sessionTimeout);
    }

    /**
     * A stored null never matches, so after clearLastIdentity this returns false for every input.
     */
    public boolean identityUnchanged(String type, String value) {
        if ((lastIdentityType != null && lastIdentityType.equals(type)) &&
            (lastIdentityValue != null && lastIdentityValue.equals(value))) {
            return true;
        }
        return false;
    }

    /**
     * Leaves the last identity in place; clearLastIdentity resets that separately.
     */
    public void clear() {
        deviceIdSeed = -1;
        currentCSI = 0;
        lastEvent = 0;
        lastNewSession = 0;
        lastDeviceId = null;
        lastLoadUri = null;
        currentLoadId = null;
        firstSession = false;
        currentSessionId = null;
    }

    public void clearLastIdentity() {
        lastIdentityType = null;
        lastIdentityValue = null;
    }

    public long getCurrentCSI() {
        return currentCSI;
    }

    public String getCurrentLoadId() {
        return currentLoadId;
    }

    public String getCurrentSessionId() {
        return currentSessionId;
    }

    public int getDeviceIdSeed() {
        return deviceIdSeed;
    }

    public String getLastDeviceId() {
        return lastDeviceId;
    }

    public long getLastEvent() {
        return lastEvent;
    }

    public String getLastLoadUri() {
        return lastLoadUri;
    }

    public long getLastNewSession() {
        return lastNewSession;
    }

    public boolean isFirstSession() {
        return firstSession;
    }

    public void setCurrentCSI(long currentCSI) {
        this.currentCSI = currentCSI;
    }

    public void setCurrentLoadId(String currentLoadId) {
        this.currentLoadId = currentLoadId;
    }

    public void setCurrentSessionId(String currentSessionId) {
        this.currentSessionId = currentSessionId;
    }

    public void setDeviceIdSeed(int deviceIdSeed) {
        this.deviceIdSeed = deviceIdSeed;
    }

    public void setFirstSession(boolean firstSession) {
        this.firstSession = firstSession;
    }

    public void setLastDeviceId(String lastDeviceId) {
        this.lastDeviceId = lastDeviceId;
    }

    public void setLastEvent(long lastEvent) {
        this.lastEvent = lastEvent;
    }

    public void setLastIdentity(String type, String value) {
        this.lastIdentityType = type;
        this.lastIdentityValue = value;
    }

    public void setLastLoadUri(String lastLoadUri) {
        this.lastLoadUri = lastLoadUri;
    }

    public void setLastNewSession(long lastNewSession) {
        this.lastNewSession = lastNewSession;
    }
}
