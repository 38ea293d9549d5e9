/*
 * Sends provider credentials for a device, app and provider through the cloud API and passes the
 * first returned key string to the subclass.
 */
package com.obtavan.cirrentsdk.core;

import android.util.Log;

import java.util.List;

abstract class ProviderCredentialsRequester extends BaseRequester<List<String>> {
    private static final String TAG = "ProviderCredRequester";

    ProviderCredentialsRequester(String deviceId, String appId, String providerUuid, String token) {
        super(RetrofitClient.getObtavanApi().sendProviderCredentials(deviceId, appId, providerUuid, token));
    }

    @Override
    public void onSuccess(List<String> preSharedKeys) {
        Log.i(TAG, "Provider credentials have been successfully sent");
        // An empty list makes get(0) throw, and a null first item becomes an empty string.
        String result = preSharedKeys.get(0);
        if (result == null) result = "";
        onSuccess(result);
    }


    public abstract void onSuccess(String result);
}
