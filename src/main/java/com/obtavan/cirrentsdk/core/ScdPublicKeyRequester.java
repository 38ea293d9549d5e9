package com.obtavan.cirrentsdk.core;

abstract class ScdPublicKeyRequester extends BaseRequester<ScdPublicKey> {

    /**
     * Both are passed unchanged to getScdPublicKey.
     */
    ScdPublicKeyRequester(String token, String deviceId) {
        super(RetrofitClient.getObtavanApi().getScdPublicKey(token, deviceId));
    }
}
