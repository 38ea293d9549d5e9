/*
 * Gson target for the devices listing returned by ObtavanApi.getNearDevices. It holds the device
 * list and a nested provider-network model whose snake_case JSON keys are mapped to fields.
 */
package com.obtavan.cirrentsdk.core;

import com.obtavan.cirrentsdk.net.model.Device;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DeviceDto {
    /**
     * Starts empty, so getDevices returns an empty list when the JSON has no devices key.
     */
    private List<Device> devices = new ArrayList<>();

    List<Device> getDevices() {
        return devices;
    }

    public class ProviderKnownNetwork {
        @SerializedName("provider_uuid")
        private String providerUuid;
        @SerializedName("provider_name")
        private String providerName;
        @SerializedName("provider_logo")
        private String providerLogo;
        private String ssid;

        /**
         * Protected, unlike the other getters, so it is hidden from callers outside the package
         * and subclasses.
         */
        protected String getProviderUuid() {
            return providerUuid;
        }

        public String getProviderName() {
            return providerName;
        }

        public String getProviderLogo() {
            return providerLogo;
        }

        public String getSsid() {
            return ssid;
        }
    }
}
