/*
 * Status request to the device API at ip and port; subclasses supply onSuccess.
 */
package com.obtavan.cirrentsdk.core;

import com.obtavan.cirrentsdk.net.model.SoftApDeviceStatus;

abstract class SoftApDeviceStatusRequester extends BaseRequester<SoftApDeviceStatus> {

    SoftApDeviceStatusRequester(String ip, int port) {
        super(RetrofitClient.getDeviceApi(ip, port).getSoftApDeviceStatus());
    }

}
