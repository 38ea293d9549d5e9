/*
 * Polls a device's known-networks list until the chosen network with the given credential id
 * reaches a final status, or the number of polls runs out. One Handler runnable is posted at once
 * and then reposted after each non-final answer. The runnable increments requestCount, and
 * requestStatusAgainIfAllowed compares it with maxRequestCount. cancel() sets isCanceled and
 * removes the runnable, and any in-flight answer sees the flag before reposting. The static
 * joiningFailed flag outlives one checker, so a later successful join after a failed attempt with
 * private credentials logs FAILED_TO_JOIN_WITH_VALID_CREDS.
 */
package com.obtavan.cirrentsdk.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obtavan.cirrentsdk.ObtavanException;
import com.obtavan.cirrentsdk.ObtavanProgressView;
import com.obtavan.cirrentsdk.CommonErrorCallback;
import com.obtavan.cirrentsdk.net.model.DeviceKnownNetwork;
import com.obtavan.cirrentsdk.net.model.WiFiNetwork;
import com.google.gson.Gson;

import java.util.List;

class DeviceStatusChecker implements Cancelable {
    public static final String TAG = "CLOUD_DEVICE_STAT";

    private Context context;
    private ObtavanService.JoiningStatusCallback callback;
    private CommonErrorCallback errorCallback;

    private String appId;
    private String deviceId;
    private String manageToken;
    private String credentialId;
    private String selectedNetworkSsid; //later it's used for matching with ssid returned in response

    /**
     * Counts runs including the first one. With maxRequestCount 3, a third non-final answer ends
     * polling as a failure.
     */
    private int requestCount = 0;
    private int maxRequestCount;
    /**
     * Held in milliseconds and used as the postDelayed delay between polls.
     */
    private int requestDelay;

    private ObtavanProgressView progressDialog;

    private boolean privateCredentialsUsed;
    /**
     * Static, so it is shared by all checkers. It is set when a private-credential attempt fails
     * or times out, and cleared by logStatus after it logs a later successful join.
     */
    private static boolean joiningFailed;
    private Handler handler;
    private Runnable runnable;
    /**
     * Set only by cancel(). It stops reposting and suppresses status logging for answers that
     * arrive afterwards.
     */
    private boolean isCanceled;

    /**
     * @param requestDelay in seconds
     */
    DeviceStatusChecker(Context context, boolean privateCredentialsUsed, int maxRequestCount,
                        int requestDelay, String appId, String deviceId, String manageToken,
                        DeviceDto.ProviderKnownNetwork selectedNetwork, String credentialId,
                        ObtavanService.JoiningStatusCallback callback, CommonErrorCallback errorCallback, ObtavanProgressView progressDialog) {
        this.context = context;
        this.privateCredentialsUsed = privateCredentialsUsed;
        // The value is given in seconds, so 5 becomes 5000 ms.
        this.requestDelay = requestDelay * 1000;
        this.maxRequestCount = maxRequestCount;
        this.appId = appId;
        this.deviceId = deviceId;
        this.manageToken = manageToken;
        // The three constructors differ only in where the SSID that is matched against the
        // device's networks comes from.
        this.selectedNetworkSsid = selectedNetwork.getSsid();
        this.credentialId = credentialId;
        this.callback = callback;
        this.errorCallback = errorCallback;
        this.progressDialog = progressDialog;
    }

    /**
     * @param requestDelay in seconds
     */
    DeviceStatusChecker(Context context, boolean privateCredentialsUsed, int maxRequestCount,
                        int requestDelay, String appId, String deviceId, String manageToken,
                        WiFiNetwork selectedNetwork, String credentialId,
                        ObtavanService.JoiningStatusCallback callback, CommonErrorCallback errorCallback, ObtavanProgressView progressDialog) {
        this.context = context;
        this.privateCredentialsUsed = privateCredentialsUsed;
        this.requestDelay = requestDelay * 1000;
        this.maxRequestCount = maxRequestCount;
        this.appId = appId;
        this.deviceId = deviceId;
        this.manageToken = manageToken;
        this.selectedNetworkSsid = selectedNetwork.getPresentedSsid();
        this.credentialId = credentialId;
        this.callback = callback;
        this.errorCallback = errorCallback;
        this.progressDialog = progressDialog;
    }

    /**
     * @param requestDelay in seconds
     */
    @Deprecated
    DeviceStatusChecker(Context context, boolean privateCredentialsUsed, int maxRequestCount,
                        int requestDelay, String appId, String deviceId, String manageToken,
                        String selectedNetworkSsid, String credentialId,
                        ObtavanService.JoiningStatusCallback callback, CommonErrorCallback errorCallback, ObtavanProgressView progressDialog) {
        this.context = context;
        this.privateCredentialsUsed = privateCredentialsUsed;
        this.requestDelay = requestDelay * 1000;
        this.maxRequestCount = maxRequestCount;
        this.appId = appId;
        this.deviceId = deviceId;
        this.manageToken = manageToken;
        this.selectedNetworkSsid = selectedNetworkSsid;
        this.credentialId = credentialId;
        this.callback = callback;
        this.errorCallback = errorCallback;
        this.progressDialog = progressDialog;
    }

