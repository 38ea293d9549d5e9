/*
 * Asks the cloud to perform a named action on a device, sent as a ProductAction body. The reply
 * body is ignored, and the subclass's no-argument onSuccess runs.
 */
package com.obtavan.cirrentsdk.core;

import android.util.Log;

import okhttp3.ResponseBody;

abstract class ProductActionRequester extends BaseRequester<ResponseBody> {
    private static final String TAG = "PRODUCT_ACTION";


    ProductActionRequester(String deviceId, String token, String action) {
        super(RetrofitClient.getObtavanApi().performAction(deviceId, token, new ProductAction(action)));
    }

    @Override
    public void onSuccess(ResponseBody responseBody) {
        Log.i(TAG, "Product action request has been successfully sent");
        onSuccess();
    }


    public abstract void onSuccess();
}
