/*
 * Fetches one device's status info for the given device id and token; subclasses supply the
 * callbacks.
 */
package com.obtavan.cirrentsdk.core;

import com.obtavan.cirrentsdk.net.model.DeviceStatusInfo;

abstract class DeviceStatusRequester extends BaseRequester<DeviceStatusInfo> {

    DeviceStatusRequester(String deviceId, String token) {
        super(RetrofitClient.getObtavanApi()
                .getDeviceStatus(deviceId, token));
    }
}
