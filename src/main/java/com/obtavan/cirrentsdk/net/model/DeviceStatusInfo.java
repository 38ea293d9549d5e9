/*
 * Carries a device's status as parsed from JSON: its bound state and timestamp as strings, the
 * networks it scanned under wifi_scans and the networks it knows under known_networks.
 */
package com.obtavan.cirrentsdk.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceStatusInfo {

    private String bound;
    private String timestamp;
    @SerializedName("wifi_scans")
    private List<WiFiNetwork> candidateNetworks = new ArrayList<>();
    @SerializedName("known_networks")
    private List<DeviceKnownNetwork> deviceKnownNetworks = new ArrayList<>();

    public String getBound() { return bound; }

    public String getTimestamp() { return timestamp; }

    public List<WiFiNetwork> getCandidateNetworks() {
        return candidateNetworks;
    }

    public List<DeviceKnownNetwork> getDeviceKnownNetworks() {
        return deviceKnownNetworks;
    }
}
