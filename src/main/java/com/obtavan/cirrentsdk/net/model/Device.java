/*
 * Gson fills both fields from the snake_case keys named in the annotations, and the getters return
 * them as stored; a field whose key the JSON lacks stays null.
 */
package com.obtavan.cirrentsdk.net.model;

import com.obtavan.cirrentsdk.core.DeviceDto;
import com.google.gson.annotations.SerializedName;

/**
 * One device of the nearby-devices list, read from JSON.
 */
public class Device {

    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("provider_known_network")
    private DeviceDto.ProviderKnownNetwork providerKnownNetwork;

    public String getDeviceId() {
        return deviceId;
    }

    public DeviceDto.ProviderKnownNetwork getProviderKnownNetwork() {
        return providerKnownNetwork;
    }
}
