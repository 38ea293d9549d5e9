/*
 * Asks the cloud to reset a device, and reports success through the subclass's no-argument
 * onSuccess without reading the reply body.
 */
package com.obtavan.cirrentsdk.core;

import android.util.Log;

import okhttp3.ResponseBody;

abstract class ResetDeviceRequester extends BaseRequester<ResponseBody> {
    private static final String TAG = "ResetDeviceRequester";

    ResetDeviceRequester(String deviceId, String token) {
        super(RetrofitClient.getObtavanApi().resetDevice(deviceId, token));
    }

    @Override
    public void onSuccess(ResponseBody responseBody) {
        Log.i(TAG, "Device has been successfully reset (Obtavan)");
        onSuccess();
    }


    public abstract void onSuccess();
}
