/*
 * Runs one Retrofit call asynchronously and turns its outcome into either onSuccess with the body
 * or an ObtavanException for the CommonErrorCallback. doRequest checks connectivity first, then
 * shows progress, registers itself with the CancelQueue so cancel can abort the call, and enqueues
 * it. Every enqueued outcome ends with stopProgress. Subclasses supply onSuccess and may override
 * onTokenExpired to take over 401 responses.
 */
package com.obtavan.cirrentsdk.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.obtavan.cirrentsdk.ObtavanException;
import com.obtavan.cirrentsdk.ObtavanProgressView;
import com.obtavan.cirrentsdk.CommonErrorCallback;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

abstract class BaseRequester<T> implements Cancelable {

    private static final String TAG = "BASE_REQUESTER";
    /**
     * The single call this requester runs; cancel acts on the same object.
     */
    private final Call<T> call;

    protected BaseRequester(Call<T> call) {
        this.call = call;
    }

    public void doRequest(final Context context, final CommonErrorCallback failureCallback,
                          final ObtavanProgressView progressView, CancelQueue cancelQueue) {
        // Without a network the failure is reported at once; progress is never shown and the
        // request is not queued or registered.
        if (!isConnectedToNetwork(context)) {
            failureCallback.onFailure(new ObtavanException("Not connected to network"));
            return;
        }
        progressView.showProgress();
        cancelQueue.add(this);
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
                try {
                    if (response.isSuccessful()) {
                        T data = response.body();
                        if (data != null) {
                            onSuccess(data);
                        } else {
                            // A successful response with no body counts as a failure and goes to
                            // the catch below.
                            throw new ObtavanException("Can't extract data response body.");
                        }
                    } else {
                        int statusCode = response.code();
                        // handleError returning true means the subclass dealt with the status, so
                        // no failure is reported; progress still stops.
                        if (!handleError(statusCode)) {
                            ObtavanError obtavanError = getObtavanError(response.errorBody());
                            // The exception keeps the HTTP status as its code, with name and
                            // message from the parsed error body; for example, a 404 with an
                            // unparseable body gives code 404 and the ObtavanError built from
                            // fixed text and the raw body.
                            throw new ObtavanException(statusCode, obtavanError.getCodeName(), obtavanError.getMessage());
                        }
                    }
                    progressView.stopProgress();
                } catch (ObtavanException obtavanException) {
                    Log.e(TAG, obtavanException.getMessage(), obtavanException);
                    failureCallback.onFailure(obtavanException);
                    progressView.stopProgress();
                }
            }

            @Override
            public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
                // Failures of any requester other than the three SoftAp ones are also recorded
                // through LogService as cloud connection errors.
                boolean isCloudRequest = !(BaseRequester.this instanceof SoftApDeviceInfoRequester) &
                        !(BaseRequester.this instanceof SoftApPrivateCredentialsRequester) &
                        !(BaseRequester.this instanceof SoftApDeviceStatusRequester);
                if (isCloudRequest) {
                    LogService.getLogService().addLog(context, LogEvent.CLOUD_CONNECTION_ERROR, "Unable to reach the Obtavan cloud");
                }
                Log.e(TAG, t.getMessage(), t);
                failureCallback.onFailure(new ObtavanException(t.getMessage()));
                progressView.stopProgress();
            }
        });
    }

    protected boolean handleError(int statusCode) {
        // Only 401 reaches onTokenExpired; by default that returns false, so a 401 is reported
        // like any other error status.
        if (statusCode == 401) {
            return onTokenExpired();
        }
        return false;
    }

    public abstract void onSuccess(T data);

    protected boolean onTokenExpired() {
        return false;
    }

    @Override
    public void cancel() {
        Log.i(TAG, "Canceling request " + this);
        call.cancel();
    }

    private boolean isConnectedToNetwork(final Context context) {
        NetUtils netUtils = new NetUtils(context);
        return netUtils.isConnectedToNetwork();
    }

    /**
     * An empty or unreadable body and a body that fails to parse each fall back to a ObtavanError
     * built from fixed text, the latter including the raw body.
     */
    private ObtavanError getObtavanError(ResponseBody errorBody) {
        ObtavanError obtavanError = null;
        String json = null;
        try {
            // string() consumes the error body, so it is read only here.
            json = errorBody.string();
        } catch (IOException e) {
            Log.e("ERROR_STRINGIFIER", e.getMessage(), e);
        }
        if (json != null && !json.isEmpty()) {
            Type type = new TypeToken<ObtavanError>() {}.getType();
            try {
                obtavanError = new Gson().fromJson(json, type);
            } catch (JsonSyntaxException e) {
                Log.e("JSON_DESERIALIZER", e.getMessage());
                obtavanError = new ObtavanError("Error", json);
            }
        } else {
            obtavanError = new ObtavanError("Unknown", "Unknown error");
        }
        return obtavanError;
    }
}
