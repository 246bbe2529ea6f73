/*
 * One event record, stored locally and posted to a collection service: app, device, load and
 * session ids, event type, timestamp, a sequence number (csi) and a string map of attributes. A
 * SessionIndicator travels with the event to steer session handling.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Mobile event object as it appears inside the mobile database, and as it is posted to the collection service.
 * 
 *
 */
public class MobileEvent {

	/**
	 * Held in a transient field, so Java serialization skips it; a new event starts at NONE.
	 */
	public enum SessionIndicator {
		NONE,
		NO_NEW_SESSION,
		FORCE_NEW_SESSION
	}
	
	/*
	 * Properties
	 */
	private transient SessionIndicator sessionIndicator = SessionIndicator.NONE;

	private String appId;
	private String deviceId;
	/**
	 * Starts as an empty HashMap so getEventDetail and toString work before any attributes are
	 * added; setEventAttributes replaces the map itself rather than merging into it.
	 */
	private Map<String,String> eventAttributes = new HashMap<String,String>();
	private Date eventDateTime;
	private String eventType;
	private String loadId;
	private String sessionId;
	private long csi;
	
	public MobileEvent(){
		// constructor
	}
	
	//constructor with certain params
	public MobileEvent(String appId, String deviceId, String eventType, Date eventDateTime, int csi, String loadId, String sessionId){
		//constructor
		this();
		// Note that csi arrives as an int and is widened to the long field; the attribute map and
		// session indicator keep their defaults.
		this.appId = appId;
		this.deviceId = deviceId;
		this.eventType = eventType;
		this.eventDateTime = eventDateTime;
		this.csi = csi;
		this.loadId = loadId;
		this.sessionId = sessionId;
	}
	
	/**
	 * Looks the key up in the attribute map; with the default HashMap an absent key gives null.
	 */
	public String getEventDetail(String key) {
		return this.eventAttributes.get(key);
	}
	
	@Override
	public String toString() {
		// Produces the date, the type and the attribute count, for example "<date> click
		// EventAttributes=3".
		return this.getEventDateTime() + " " + this.getEventType() + " EventAttributes=" + this.getEventAttributes().size();
	}
	
	public String getAppId() {
		return appId;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public Map<String, String> getEventAttributes() {
		return eventAttributes;
	}
	public Date getEventDateTime() {
		return eventDateTime;
	}
	public String getEventType() {
		return eventType;
	}
	public String getLoadId() {
		return loadId;
	}
	public String getSessionId() {
		return sessionId;
	}
	public SessionIndicator getSessionIndicator() {
		return sessionIndicator;
	}
	public long getcsi() {
		return csi;
	}
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setEventAttributes(Map<String, String> eventAttributes) {
		this.eventAttributes = eventAttributes;
	}
	
	public void setEventDateTime(Date eventDateTime) {
		this.eventDateTime = eventDateTime;
	}
	public void setEventType(String eventType) {
		this.eventType = eventType;
	}
	public void setLoadId(String loadId) {
		this.loadId = loadId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public void setSessionIndicator(SessionIndicator sessionIndicator) {
		this.sessionIndicator = sessionIndicator;
	}
	public void setcsi(long csi) {
		this.csi = csi;
	}
}
