/*
 * Polls a device over its soft AP network until it reports joining the selected Wi-Fi network with
 * the given credential. Each run of one Runnable checks that the phone is still on the soft AP and
 * then sends a status request. The response or failure decides, through
 * requestStatusAgainIfAllowed, whether to run again after requestDelay. The loop ends on joined,
 * failed, dropped network, exhausted requests or cancel(), and each outcome is reported through
 * the joining-status callback.
 */
package com.obtavan.cirrentsdk.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obtavan.cirrentsdk.ObtavanException;
import com.obtavan.cirrentsdk.ObtavanProgressView;
import com.obtavan.cirrentsdk.CommonErrorCallback;
import com.obtavan.cirrentsdk.net.model.DeviceKnownNetwork;
import com.obtavan.cirrentsdk.net.model.SoftApDeviceStatus;

import java.util.List;

class SoftApDeviceStatusChecker implements Cancelable {
    private static final String TAG = "SOFT_AP_STATUS";
    /**
     * Static, so it is shared by every checker in the process. It is set on failure; a later
     * JOINED logs FAILED_TO_JOIN_WITH_VALID_CREDS once and clears it.
     */
    private static boolean softApSetupFailed = false;

    private String softApSsid;
    private String selectedNetworkSsid;
    private String gatewayIp;
    private String credentialId;
    private int port;
    /**
     * Counts requests sent, not runs; a run that fails the SSID or credential check sends none.
     */
    private int requestCount = 0;
    private int maxRequestCount;
    private int requestDelay;

    private SoftApService.SoftApJoiningStatusCallback callback;
    private CommonErrorCallback errorCallback;
    private ObtavanProgressView progressView;

    private Handler handler;
    private Runnable runnable;

    private CancelQueue cancelQueue;

    private boolean isCanceled;
    private Context context;


    SoftApDeviceStatusChecker(Context context,
                              int maxRequestCount,
                              int delay,
                              int port,
                              String selectedNetworkSsid,
                              String credentialId,
                              String softApSsid,
                              String gatewayIp,
                              SoftApService.SoftApJoiningStatusCallback callback,
                              CommonErrorCallback errorCallback,
                              ObtavanProgressView progressView,
                              CancelQueue cancelQueue) {
        this.context = context;
        this.maxRequestCount = maxRequestCount;
        // Converts seconds to milliseconds: 2 becomes 2000.
        this.requestDelay = delay * 1000;
        this.port = port;
        this.selectedNetworkSsid = selectedNetworkSsid;
        this.softApSsid = softApSsid;
        this.gatewayIp = gatewayIp;
        this.credentialId = credentialId;
        this.callback = callback;
        this.errorCallback = errorCallback;
        this.progressView = progressView;
        this.cancelQueue = cancelQueue;
    }