    /**
     * Shows progress once at the start, and every terminal path stops it. The first poll is posted
     * with no delay. The return value is used to cancel.
     */
    Cancelable pollDeviceJoiningStatus() {
        progressDialog.showProgress();
        LogService.getLogService().addLog(context, LogEvent.DEBUG, String.format(
                "Polling for device joining status; deviceId=%s;appId=%s;" +
                        "selectedNetworkSsid=%s;credentialId=%s", deviceId, appId,
                selectedNetworkSsid, credentialId));
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Incremented before the request, so requestCount equals the number of requests
                // issued when the answer is checked.
                requestCount++;
                getDeviceConnectionStatus();
            }
        };
        handler.post(runnable);
        return this;
    }

    private void getDeviceConnectionStatus() {
        final LogService logService = LogService.getLogService();
        // A null or empty credential id fails at once without any network request, because no
        // entry could ever match.
        if (credentialId != null && !credentialId.isEmpty()) {
            ObtavanService.getObtavanService().getDeviceKnownNetworks(context, deviceId, NetUtils.addBearerPrefix(manageToken),
                    new ObtavanService.DeviceKnownNetworksCallback() {
                        final String pendingStatus = "PENDING";

                        @Override
                        public void onDeviceKnownNetworksReceived(List<DeviceKnownNetwork> networks) {
                            // A missing or empty list is treated as still joining, and another
                            // poll is scheduled if the limit allows.
                            if (networks == null || networks.isEmpty()) {
                                callback.onJoining();
                                requestStatusAgainIfAllowed("", "");
                            } else {
                                checkStatus(networks);
                            }
                        }

                        private void checkStatus(List<DeviceKnownNetwork> deviceKnownNetworks) {
                            boolean isWanted = false;
                            for (DeviceKnownNetwork network : deviceKnownNetworks) {
                                // An entry matches on either its plain or its hex SSID, together
                                // with its credential id. Only the first match is used, because of
                                // the break after the switch.
                                if ((selectedNetworkSsid.equals(network.getSsid())
                                        || selectedNetworkSsid.equals(network.getHexSsid()))
                                        && credentialId.equals(network.getCredentialId())) {
                                    logService.addLog(context, LogEvent.DEBUG, String.format(
                                            TAG + ". Found %s;status=%s;", selectedNetworkSsid, network.getStatus()));
                                    isWanted = true;
                                    final String status = network.getStatus();
                                    final String source = network.getSource();

                                    // JOINING, PENDING, RECEIVED and unknown statuses schedule
                                    // another poll. JOINED and the three failure statuses end
                                    // polling and stop progress.
                                    switch (status) {
                                        case "JOINING":
                                            callback.onJoining();
                                            requestStatusAgainIfAllowed(status, source);
                                            break;
                                        case "JOINED":
                                            logStatus(true, deviceKnownNetworks, source);
                                            ObtavanService.setIsDeviceBound(false);
                                            progressDialog.stopProgress();
                                            // Removing the runnable is needed because a repost may
                                            // already be queued.
                                            handler.removeCallbacks(runnable);
                                            callback.onNetworkJoined();
                                            break;
                                        case "PENDING":
                                            callback.onPending();
                                            requestStatusAgainIfAllowed(status, source);
                                            break;
                                        case "FAILED":
                                        case "DISCONNECTED":
                                        case "NOT-FOUND":
                                            logStatus(false, deviceKnownNetworks, source);
                                            if (privateCredentialsUsed) {
                                                joiningFailed = true;
                                            }
                                            progressDialog.stopProgress();
                                            handler.removeCallbacks(runnable);
                                            // The first argument tells whether the last status was
                                            // PENDING. In these branches it is false.
                                            callback.onNetworkJoiningFailed(pendingStatus.equals(status), credentialId);
                                            break;
                                        case "RECEIVED":
                                            callback.onCredentialsReceived();
                                            requestStatusAgainIfAllowed(status, source);
                                            break;
                                        default:
                                            callback.onJoining();
                                            requestStatusAgainIfAllowed(status, source);
                                    }
                                    break;
                                }
                            }
                            if (!isWanted) {
                                Log.e(TAG, "Known networks list doesn't contain: " + selectedNetworkSsid);
                                logService.addLog(context, LogEvent.DEBUG, TAG + ". Known networks list doesn't contain: "
                                        + selectedNetworkSsid + ". Retrying.");
                                callback.onJoining();
                                requestStatusAgainIfAllowed("", "");
                            }
                        }

                        private void logStatus(boolean joined, List<DeviceKnownNetwork> deviceKnownNetworks, String source) {
                            // A canceled checker writes and sends no status logs.
                            if (isCanceled) return;
                            final String json = new Gson().toJson(deviceKnownNetworks);
                            if (joined) {
                                // Logged only when an earlier attempt with private credentials
                                // failed before this join. The flag is then cleared so the event
                                // is logged once.
                                if (privateCredentialsUsed && joiningFailed) {
                                    logService.addLog(context, LogEvent.FAILED_TO_JOIN_WITH_VALID_CREDS, "");
                                    joiningFailed = false;
                                }
                                logService.addLog(context, LogEvent.STATUS, String.format("json=%s", json));
                                addSuccessLogEvent(source, logService);
                            } else {
                                logService.addLog(context, LogEvent.STATUS_ERROR, String.format("json=%s", json));
                                addJoiningFailedLogEvent(source, logService);
                            }
                            // Sends the collected logs with the manage token once a final status
                            // is known.
                            logService.sendLogs(context, appId, manageToken);
                        }

                        private void addSuccessLogEvent(String source, LogService logService) {
                            String sourceMessage;
                            // The comparison ignores case. Any source other than the two named
                            // values, including null, is logged as USER-CREDS.
                            if ("softap".equalsIgnoreCase(source)) {
                                sourceMessage = "Type=SOFTAP";

                            } else if ("cirrentcloud".equalsIgnoreCase(source)) {
                                sourceMessage = "Type=Provider";
                            } else {
                                sourceMessage = "Type=USER-CREDS";
                            }
                            logService.addLog(context, LogEvent.SUCCESS, sourceMessage);
                        }

                        // Three outcomes: canceled stops quietly, the limit reached reports a
                        // timeout failure, otherwise the same runnable is reposted after
                        // requestDelay. The status is "" when nothing matched, so a timeout then
                        // reports false for PENDING.
                        private void requestStatusAgainIfAllowed(String status, String source) {
                            if (isCanceled) {
                                handler.removeCallbacks(runnable);
                            } else if (requestCount >= maxRequestCount) {
                                handler.removeCallbacks(runnable);
                                if (privateCredentialsUsed) {
                                    joiningFailed = true;
                                }
                                logService.addLog(context, LogEvent.CREDS_TIMEOUT, String.format("ssid=%s;credentialId=%s;", selectedNetworkSsid, credentialId));
                                addJoiningFailedLogEvent(source, logService);
                                progressDialog.stopProgress();
                                // Reports true for the first argument only when the last answer
                                // was PENDING, which marks a timeout that happened while still
                                // pending.
                                callback.onNetworkJoiningFailed(pendingStatus.equals(status), credentialId);
                            } else {
                                handler.postDelayed(runnable, requestDelay);
                            }
                        }

                        // A "cirrentcloud" source in any case gives provider_network=true, any
                        // other non-empty source gives false, and a null or empty source leaves
                        // the flag out.
                        private void addJoiningFailedLogEvent(String source, LogService logService) {
                            if (source != null && !source.isEmpty()) {
                                if ("cirrentcloud".equals(source.toLowerCase())) {
                                    logService.addLog(context, LogEvent.JOINED_FAILED, String.format(
                                            "ssid=%s;credentialId=%s;provider_network=true", selectedNetworkSsid, credentialId));
                                } else {
                                    logService.addLog(context, LogEvent.JOINED_FAILED, String.format(
                                            "ssid=%s;credentialId=%s;provider_network=false", selectedNetworkSsid, credentialId));
                                }
                            } else {
                                logService.addLog(context, LogEvent.JOINED_FAILED, String.format(
                                        "ssid=%s;credentialId=%s;", selectedNetworkSsid, credentialId));
                            }
                        }

                        // Token expiry ends polling: progress stops and nothing is reposted.
                        @Override
                        public void onTokenExpired() {
                            progressDialog.stopProgress();
                            callback.onTokenExpired();
                        }
                    }, new CommonErrorCallback() {
                        // A request failure also ends polling, because requestStatusAgainIfAllowed
                        // is not reached.
                        @Override
                        public void onFailure(ObtavanException obtavanException) {
                            progressDialog.stopProgress();
                            errorCallback.onFailure(obtavanException);
                        }
                    });
        } else {// credentialId is null or empty
            progressDialog.stopProgress();
            handler.removeCallbacks(runnable);
            logService.addLog(context, LogEvent.DEBUG, TAG + ". Failed to join. Reason: Credential ID is null or empty.");
            callback.onNetworkJoiningFailed(false, "");
        }
    }


    /**
     * handler is only created by pollDeviceJoiningStatus, so that must have been called first.
     */
    @Override
    public void cancel() {
        isCanceled = true;
        handler.removeCallbacks(runnable);
    }
}
