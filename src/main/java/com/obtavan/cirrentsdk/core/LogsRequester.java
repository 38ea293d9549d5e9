/*
 * Wraps the sendLogs API call as a BaseRequester, and callers subclass it to supply onSuccess.
 */
package com.obtavan.cirrentsdk.core;

import okhttp3.ResponseBody;

abstract class LogsRequester extends BaseRequester<ResponseBody> {

    LogsRequester(String appId, LogData logData, String token) {
        super(RetrofitClient.getObtavanApi().sendLogs(appId, logData, token));
    }
}
