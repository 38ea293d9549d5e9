package com.obtavan.cirrentsdk.core;

import okhttp3.ResponseBody;

abstract class LogsRequester extends BaseRequester<ResponseBody> {

    LogsRequester(String deviceToken, LogData logData, String authorization) {
        super(RetrofitClient.getObtavanApi().sendLogs(deviceToken, logData, authorization));
    }
}
