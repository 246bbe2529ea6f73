/*
 * Identity payload for logon and login, with the content type declared by the annotation. It
 * carries app and load ids, an identity type and value, and a map of extra string variables, all
 * null until set.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

import java.util.Map;

/**
 * Standard identity payload used for logon and login
 */

@VersionedAPIData(contentType="application/vnd.sas.tag.mobile.logon+json;version=1")
public class IdentityData {

    private String appId, loadId;
    private String type, value;
    /**
     * Stored and returned as the same map reference passed to the setter.
     */
    private Map<String, String> variables;

    public String getAppId() {
        return appId;
    }

    public String getLoadId() {
        return loadId;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setLoadId(String loadId) {
        this.loadId = loadId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setVariables(Map<String, String> variables) {
        this.variables = variables;
    }

 }
