package com.obtavan.cirrentsdk.core;

import com.obtavan.cirrentsdk.net.model.DeviceStatusInfo;

/**
 * Request for a single device's status, identified by deviceId and authorised by the given token.
 */
abstract class DeviceStatusRequester extends BaseRequester<DeviceStatusInfo> {

    DeviceStatusRequester(String token, String deviceId) {
        super(RetrofitClient.getObtavanApi()
                .getDeviceStatus(token, deviceId));
    }
}
