package com.obtavan.cirrentsdk.core;

import com.obtavan.cirrentsdk.net.model.UserActionStatus;

/**
 * Asks whether the user acted on the device; subclasses receive the code and message.
 */
abstract class UserActionStatusRequester extends BaseRequester<UserActionStatus> {

    UserActionStatusRequester(String token, String deviceId) {
        super(RetrofitClient.getObtavanApi().getUserActionStatus(token, deviceId));
    }
}