    /**
     * Shows progress and runs the first check at once; returns itself so the caller can cancel.
     */
    Cancelable pollDeviceJoiningStatus() {

        progressView.showProgress();
        final NetUtils netUtils = new NetUtils(context);

        // Binds to the calling thread's Looper, so the runs and callbacks happen on that thread.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                String currentSsid = netUtils.getCurrentSsid();
                Log.d(TAG, "Current SSID:" + currentSsid + ",Soft AP SSID:" + softApSsid + ".");
                // Because every run re-checks the SSID, leaving the soft AP between polls ends the
                // loop with onDroppedSoftApNetwork.
                if (currentSsid.equals(softApSsid)) {
                    Log.d(TAG, "Connected to SoftAp network. Getting status");
                    getDeviceConnectionStatus();
                } else {
                    Log.d(TAG, "NOT connected to SoftAp network");
                    handler.removeCallbacks(runnable);
                    progressView.stopProgress();
                    callback.onDroppedSoftApNetwork();

                    LogService.getLogService().addLog(context, LogEvent.SOFTAP_DROP, "");
                }
            }
        };

        handler.post(runnable);
        return this;
    }

    private void getDeviceConnectionStatus() {
        final LogService logService = LogService.getLogService();

        // With no credential ID no entry could match, so the loop fails at once without counting a
        // request.
        if (credentialId == null || credentialId.isEmpty()) {
            progressView.stopProgress();
            handler.removeCallbacks(runnable);

            logService.addLog(context, LogEvent.DEBUG, "SOFT_AP_STATUS. Failed to join. Reason: Credential ID is null or empty.");
            callback.onNetworkJoiningFailed();
        } else {
            requestCount++;

            new SoftApDeviceStatusRequester(gatewayIp, port) {
                @Override
                public void onSuccess(SoftApDeviceStatus status) {
                    Log.d(TAG, "Received device status");
                    // A response that arrives after cancel() is ignored.
                    if (!isCanceled) {
                        boolean isNetworkFound = false;
                        List<DeviceKnownNetwork> discoveredNetworks = status.getDeviceKnownNetworks();
                        for (DeviceKnownNetwork network : discoveredNetworks) {
                            // An entry matches on its plain or hex SSID, and its credential ID
                            // must also match; the same SSID with another credential is skipped.
                            if (selectedNetworkSsid.equals(network.getSsid()) || selectedNetworkSsid.equals(network.getHexSsid())) {
                                if (credentialId.equals(network.getCredentialId())) {
                                    isNetworkFound = true;

                                    logService.addLog(context, LogEvent.DEBUG,
                                            String.format("%s. Found %s;status=%s;", TAG, selectedNetworkSsid, network.getStatus()));

                                    // Waiting states and unknown values keep polling, while JOINED
                                    // and the three failure states end the loop. The break below
                                    // stops at the first matching entry.
                                    switch (network.getStatus()) {
                                        case "JOINING":
                                        case "PENDING":
                                        case "RECEIVED":
                                        case "UNUSED":
                                            callback.onJoiningProcess();
                                            requestStatusAgainIfAllowed();
                                            break;
                                        case "JOINED":
                                            if (softApSetupFailed) {
                                                logService.addLog(context, LogEvent.FAILED_TO_JOIN_WITH_VALID_CREDS, "");
                                                softApSetupFailed = false;
                                            }

                                            progressView.stopProgress();
                                            handler.removeCallbacks(runnable);
                                            // The device has joined the provided network
                                            callback.onNetworkJoined();
                                            break;
                                        case "FAILED":
                                        case "DISCONNECTED":
                                        case "NOT-FOUND":
                                            // Recorded so a later JOINED logs the earlier failure.
                                            softApSetupFailed = true;
                                            progressView.stopProgress();
                                            handler.removeCallbacks(runnable);
                                            // Provided network could not be joined with the provided credential
                                            callback.onNetworkJoiningFailed();
                                            break;
                                        default:
                                            callback.onJoiningProcess();
                                            requestStatusAgainIfAllowed();
                                            break;
                                    }
                                    break;
                                }
                            }
                        }

                        // A missing entry counts as still in progress and toward the request
                        // limit.
                        if (!isNetworkFound) {
                            Log.i(TAG, "Known networks list doesn't contain: " + selectedNetworkSsid);
                            logService.addLog(context, LogEvent.DEBUG, TAG + ". Known networks list doesn't contain: " + selectedNetworkSsid + ". Retrying.");

                            callback.onJoiningProcess();
                            requestStatusAgainIfAllowed();
                        }
                    }
                }
            }.doRequest(context, new CommonErrorCallback() {
                @Override
                public void onFailure(ObtavanException obtavanException) {
                    Log.d(TAG, "Failed to check status via Soft AP: " + obtavanException.getMessage());

                    logService.addLog(context, LogEvent.DEBUG, TAG + ". Failed to check status via Soft AP. Reason: " + obtavanException.getMessage() + ". Retrying.");
                    requestStatusAgainIfAllowed();
                }
            }, progressView, cancelQueue);
        }
    }

    /**
     * Cancellation first, then the limit. With maxRequestCount 5, the fifth non-final result
     * reports onNetworkJoiningFailed and sets the static flag; earlier results schedule the next
     * run.
     */
    private void requestStatusAgainIfAllowed() {
        if (isCanceled) {
            handler.removeCallbacks(runnable);
        } else if (requestCount >= maxRequestCount) {
            softApSetupFailed = true;
            handler.removeCallbacks(runnable);
            progressView.stopProgress();
            callback.onNetworkJoiningFailed();
        } else {
            handler.postDelayed(runnable, requestDelay);
        }
    }

    @Override
    public void cancel() {
        isCanceled = true;
        handler.removeCallbacks(runnable);
    }


}
