/*
 * Sends private network credentials to the device API at ip and port; subclasses handle the raw
 * response body.
 */
package com.obtavan.cirrentsdk.core;

import java.util.List;

import okhttp3.ResponseBody;

abstract class SoftApPrivateCredentialsRequester extends BaseRequester<ResponseBody> {

    SoftApPrivateCredentialsRequester(String ip, int port, List<PrivateNetworkInfo> privateNetworkInfoList) {
        super(RetrofitClient.getDeviceApi(ip, port).sendPrivateCredentialsViaSoftAp(privateNetworkInfoList));
    }

}
