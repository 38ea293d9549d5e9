/*
 * Runs two polling loops on an Android Handler: one joins the device's soft AP network, and the
 * other leaves it and waits for a working internet connection. Each instance is built for one loop
 * by one of the two constructors and must be started with the matching method, because each loop
 * uses only the callback and limits its constructor sets. Each loop posts one Runnable that
 * reschedules itself after a delay until it succeeds, runs out of retries or is stopped through
 * cancel().
 */
package com.obtavan.cirrentsdk.core;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.obtavan.cirrentsdk.ObtavanProgressView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * When connecting to Soft Ap, a timer is needed in order to poll the network availability.
 * App will check if device returned to an internet-connected network and if the set time has passed, it will let the library know
 * The same applies to checking if the app is connected to the Soft Ap network
 */
class SoftApConnectionHandler implements Cancelable {
    private static final String TAG = "CONN_HANDLER";

    /**
     * Passed with the soft AP SSID to NetUtils.forgetNetwork on every run of the leaving loop.
     */
    private int previousWifiNetworkId;
    private int connectMaxRetryCount;
    private int disconnectMaxRetryCount;
    /**
     * Delays are kept in milliseconds; the constructors take seconds and multiply by 1000, so 3
     * becomes 3000.
     */
    private int connectDelay;
    private int disconnectDelay;

    private SoftApService.InternetConnectionCallback internetConnectionCallback;
    private SoftApService.SoftApDeviceConnectionCallback softApConnectionCallback;

    private String softApSsid;
    private ObtavanProgressView progressDialog;
    /**
     * Attempts counted by whichever loop this instance runs; it starts at zero and is never reset.
     */
    private int retryCount = 0;

    /**
     * Created by the start method; Handler() binds to the calling thread's Looper, so that thread
     * must have one, and the runs happen on it.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * Latest internet check, kept so cancel() can interrupt it.
     */
    private AsyncTask<Void, Void, Boolean> asyncTask;

    /**
     * Set by cancel(); the loops read it before rescheduling.
     */
    private boolean isCanceled;
    private Context context;

    /**
     * Sets up the joining loop; only connectToDeviceViaSoftAp uses these values.
     */
    SoftApConnectionHandler(Context context, int connectMaxRetryCount, int delay, String softApSsid, SoftApService.SoftApDeviceConnectionCallback callback, ObtavanProgressView progressView) {
        this.context = context;
        this.connectMaxRetryCount = connectMaxRetryCount;
        this.connectDelay = delay * 1000;
        this.softApSsid = softApSsid;
        softApConnectionCallback = callback;
        progressDialog = progressView;
    }

    /**
     * Sets up the leaving loop; only leaveNetworkAndCheckInternetAvailability uses these values.
     */
    SoftApConnectionHandler(Context context, int disconnectMaxRetryCount, int delay, int previousWifiNetworkId, String softApSsid, SoftApService.InternetConnectionCallback callback, ObtavanProgressView progressView) {
        this.context = context;
        this.disconnectMaxRetryCount = disconnectMaxRetryCount;
        this.disconnectDelay = delay * 1000;
        this.previousWifiNetworkId = previousWifiNetworkId;
        this.softApSsid = softApSsid;
        internetConnectionCallback = callback;
        progressDialog = progressView;
    }

    /**
     * Shows progress and runs the first check at once. When the current SSID matches the soft AP,
     * it stops the loop, binds the process and reports success; otherwise connectToSoftAp scans
     * and decides whether to run again. Returns itself so the caller can cancel.
     */
    Cancelable connectToDeviceViaSoftAp() {
        final NetUtils netUtils = new NetUtils(context);

        progressDialog.showProgress();
        handler = new Handler();

        runnable = new Runnable() {
            @Override
            public void run() {
                String currentSsid = netUtils.getCurrentSsid();

                if (!softApSsid.equals(currentSsid))
                    connectToSoftAp(netUtils);
                else {
                    Log.d(TAG, "Joined the soft ap network");
                    LogService.getLogService().addLog(context, LogEvent.SOFTAP_JOINED, "Joined the soft ap network");
                    // Pending runs are removed before success is reported, so no queued check runs
                    // afterwards.
                    stopAttemptsToConnect();
                    netUtils.bindProcessToWifiNetwork();

                    softApConnectionCallback.onDeviceConnectedSuccessfully();
                }
            }
        };

        handler.post(runnable);
        return this;
    }

