/*
 * Sends the device identification request and turns the ignored response body into a no-argument
 * onSuccess for subclasses.
 */
package com.obtavan.cirrentsdk.core;

import android.util.Log;

import okhttp3.ResponseBody;

abstract class IdentifyDeviceRequester extends BaseRequester<ResponseBody> {

    private static final String TAG = "IdentifyDevice";

    IdentifyDeviceRequester(String deviceId, String token) {
        super(RetrofitClient.getObtavanApi()
                .identifyDevice(deviceId, token));
    }

    /**
     * Logs the success, then passes control to the subclass's no-argument onSuccess.
     */
    @Override
    public void onSuccess(ResponseBody response) {
        Log.i(TAG, "Device identification request has been successfully sent");
        onSuccess();
    }

    public abstract void onSuccess();

}
