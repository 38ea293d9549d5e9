package com.obtavan.cirrentsdk.core;

/**
 * Gson body for sendLogs: the log text and where it comes from.
 */
class LogData {
    private String logs;
    private String source;

    LogData(String logs, String source) {
        this.logs = logs;
        this.source = source;
    }
}
