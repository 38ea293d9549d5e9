/*
 * Keeps one shared logger that appends timestamped event lines to a private file and later uploads
 * the whole file to the service, deleting it only when the upload succeeds. addLog formats an
 * entry and appends it. sendLogs reads the file into a LogData, adds the Bearer prefix to the
 * token and runs a LogsRequester with the shared error callback, progress view and cancel queue.
 * The cancel queue keeps a soft reference to the latest request, and cancelLogRequest uses it.
 * Because getLogService resets the progress view to a no-op on every call, setProgressView must be
 * called after it, usually chained on its result.
 */
package com.obtavan.cirrentsdk.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.obtavan.cirrentsdk.ObtavanException;
import com.obtavan.cirrentsdk.ObtavanProgressView;
import com.obtavan.cirrentsdk.CommonErrorCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.ResponseBody;

public class LogService {

    /**
     * Tag used for failures in both read helpers, getLogs and readLogsFromFile.
     */
    private static final String READER_TAG = "LOG_READER";

    /**
     * Both addLog and sendLogs point this at the same "obtavan_log" file in the app's files
     * directory, and the read helpers rely on sendLogs having set it first.
     */
    private File file;
    /**
     * Static, so a view set once applies to every later request until getLogService replaces it
     * with the no-op view.
     */
    private static ObtavanProgressView progressView;
    private static LogService logService;

    /**
     * Holds only the most recent request passed to the cancel queue. Because the reference is
     * soft, the request can still be collected, and cancelLogRequest then does nothing.
     */
    private SoftReference<Cancelable> cancelableSoftReference;

    /**
     * Handed to each request so it can register itself. Each add overwrites the previous
     * reference, so only the latest request can be cancelled.
     */
    private final CancelQueue cancelQueue = new CancelQueue() {
        @Override
        public void add(Cancelable cancelable) {
            Log.i("OBTAVAN SERVICE", "Adding cancelable " + cancelable);
            cancelableSoftReference = new SoftReference<>(cancelable);
        }
    };

    /**
     * Failures are only logged. The file is deleted only on success, so a later sendLogs sends the
     * same entries again.
     */
    private final CommonErrorCallback commonErrorCallback = new CommonErrorCallback() {
        @Override
        public void onFailure(ObtavanException cause) {
            Log.e("LOG SERVICE", "Failed to complete the request", cause);
        }
    };

    /**
     * Creates the shared instance on the first call. Every call also installs a fresh no-op
     * progress view, which discards any view set earlier.
     */
    public static LogService getLogService() {
        if (logService == null) {
            logService = new LogService();
        }
        setVoidProgressView();
        return logService;
    }

    /**
     * Gives doRequest a non-null progress view that does nothing when no real view has been
     * supplied.
     */
    private static void setVoidProgressView() {
        progressView = new ObtavanProgressView() {
            @Override
            public void showProgress() {

            }

            @Override
            public void stopProgress() {

            }
        };
    }

    /**
     * A null argument keeps the current view. Otherwise the view is wrapped in a
     * DialogCountDownWrapper and stored statically, and the shared instance is returned for
     * chaining.
     */
    public LogService setProgressView(ObtavanProgressView progressView) {
        if (progressView != null) {
            LogService.progressView = new DialogCountDownWrapper(progressView);
        }
        return logService;
    }

    public void addLog(Context context, LogEvent event, String logInfo) {
        String logEntryString = buildLogEntry(event, logInfo);
        persistLogEntry(context, logEntryString);
    }

    /**
     * Opens the writer in append mode so each entry is added after the existing ones. On an
     * IOException the error is logged and the entry is dropped.
     */
    private void persistLogEntry(Context context, String logEntryString) {
        file = new File(context.getFilesDir(), "obtavan_log");
        try {
            FileWriter fileWriter = new FileWriter(file, true);
            fileWriter.write(logEntryString);
            fileWriter.close();

        } catch (IOException e) {
            Log.e("LOG_WRITER", e.getMessage(), e);
        }
    }

    @NonNull
    private String buildLogEntry(LogEvent event, String logInfo) {
        // Builds one pipe-separated line such as timestamp|WIFI-SCAN|Scan=ssid=a,bssid=b;. The
        // trailing newline keeps each entry on its own line in the file.
        return getFormattedDate() + "|" + getEventName(event) + "|" + logInfo + "\n";
    }

    /**
     * Replaces every underscore with a hyphen, so WIFI_SCAN becomes WIFI-SCAN. Names without
     * underscores are returned unchanged.
     */
    private String getEventName(LogEvent event) {
        String eventName = event.name();
        if (eventName.contains("_")) {
           return eventName.replace("_","-");
        }
        return eventName;
    }

    private String getFormattedDate() {
        Date date = new Date();
        // Local-time timestamp with milliseconds and a numeric zone offset, such as +0100. A new
        // formatter is created on each call.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
    }

    public void sendLogs(Context context, String appId, String userToken) {
        file = new File(context.getFilesDir(), "obtavan_log");
        LogData logData = getLogData();
        String authorization = NetUtils.addBearerPrefix(userToken);
        new LogsRequester(appId, logData, authorization) {
            @Override
            public void onSuccess(ResponseBody response) {
                // Runs only when the request succeeds. A failed or cancelled upload leaves the
                // file in place for the next call.
                file.delete();
                Log.i("LOG_SENDER", "Logs have been successfully sent.");
            }
        }.doRequest(context, commonErrorCallback, progressView, cancelQueue);

    }

    @NonNull
    private LogData getLogData() {
        String logs = getLogs();
        return new LogData(logs, "app");
    }

    /**
     * If the file does not exist, the stream stays null and readLogsFromFile returns an empty
     * string, because File.length() is 0 for a missing file.
     */
    private String getLogs() {

        FileInputStream fileInputStream = null;

        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(READER_TAG, e.getMessage(), e);
        }

        return readLogsFromFile(fileInputStream);
    }

    @NonNull
    private String readLogsFromFile(FileInputStream fileInputStream) {
        // The buffer is sized from the file length at read time. If there is no stream, it stays
        // all zeros and is still turned into a string.
        byte[] bytes = new byte[(int) file.length()];
        if (fileInputStream != null) {
            try {
                fileInputStream.read(bytes);
            } catch (IOException e) {
                Log.e(READER_TAG, e.getMessage(), e);
            } finally {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.e(READER_TAG, e.getMessage(), e);
                }
            }
        }

        // Decodes the bytes with the platform default charset.
        return new String(bytes);
    }

    /**
     * Does nothing if no request has been queued yet or if the referenced request has already been
     * collected.
     */
    public void cancelLogRequest() {
        if (cancelableSoftReference != null){
            Cancelable cancelable = cancelableSoftReference.get();
            if (cancelable != null){
                cancelable.cancel();
            }
        }
    }
}
