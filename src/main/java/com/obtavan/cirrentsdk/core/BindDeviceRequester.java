package com.obtavan.cirrentsdk.core;

import android.util.Log;

import okhttp3.ResponseBody;

/**
 * Binds the device that the token was issued for; the response body is ignored, so subclasses get
 * an onSuccess with no arguments.
 */
abstract class BindDeviceRequester extends BaseRequester<ResponseBody> {

    BindDeviceRequester(String token)
    {
        super(RetrofitClient.getObtavanApi().bindNewDevice(token));
    }

    @Override
    public void onSuccess(ResponseBody data) {
        Log.i("BindDeviceRequester", "Device has been successfully bound");
        onSuccess();
    }

    public abstract void onSuccess();
}
