/*
 * Carries a device status parsed from JSON: scanned and known networks under the same keys as
 * DeviceStatusInfo, plus the number of seconds since the device powered on.
 */
package com.obtavan.cirrentsdk.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SoftApDeviceStatus {

    @SerializedName("wifi_scans")
    private List<WiFiNetwork> candidateNetworks = new ArrayList<>();
    @SerializedName("known_networks")
    private List<DeviceKnownNetwork> deviceKnownNetworks = new ArrayList<>();
    /**
     * A primitive int, so a value missing from the JSON reads as 0.
     */
    @SerializedName("seconds_since_powered_on")
    private int secondsSincePoweredOn;

    public int getSecondsSincePoweredOn() { return secondsSincePoweredOn; }

    public List<WiFiNetwork> getCandidateNetworks() {
        return candidateNetworks;
    }

    public List<DeviceKnownNetwork> getDeviceKnownNetworks() {
        return deviceKnownNetworks;
    }
}
