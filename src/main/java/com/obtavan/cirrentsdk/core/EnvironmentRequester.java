/*
 * Uploads the user environment with the given token; callers supply the success callback.
 */
package com.obtavan.cirrentsdk.core;

import okhttp3.ResponseBody;

abstract class EnvironmentRequester extends BaseRequester<ResponseBody> {

    EnvironmentRequester(String token, UserEnvironment userEnvironment) {
        super(RetrofitClient.getObtavanApi()
                .sendUserEnvironment(token, userEnvironment));
    }
}
