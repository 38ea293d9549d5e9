/*
 * JSON device identity read by Gson from device_id, dub_key and scd_public_key; the key getter is
 * package-private.
 */
package com.obtavan.cirrentsdk.core;

import com.google.gson.annotations.SerializedName;

public class SoftApDeviceInfo {
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("dub_key")
    private String dubKey;
    @SerializedName("scd_public_key")
    private String scdPublicKey;

    public String getDeviceId() {
        return deviceId;
    }

    public String getDubKey() {
        return dubKey;
    }

    String getScdPublicKey() {
        return scdPublicKey;
    }
}
