package com.obtavan.cirrentsdk.core;

abstract class ScdPublicKeyRequester extends BaseRequester<ScdPublicKey> {

    /**
     * Both ids are passed unchanged to getScdPublicKey.
     */
    ScdPublicKeyRequester(String productId, String optionalDeviceId) {
        super(RetrofitClient.getObtavanApi().getScdPublicKey(productId, optionalDeviceId));
    }
}
