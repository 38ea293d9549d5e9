/*
 * Sends a DELETE request for one of a device's known networks. It builds the call in the
 * constructor and adapts the response body into a no-argument onSuccess for subclasses.
 */
package com.obtavan.cirrentsdk.core;

import com.obtavan.cirrentsdk.net.model.DeviceKnownNetwork;

import okhttp3.ResponseBody;

abstract class DeleteDeviceKnownNetworkRequester extends BaseRequester<ResponseBody> {

    DeleteDeviceKnownNetworkRequester(String deviceId, String token, DeviceKnownNetwork networkInfo) {
        super(RetrofitClient.getObtavanApi().deleteDeviceKnownNetwork(deviceId, token, networkInfo));
    }

    @Override
    public void onSuccess(ResponseBody item) {
        // The response body is ignored; only the fact that the call succeeded reaches the
        // subclass.
        onSuccess();
    }

    public abstract void onSuccess();
}
