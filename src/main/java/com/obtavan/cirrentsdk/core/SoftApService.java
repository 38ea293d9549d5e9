package com.obtavan.cirrentsdk.core;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.obtavan.cirrentsdk.CommonErrorCallback;
import com.obtavan.cirrentsdk.ObtavanException;
import com.obtavan.cirrentsdk.ObtavanProgressView;
import com.obtavan.cirrentsdk.net.model.SoftApDeviceStatus;
import com.obtavan.cirrentsdk.net.model.WiFiNetwork;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * The class manages the onboarding of a device through its own soft access point: join the soft AP,
 * read the device, send it the credentials, poll its join status, then leave the soft AP.
 */
public class SoftApService {
    /**
     * Ten tries, three seconds apart, for joining and leaving the soft AP and for the status checks.
     */
    private static final int DEFAULT_MAX_RETRY_COUNT = 10;
    private static final int DEFAULT_DELAY = 3;

    private static SoftApService softApService;
    private static ObtavanProgressView progressView = ObtavanService.getVoidProgressView();

    /**
     * Remembered by connectToDeviceViaSoftAp and getDeviceInfoViaSoftAp for the later steps.
     */
    private String softApSsid;
    private int previousWifiNetworkId = -1;
    private String scdPublicKey;

    private final TaskQueue cancelQueue = new TaskQueue();

    public interface SoftApDeviceConnectionCallback {
        void onDeviceConnectedSuccessfully();
        void onConnectionFailed();
    }
    public interface SoftApJoiningStatusCallback {
        void onJoiningProcess();
        void onNetworkJoined();
        void onNetworkJoiningFailed();
        void onDroppedSoftApNetwork();
    }
    public interface InternetConnectionCallback {
        void onReturnedToNetworkWithInternet();
        void onFailedToReturnToNetworkWithInternet();
    }
    public interface SoftApDeviceInfoCallback {
        void onDeviceInfoReceived(SoftApDeviceInfo deviceInfo, List<WiFiNetwork> candidateNetworks);
    }

    /**
     * Use to get the singleton instance of the class
     * @return the class SoftApService
     */
    public static SoftApService getSoftApService() {
        if (softApService == null) {
            softApService = new SoftApService();
        }
        return softApService;
    }

    /**
     * Set the progress view for the soft AP operations
     * @param progressView is implemented by a user
     * @return the service that allows using the other methods
     */
    public SoftApService setProgressView(ObtavanProgressView progressView) {
        if (progressView != null) {
            if (SoftApService.progressView instanceof DialogCountDownWrapper) {
                ((DialogCountDownWrapper) SoftApService.progressView).forceStop();
            }
            SoftApService.progressView = new DialogCountDownWrapper(progressView);
        }
        return softApService;
    }

    /**
     * Join the device's soft AP, remembering the Wi-Fi network the phone is on
     * @param softApSsid - the SSID of the device's soft AP
     */
    public void connectToDeviceViaSoftAp(Context context, String softApSsid, SoftApDeviceConnectionCallback callback) {
        this.softApSsid = softApSsid;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Already on the soft AP, e.g. when the join step is repeated: keep the network remembered before.
        if (!softApSsid.equals(new NetUtils(context).getCurrentSsid())) {
            previousWifiNetworkId = wifiManager.getConnectionInfo().getNetworkId();
        }
        cancelQueue.add(new SoftApConnectionHandler(context, DEFAULT_MAX_RETRY_COUNT, DEFAULT_DELAY, softApSsid,
                callback, progressView).connectToDeviceViaSoftAp());
    }

    /**
     * Read the device's info and the networks it can see over the soft AP
     */
    public void getDeviceInfoViaSoftAp(final Context context, final SoftApDeviceInfoCallback callback,
                                       final CommonErrorCallback errorCallback) {
        final String gatewayIp = new NetUtils(context).getGatewayIp();
        new SoftApDeviceInfoRequester(gatewayIp, getSoftApPort()) {
            @Override
            public void onSuccess(final SoftApDeviceInfo deviceInfo) {
                scdPublicKey = deviceInfo.getScdPublicKey();
                new SoftApDeviceStatusRequester(gatewayIp, getSoftApPort()) {
                    @Override
                    public void onSuccess(SoftApDeviceStatus status) {
                        callback.onDeviceInfoReceived(deviceInfo, status.getCandidateNetworks());
                    }
                }.doRequest(context, errorCallback, progressView, cancelQueue);
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    /**
     * Send the device the credentials of a private network over the soft AP; the password goes
     * encrypted with the key that getDeviceInfoViaSoftAp read
     * @param hidden - true if the network is hidden
     * @param callback - receives the credential id that the device answers
     */
    public void putPrivateCredentialsViaSoftAp(final Context context, boolean hidden, WiFiNetwork network,
                                               String password, final ObtavanService.CredentialsCallback callback,
                                               final CommonErrorCallback errorCallback) {
        List<PrivateNetworkInfo> networks = NetUtils.getPrivateNetworkInfo(hidden, network, password, scdPublicKey);
        LogService.getLogService().addLog(context, LogEvent.SOFTAP, String.format("ssid=%s;psk_len=%s;",
                network.getPresentedSsid(), password.length()));
        new SoftApPrivateCredentialsRequester(new NetUtils(context).getGatewayIp(), getSoftApPort(), networks) {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                // The device answers the credential id as plain text.
                try {
                    callback.onCredentialsSent(responseBody.string());
                } catch (IOException e) {
                    errorCallback.onFailure(new ObtavanException(e.getMessage()));
                }
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    /**
     * Poll the device over the soft AP until it has joined the network, failed, or the poll limit
     * is reached
     * @param credentialId - the id that putPrivateCredentialsViaSoftAp received
     */
    public void checkDeviceJoiningStatusViaSoftAp(Context context, WiFiNetwork network, String credentialId,
                                                  SoftApJoiningStatusCallback callback,
                                                  CommonErrorCallback errorCallback) {
        cancelQueue.add(new SoftApDeviceStatusChecker(context, DEFAULT_MAX_RETRY_COUNT, DEFAULT_DELAY, getSoftApPort(),
                network.getPresentedSsid(), credentialId, softApSsid, new NetUtils(context).getGatewayIp(),
                callback, errorCallback, progressView, cancelQueue).pollDeviceJoiningStatus());
    }

    /**
     * Leave the soft AP for the network the phone was on, and check that it reaches the internet
     */
    public void leaveSoftApNetwork(Context context, InternetConnectionCallback callback) {
        cancelQueue.add(new SoftApConnectionHandler(context, DEFAULT_MAX_RETRY_COUNT, DEFAULT_DELAY,
                previousWifiNetworkId, softApSsid, callback, progressView).leaveNetworkAndCheckInternetAvailability());
    }

    /**
     * Cancel every step that the service started
     */
    public void cancelAllTasks() {
        cancelQueue.cancelAll();
        if (progressView instanceof DialogCountDownWrapper) {
            ((DialogCountDownWrapper) progressView).forceStop();
        }
    }

    private static int getSoftApPort() {
        return Integer.getInteger("obtavan.softap.port", 80);
    }
}
