/*
 * Describes a network a device already knows, read from JSON through Gson. It adds credential and
 * roaming identifiers, priority, security, status with its reason, and source to the BSSID and
 * SSID of BaseNetwork. The identifiers and the status reason can only be read, while status,
 * priority, security and source also have setters.
 */
package com.obtavan.cirrentsdk.net.model;

import com.google.gson.annotations.SerializedName;

public class DeviceKnownNetwork extends BaseNetwork {

    @SerializedName("credential_id")
    private String credentialId;
    @SerializedName("roaming_id")
    private String roamingId;

    /**
     * Boxed, so a priority absent from the JSON stays null instead of becoming zero.
     */
    private Integer priority;
    private String security;
    private String status;
    private String source;

    @SerializedName("status_reason")
    private String statusReason;

    public String getStatusReason() {
        return statusReason;
    }

    public String getStatus() {
        return status;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public String getRoamingId() {
        return roamingId;
    }

    public Integer getPriority() {
        return priority;
    }

    public String getSecurity() {
        return security;
    }

    public String getSource() {
        return source;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
