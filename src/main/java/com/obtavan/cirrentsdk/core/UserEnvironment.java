/*
 * Collects the network, device and location details that Gson serializes as one JSON object, with
 * annotated fields mapped to snake_case keys. It is built from the WiFiNetwork the phone is on
 * plus app and phone identifiers, then filled through setWifiNetworks and setTraceroute.
 * isEnvironmentReady checks the scans and the traceroute, and fetches and stores a location from
 * LocationService; updateLocation refreshes that location without any checks.
 */
package com.obtavan.cirrentsdk.core;

import com.obtavan.cirrentsdk.LocationService;
import com.obtavan.cirrentsdk.net.model.UserLocation;
import com.obtavan.cirrentsdk.net.model.WiFiNetwork;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class UserEnvironment {

    @SerializedName("wifi_scans")
    private List<WiFiNetwork> wifiNetworks = new ArrayList<>();

    private String traceroute;

    private UserLocation location;

    @SerializedName("hex_ssid")
    private String hexSsid;
    private String ssid;
    private String bssid;
    private String appID;
    @SerializedName("phone_os")
    private String phoneOs;
    @SerializedName("phone_model")
    private String phoneModel;
    @SerializedName("sdk_version")
    private String sdkVersion;

    /**
     * Only one of hexSsid and ssid is set: a non-empty hex form wins, otherwise the plain SSID is
     * copied, so the serialized object carries a single SSID field.
     */
    UserEnvironment(WiFiNetwork wifiNetwork, String appID, String phoneOs, String phoneModel) {
        String hexSsid = wifiNetwork.getHexSsid();
        if (hexSsid != null && !hexSsid.isEmpty()) {
            this.hexSsid = hexSsid;
        } else {
            this.ssid = wifiNetwork.getSsid();
        }
        this.bssid = wifiNetwork.getBssid();
        this.appID = appID;
        this.phoneOs = phoneOs;
        this.phoneModel = phoneModel;
        this.sdkVersion = "1.2";
    }

    /**
     * Mirrors the constructor's choice, returning the hex form when present and otherwise the
     * plain SSID.
     */
    String getSsid() {
        boolean hasPriorityValue = hexSsid != null && !hexSsid.isEmpty();
        return hasPriorityValue ? hexSsid : ssid;
    }

    String getBssid() {
        return bssid;
    }

    String getAppID() {
        return appID;
    }

    void setTraceroute(String traceroute) {
        this.traceroute = traceroute;
    }

    UserLocation getLocation() {
        return location;
    }

    private void setLocation(UserLocation location) {
        this.location = location;
    }

    void setWifiNetworks(List<WiFiNetwork> wifiNetworks) {
        this.wifiNetworks = wifiNetworks;
    }

    /**
     * Check if this object has everything it needs.
     */
    boolean isEnvironmentReady() {

        // We need the wifi networks to have something
        if (wifiNetworks == null || wifiNetworks.isEmpty()) {
            return false;
        }

        // We need accurate enough location data
        UserLocation location = LocationService.getUserLocation();
        // Accuracy above 200 is rejected only while location is enabled; for example 250 returns
        // false and leaves the stored location unchanged, while a disabled service lets any
        // reading through.
        if (LocationService.isLocationEnabled() && location.getAccuracy() > 200f) {
            return false;
        }
        // The location is stored before the traceroute check, so it is kept even when the method
        // then returns false.
        setLocation(location);

        // We need data for trace route
        return traceroute != null && !traceroute.isEmpty();
    }

    UserEnvironment updateLocation() {
        setLocation(LocationService.getUserLocation());
        return this;
    }
}
