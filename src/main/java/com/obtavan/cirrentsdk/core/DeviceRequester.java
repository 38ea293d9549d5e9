/*
 * Requests the device list, choosing the API call with the filter parameters or the plain one by
 * constructor; subclasses supply the response callbacks.
 */
package com.obtavan.cirrentsdk.core;

abstract class DeviceRequester extends BaseRequester<DeviceDto> {

    DeviceRequester(String token, String appId, Integer uptime, Integer deviceType,
                    String deviceId, String dubKey, Integer page, Boolean demoDevices) {
        super(RetrofitClient.getObtavanApi()
                .getNearDevices(token, appId, uptime, deviceType, deviceId, dubKey, page, demoDevices));
    }

    DeviceRequester(String token, String appId) {
        super(RetrofitClient.getObtavanApi()
                .getNearDevices(token, appId));
    }

}
