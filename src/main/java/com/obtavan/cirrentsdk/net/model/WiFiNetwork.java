/*
 * Describes a scanned Wi-Fi network, adding frequency, flags, signal and noise levels, quality,
 * capabilities, roaming consortium and information element to the BSSID and SSID of BaseNetwork.
 * Gson fills the fields from JSON, and apart from flags, which also has a setter, they can only be
 * read.
 */
package com.obtavan.cirrentsdk.net.model;

import com.google.gson.annotations.SerializedName;

public class WiFiNetwork extends BaseNetwork {

    private Integer frequency;
    private String flags;
    @SerializedName("signal_level")
    private Integer signalLevel;
    @SerializedName("anqp_roaming_consortium")
    private String anqpRoamingConsortium;
    private Integer capabilities;
    private Integer quality;
    @SerializedName("noise_level")
    private Integer noiseLevel;
    @SerializedName("information_element")
    private String informationElement;

    public WiFiNetwork() {

    }

    /**
     * Goes through BaseNetwork's constructor, which assigns the SSID directly and so skips the hex
     * conversion that setSsid applies.
     */
    public WiFiNetwork(String bssid, String ssid) {
        super(bssid, ssid);
    }

    /**
     * Prefers the hex SSID when it is non-empty, otherwise returns the plain SSID, which may be
     * null.
     */
    public String getPresentedSsid() {
        String hexSsid = getHexSsid();
        String ssid = getSsid();

        boolean hasHexSsidValue = hexSsid != null && !hexSsid.isEmpty();

        return !hasHexSsidValue ? ssid : hexSsid;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public String getFlags() {
        return flags;
    }

    public Integer getSignalLevel() {
        return signalLevel;
    }

    public String getAnqpRoamingConsortium() {
        return anqpRoamingConsortium;
    }

    public Integer getCapabilities() {
        return capabilities;
    }

    public Integer getQuality() {
        return quality;
    }

    public Integer getNoiseLevel() {
        return noiseLevel;
    }

    public String getInformationElement() {
        return informationElement;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }
}
