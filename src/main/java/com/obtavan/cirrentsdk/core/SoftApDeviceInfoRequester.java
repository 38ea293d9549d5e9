/*
 * Request for SoftApDeviceInfo from the device API at ip and port.
 */
package com.obtavan.cirrentsdk.core;

abstract class SoftApDeviceInfoRequester extends BaseRequester<SoftApDeviceInfo> {
    SoftApDeviceInfoRequester(String ip, int port) {
        super(RetrofitClient.getDeviceApi(ip, port).getSoftApDeviceInfo());
    }
}
