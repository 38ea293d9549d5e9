/*
 * Sends a device's private network list to the cloud and passes the first key string in the reply
 * to the subclass.
 */
package com.obtavan.cirrentsdk.core;

import android.util.Log;

import java.util.List;

abstract class PrivateCredentialsRequester extends BaseRequester<List<String>> {
    private static final String TAG = "PrivateCredRequester";

    PrivateCredentialsRequester(String deviceId, String token,
                                List<PrivateNetworkInfo> networkInfoList) {
        super(RetrofitClient.getObtavanApi().sendPrivateCredentials(deviceId,
                token, networkInfoList));
    }

    @Override
    public void onSuccess(List<String> preSharedKeys) {
        Log.i(TAG, "Private credentials have been successfully sent");
        // An empty reply list makes get(0) throw, and a null first item is passed on as an empty
        // string.
        String result = preSharedKeys.get(0);
        if (result == null) result = "";
        onSuccess(result);
    }


    public abstract void onSuccess(String result);
}
