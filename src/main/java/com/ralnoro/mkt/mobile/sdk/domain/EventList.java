package com.ralnoro.mkt.mobile.sdk.domain;

import java.util.ArrayList;

/**
 * A simple collection of MobileEvents for transport.
 * 
 *
 */
@VersionedAPIData(contentType="application/vnd.sas.tag.event.version2+json")
public class EventList extends ArrayList<MobileEvent> {
}
