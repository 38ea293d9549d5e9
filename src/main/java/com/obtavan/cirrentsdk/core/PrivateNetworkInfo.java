/*
 * Holds one network entry for the private credentials request. Gson writes three fields under
 * snake_case keys and the rest under their field names. An entry is built either from plain values
 * or from a scanned WiFiNetwork, whose flags are reduced to one security name.
 */
package com.obtavan.cirrentsdk.core;

import android.util.Log;

import com.obtavan.cirrentsdk.net.model.WiFiNetwork;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

class PrivateNetworkInfo {
    private int priority;
    @SerializedName("hex_ssid")
    private String hexSsid;
    private String ssid;
    private String security;
    private boolean hidden;
    @SerializedName("pre_shared_key")
    private String preSharedKey;
    @SerializedName("encrypted_pre_shared_key")
    private String encryptedPreSharedKey;

    PrivateNetworkInfo(int priority, boolean hidden, String ssid, String security) {
        this.priority = priority;
        this.hidden = hidden;
        this.ssid = ssid;
        this.security = security;
    }

    /**
     * Only one of ssid and hexSsid is set: the hex form when the network has a non-empty one,
     * otherwise the plain SSID.
     */
    PrivateNetworkInfo(int priority, boolean hidden, WiFiNetwork network) {
        this.priority = priority;
        this.hidden = hidden;
        this.security = getSecurityProtocol(network.getFlags());

        String hexSsid = network.getHexSsid();
        if (hexSsid == null || hexSsid.isEmpty()) {
            this.ssid = network.getSsid();
        } else {
            this.hexSsid = hexSsid;
        }
    }

    /**
     * Returns the first list name found, case-insensitively, in flags, which must not be null. The
     * order matters: WPA/WPA2-PSK contains WPA2-PSK, and flags such as
     * [WPA-PSK-CCMP][WPA2-PSK-CCMP] give WPA2-PSK because it is tried before WPA-PSK.
     */
    private String getSecurityProtocol(String flags) {

        Log.d("PRIVATE_NETWORK_INFO", "Getting security protocol. Flags:" + flags);
        String security = "";
        List<String> securityList = Arrays.asList("WPA/WPA2-PSK", "WPA2-PSK", "WPA-PSK",
                "WPA2-EAP", "WPA2-ENTERPRISE", "WISPR", "OPEN",
                "Hs2.0");
        for (String item : securityList) {
            if (flags.toLowerCase().contains(item.toLowerCase())) {
                security = item;
                break;
            }
        }
        // With no match, an exact-case [ESS] tag gives OPEN; flags of "none" or empty flags give
        // an empty string.
        if (security.isEmpty()) {
            if (flags.contains("[ESS]")) {
                return "OPEN";
            }
        }

        return security;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getSsid() {
        return this.ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getHexSsid() {
        return this.hexSsid;
    }

    public void setHexSsid(String hexSsid) {
        this.hexSsid = hexSsid;
    }

    public String getSecurity() {
        return this.security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public String getPreSharedKey() {
        return this.preSharedKey;
    }

    public void setPreSharedKey(String preSharedKey) {
        this.preSharedKey = preSharedKey;
    }

    public String getEncryptedPreSharedKey() {
        return encryptedPreSharedKey;
    }

    public void setEncryptedPreSharedKey(String encryptedPreSharedKey) {
        this.encryptedPreSharedKey = encryptedPreSharedKey;
    }
}