    /**
     * Counts one attempt and scans; the scan callback tries to join if the soft AP is listed. It
     * then stops if canceled, reports failure once retryCount reaches connectMaxRetryCount, or
     * schedules the next run. With a limit of 3, the third completed scan is the last.
     */
    private void connectToSoftAp(final NetUtils netUtils) {

        final LogService logService = LogService.getLogService();

        retryCount++;
        String formattedMsg = String.format("Scanning WiFi networks; retryCount=%s", String.valueOf(retryCount));
        Log.d(TAG, formattedMsg);
        logService.addLog(context, LogEvent.DEBUG, formattedMsg);

        netUtils.getListOfNearbyWifiNetworks(new NetUtils.WifiScanCallback() {
            // A new callback object is made per attempt, so this flag starts false each time.
            boolean softApSsidIsFound = false;

            @Override
            public void onScanCompleted(List<ScanResult> scanResults) {
                for (ScanResult res : scanResults) {
                    if (softApSsid.equals(res.SSID)) {
                        softApSsidIsFound = true;
                        break;
                    }
                }

                if (softApSsidIsFound) {
                    String formattedMsg = String.format("Soft AP network is found. Connecting to %s", softApSsid);
                    Log.d(TAG, formattedMsg);
                    logService.addLog(context, LogEvent.DEBUG, formattedMsg);

                    // This only starts the join; success is detected by a later run whose current
                    // SSID matches.
                    boolean result = netUtils.tryToInitiateConnectionToSoftAp(softApSsid);
                    Log.i(TAG, "Connection is initiated: " + result);
                } else {
                    logService.addLog(context, LogEvent.DEBUG, String.format("%s not found. Retrying.", softApSsid));
                    Log.d(TAG, softApSsid + " not found, retrying.");
                }

                // Checked after the scan because this callback is what reschedules the loop.
                if (isCanceled) {
                    stopAttemptsToConnect();
                } else if (retryCount >= connectMaxRetryCount) {

                    // Timeout is the limit times the delay in milliseconds: 10 retries at 3
                    // seconds logs timeout=30000.
                    logService.addLog(context, LogEvent.SOFTAP_ERROR,
                            getFormattedLogDetails(netUtils, String.valueOf(connectMaxRetryCount * connectDelay)));

                    Log.d(TAG, "Failed to connect to " + softApSsid);
                    stopAttemptsToConnect();
                    netUtils.unbindProcessFromWifiNetwork();
                    softApConnectionCallback.onConnectionFailed();
                } else {
                    handler.postDelayed(runnable, connectDelay);
                }
            }
        });

    }

    private String getFormattedLogDetails(NetUtils netUtils, String timeout) {
        String currentSsid = netUtils.getCurrentSsid();
        return String.format("wanted-ssid=%s;got-ssid=%s;timeout=%s;", softApSsid, currentSsid, timeout);
    }

    /**
     * Runs the first check at once. Each run counts an attempt, forgets the soft AP network and
     * tests internet access on an AsyncTask. The result ends the loop with
     * onReturnedToNetworkWithInternet or schedules another run, up to disconnectMaxRetryCount
     * runs.
     */
    Cancelable leaveNetworkAndCheckInternetAvailability() {
        final NetUtils netUtils = new NetUtils(context);
        final LogService logService = LogService.getLogService();
        Log.d(TAG, "Leaving Soft AP network");
        logService.addLog(context, LogEvent.DEBUG, "Leaving Soft AP network");

        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                retryCount++;

                // Repeated on every run, not only the first.
                netUtils.forgetNetwork(softApSsid, previousWifiNetworkId);

                Log.d(TAG, "Checking an internet connection");
                asyncTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            // Runs off the main thread and needs both the network check and an
                            // HTTP 200; an IOException counts as no internet and leads to a retry.
                            return netUtils.isConnectedToNetwork() && isConnectionWithObtavanEstablished();
                        } catch (IOException e) {
                            Log.e(TAG, "Can't check internet availability", e);
                            return false;
                        }
                    }

                    private boolean isConnectionWithObtavanEstablished() throws IOException {
                        // The URL comes from the obtavan.internet.check.url system property, with
                        // a built-in default; the connect timeout is 2000 ms.
                        HttpURLConnection urlConnection = (HttpURLConnection) new URL(System.getProperty("obtavan.internet.check.url", "https://dev.example/")).openConnection();
                        urlConnection.setConnectTimeout(2000);
                        try {
                            urlConnection.connect();
                            return urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
                        } finally {
                            urlConnection.disconnect();
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean isConnectedToNetwork) {
                        if (isConnectedToNetwork) {
                            Log.i(TAG, "Returned to network with internet");

                            stopAttemptsToConnect();
                            logService.addLog(context, LogEvent.DEBUG, "Returned to internet-connected network");
                            internetConnectionCallback.onReturnedToNetworkWithInternet();
                        } else {
                            checkInternetAgainIfAllowed();
                        }
                    }

                    // Cancellation first, then the limit, then rescheduling. With a limit of 5,
                    // the fifth failed check reports onFailedToReturnToNetworkWithInternet.
                    private void checkInternetAgainIfAllowed() {
                        if (isCanceled) {
                            handler.removeCallbacks(runnable);
                        } else if (retryCount >= disconnectMaxRetryCount) {
                            Log.i(TAG, "Failed to return to network with internet");
                            handler.removeCallbacks(runnable);

                            logService.addLog(context, LogEvent.DEBUG, "Failed to return to internet-connected network");
                            internetConnectionCallback.onFailedToReturnToNetworkWithInternet();
                        } else {
                            handler.postDelayed(runnable, disconnectDelay);
                        }
                    }
                };

                asyncTask.execute();
            }
        };

        handler.post(runnable);
        return this;
    }

    private void stopAttemptsToConnect() {
        progressDialog.stopProgress();
        handler.removeCallbacks(runnable);
    }

    /**
     * An AsyncTask canceled this way skips onPostExecute. A scan in flight still reaches its
     * callback, which sees the flag and stops.
     */
    @Override
    public void cancel() {
        isCanceled = true;

        if (asyncTask != null) {
            asyncTask.cancel(true);
        }

        handler.removeCallbacks(runnable);
    }
}
