/*
 * Connects to a nearby device over Bluetooth LE, reads its identity and visible Wi-Fi networks,
 * and sends it private network credentials, reporting each outcome to client callbacks on the UI
 * thread. Calls must follow a fixed order. First obtain the singleton with getBluetoothService,
 * then optionally chain setProgressView and setBluetoothDeviceStatusTimings. Then call
 * connectToDeviceViaBluetooth, then getDeviceInfoViaBluetooth, and only then
 * putPrivateCredentialsViaBluetooth. The connection step creates the transceiver and sets
 * isConnected, and both later steps check these first. The device info step stores the public key
 * that the credentials step uses to build its payload. A shared static progress view is shown at
 * the start of each operation and stopped by its terminal callback.
 */
package com.obtavan.cirrentsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.obtavan.cirrentsdk.ObtavanProgressView;
import com.obtavan.cirrentsdk.net.model.WiFiNetwork;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

/**
 *
 * The class manages all operations on a device via Bluetooth.
 * You must prepare all environment to work with Bluetooth manually before using this class.
 *
 */
public class BluetoothService {
    /**
     * Replaced by a new instance on every connectToDeviceViaBluetooth call; null until the first
     * call, which makes the later operations report onConnectionIsNotEstablished.
     */
    private BluetoothDataTransceiver bluetoothDataTransceiver;
    private BluetoothOperator bluetoothOperator;
    /**
     * Set from the last successful getDeviceInfoViaBluetooth and passed to NetUtils when
     * credentials are built; static, so it outlives cancelAllTasks and a fresh singleton.
     */
    private static String scdPublicKey;
    private static String dubKey;
    /**
     * Passed as the delay argument to putPrivateCredentials; static, so a value set through
     * setBluetoothDeviceStatusTimings persists across singleton instances.
     */
    private static int defaultBluetoothDeviceStatusDelay = 6;
    /**
     * Passed as the request-count argument to putPrivateCredentials, ahead of the delay.
     */
    private static int defaultBluetoothDeviceStatusMaxRequestCount = 5;
    /**
     * Reset to the void progress view by every getBluetoothService call, so a custom view must be
     * set after obtaining the instance.
     */
    private static ObtavanProgressView progressView;
    /**
     * Becomes true only inside the transceiver's onConnected callback on the UI thread; a new
     * singleton starts with false.
     */
    private boolean isConnected;
    /**
     * Cleared by cancelAllTasks, so the next getBluetoothService builds a fresh instance with no
     * transceiver or connection.
     */
    private static BluetoothService bluetoothService;
    public interface BluetoothDeviceConnectionCallback {
        void onDeviceConnectedSuccessfully();
        void onBleNotSupported();
        void onBluetoothDisabled();
        void onFailedToFindDevice();
    }
    public interface BluetoothDeviceInfoCallback {
        void onInfoReceived(String deviceId, List<WiFiNetwork> wiFiNetworkList);
        void onOperationTimeLimitExceeded();
        void onConnectionIsNotEstablished();
    }
    /**
     * onCredentialsSent may be followed by onConnectedToPrivateNetwork, onNetworkJoiningFailed,
     * onFailedToGetNetworkStatus or onOperationTimeLimitExceeded while the device's status is
     * checked.
     */
    public interface BluetoothCredentialsSenderCallback {
        void onConnectedToPrivateNetwork();
        void onCredentialsSent(String credentialsId);
        void onNetworkJoiningFailed();
        void onFailedToGetNetworkStatus();
        void onOperationTimeLimitExceeded();
        void onConnectionIsNotEstablished();
    }

    /**
     * Use to get the singleton instance of the class
     * @return the class BluetoothService
     */
    static public BluetoothService getBluetoothService() {
        // Created lazily, and again after cancelAllTasks has set the field to null.
        if (bluetoothService == null) {
            bluetoothService = new BluetoothService();
        }
        // Runs on every call, which discards any view set earlier through setProgressView; chain
        // setProgressView after this call.
        progressView = ObtavanService.getVoidProgressView();
        return bluetoothService;
    }

    /**
     * Set the progress view for the device activity
     * @param progressView is implemented by a user
     * @return the service that allows using the other methods
     */
    public BluetoothService setProgressView(ObtavanProgressView progressView) {
        // A null argument is ignored and the current progress view stays in place.
        if (progressView != null) {
            // The previous wrapper is force-stopped before it is replaced, so nothing is left
            // holding the old view.
            if (BluetoothService.progressView instanceof DialogCountDownWrapper) {
                ((DialogCountDownWrapper) BluetoothService.progressView).forceStop();
            }
            // The user's view is always wrapped, never stored directly.
            BluetoothService.progressView = new DialogCountDownWrapper(progressView);
        }
        // Returns the static singleton rather than this, so chaining works only after
        // getBluetoothService has created it.
        return bluetoothService;
    }

    /**
     * Set the timeout between requests and their number for checking device status
     * @param requestDelay - delay
     * @param requestCount - number of requests
     * @return the service that allows using the other methods
     */
    public BluetoothService setBluetoothDeviceStatusTimings(int requestDelay, int requestCount) {
        // Values are not checked and take effect only for later putPrivateCredentialsViaBluetooth
        // calls.
        defaultBluetoothDeviceStatusDelay = requestDelay;
        defaultBluetoothDeviceStatusMaxRequestCount = requestCount;
        return bluetoothService;
    }

    /**
     * Determines whether the device supports Bluetooth
     * @param context - used to access the package manager
     * @return True - if yes
     */
    public boolean isBleSupported(Context context) {
        // BLE APIs exist from API level 18 (JELLY_BEAN_MR2), so older systems report false without
        // querying the package manager.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Find the device and connect to it via Bluetooth
     * @param activity - current activity
     * @param deviceIdentifier - prefix used to find the device
     * @param callback - used to get the result
     */
    public void connectToDeviceViaBluetooth(final String deviceIdentifier, final Activity activity,
                                            final BluetoothDeviceConnectionCallback callback) {
        // Stopped by exactly one of the outcomes below: a transceiver result or a failure from the
        // operator.
        progressView.showProgress();
        bluetoothOperator = BluetoothOperator.getBluetoothOperator();
        // The anonymous transceiver captures this call's activity and callback, so results from an
        // earlier connection attempt go to that attempt's callback.
        bluetoothDataTransceiver = new BluetoothDataTransceiver() {
            @Override
            void onConnected() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set before the client callback runs, so the client may call
                        // getDeviceInfoViaBluetooth from inside onDeviceConnectedSuccessfully.
                        isConnected = true;
                        progressView.stopProgress();
                        callback.onDeviceConnectedSuccessfully();
                    }
                });
            }

            @Override
            void onFailedToConnect() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.stopProgress();
                        callback.onFailedToFindDevice();
                    }
                });
            }
        };
        // The identifier is used as a name prefix for the scan; the transceiver is handed over so
        // the operator can report the connection result through it.
        bluetoothOperator.setPrefix(deviceIdentifier).findAndConnect(activity,
                new BluetoothOperator.BluetoothServiceStatusCallback() {
                    // These status callbacks are not posted with runOnUiThread, so they reach the
                    // client on whatever thread the operator calls them from.
                    @Override
                    public void onBleNotSupported() {
                        progressView.stopProgress();
                        callback.onBleNotSupported();
                    }

                    @Override
                    public void onBluetoothDisabled() {
                        progressView.stopProgress();
                        callback.onBluetoothDisabled();
                    }

                    @Override
                    public void onScanFailed() {
                        progressView.stopProgress();
                        callback.onFailedToFindDevice();
                    }

                    // Does nothing, so the progress stays visible until the transceiver reports
                    // onConnected or onFailedToConnect.
                    @Override
                    public void onDeviceFound() {
                    }
                }, bluetoothDataTransceiver);
    }

    /**
     * Get device info via Bluetooth
     * @param activity - current activity
     * @param callback - used to get the device info
     */
    public void getDeviceInfoViaBluetooth(final Activity activity, final BluetoothDeviceInfoCallback callback) {
        // Returns synchronously on the caller's thread without showing progress when no connection
        // has been reported.
        if (bluetoothDataTransceiver == null || !isConnected) {
            callback.onConnectionIsNotEstablished();
            return;
        }
        progressView.showProgress();
        final LogService logService = LogService.getLogService();
        logService.addLog(activity, LogEvent.DEBUG, "Getting device info via BT");
        bluetoothDataTransceiver.getDeviceInfo(new BluetoothDataTransceiver.DeviceInfoCallback() {
            @Override
            public void onInfoReceived(final String deviceId, String deviceScdPublicKey, String deviceDubKey, final List<WiFiNetwork> wiFiNetworkList) {
                // Keys are stored before the switch to the UI thread, so they are in place once
                // the client sees onInfoReceived and may send credentials.
                dubKey = deviceDubKey;
                scdPublicKey = deviceScdPublicKey;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.stopProgress();
                        logService.addLog(activity, LogEvent.DEBUG, String.format("Device info has been received; deviceid=%s", deviceId));
                        callback.onInfoReceived(deviceId, wiFiNetworkList);
                    }
                });
            }

            @Override
            public void onBleOperationFailed() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.stopProgress();
                        logService.addLog(activity, LogEvent.DEBUG, "Can't get device info via BT. Operation has been interrupted by timeout.");
                        callback.onOperationTimeLimitExceeded();
                    }
                });
            }
        });
    }

    /**
     * Put private credentials for WiFi connection
     * @param isPasswordManuallyEntered - true if the network has been entered manually
     * @param activity - current activity
     * @param wiFiNetwork - WiFi object from the function getDeviceInfoViaBluetooth()
     * @param password - network password
     * @param callback - used to get the result
     */
    public void putPrivateCredentialsViaBluetooth(final boolean isPasswordManuallyEntered,
                                                  final Activity activity,
                                                  final WiFiNetwork wiFiNetwork,
                                                  final String password,
                                                  final BluetoothCredentialsSenderCallback callback) {
        // Same guard as getDeviceInfoViaBluetooth: it fails fast without progress if no connection
        // has been reported.
        if (bluetoothDataTransceiver == null || !isConnected) {
            callback.onConnectionIsNotEstablished();
            return;
        }
        final LogService logService = LogService.getLogService();
        progressView.showProgress();
        // Uses the key stored by the last getDeviceInfoViaBluetooth; if that never succeeded,
        // scdPublicKey is null or left over from an earlier device.
        List<PrivateNetworkInfo> privateNetworkInfo = NetUtils.getPrivateNetworkInfo(isPasswordManuallyEntered, wiFiNetwork, password, scdPublicKey);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String privateCredentialsStringJson = gson.toJson(privateNetworkInfo);
        String networkSsid = wiFiNetwork.getPresentedSsid();
        // password must be non-null because its length is logged; only the length is recorded,
        // never the password itself.
        logService.addLog(activity, LogEvent.DEBUG,
                String.format("Sending private credentials via BT; wifiFlags=%s;preSharedKeyLength=%s;networkSsid=%s;hiddenNetwork=%s",
                        wiFiNetwork.getFlags(),
                        String.valueOf(password.length()),
                        networkSsid,
                        String.valueOf(isPasswordManuallyEntered)));
        // Manual entry adds a MANUAL_WIFI_ENTRY event, and the BLE event records
        // source=user-entered; a network picked from the list is logged as source=dropdown.
        if (isPasswordManuallyEntered) {
            logService.addLog(activity, LogEvent.MANUAL_WIFI_ENTRY, "");
            logService.addLog(activity, LogEvent.BLE,
                    String.format("ssid=%s;psk_len=%s;source=user-entered;",
                            networkSsid,
                            password.length()));
        } else {
            logService.addLog(activity, LogEvent.BLE,
                    String.format("ssid=%s;psk_len=%s;source=dropdown;",
                            networkSsid,
                            password.length()));
        }
        // The request count is passed before the delay, the opposite of the parameter order of
        // setBluetoothDeviceStatusTimings.
        bluetoothDataTransceiver.putPrivateCredentials(defaultBluetoothDeviceStatusMaxRequestCount,
                defaultBluetoothDeviceStatusDelay, privateCredentialsStringJson, activity, networkSsid, new BluetoothDataTransceiver.PrivateCredentialsSenderCallback() {
                    @Override
                    public void onCredentialsSent(final String credentialsId) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                logService.addLog(activity, LogEvent.DEBUG, String.format("Credentials have been sent, received credential ID:%s", credentialsId));
                                callback.onCredentialsSent(credentialsId);
                                logService.addLog(activity, LogEvent.DEBUG, String.format("Checking status via Bluetooth. Credentials ID:%s", credentialsId));
                            }
                        });
                    }

                    // The client is notified before the progress view is stopped.
                    @Override
                    public void onNetworkJoined() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onConnectedToPrivateNetwork();
                                progressView.stopProgress();
                            }
                        });
                    }

                    @Override
                    public void onNetworkJoiningFailed() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onNetworkJoiningFailed();
                                progressView.stopProgress();
                            }
                        });
                    }

                    @Override
                    public void onJoiningProcess() {
                        Log.i("BT_STATUS", "Device is joining the network");
                        logService.addLog(activity, LogEvent.DEBUG, "Device is joining the network");
                    }

                    @Override
                    public void onBleOperationFailed() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                logService.addLog(activity, LogEvent.DEBUG, "Failed to send private credentials via BT. Operation has been interrupted by timeout.");
                                progressView.stopProgress();
                                callback.onOperationTimeLimitExceeded();
                            }
                        });
                    }

                    // Credentials were delivered but no final join status arrived within the
                    // polling budget.
                    @Override
                    public void onFailedToGetNetworkStatus() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                logService.addLog(activity, LogEvent.DEBUG, "Private credentials are sent, but failed to get a network status.");
                                progressView.stopProgress();
                                callback.onFailedToGetNetworkStatus();
                            }
                        });
                    }
                });
    }

    /**
     * Deprecated variant that takes the network flags and SSID as strings
     * @param isPasswordManuallyEntered - true if the network has been entered manually
     * @param activity - current activity
     * @param wiFiFlags - network flags
     * @param password - network password
     * @param networkSsid - network SSID
     * @param callback - used to get the result
     */
    @Deprecated
    public void putPrivateCredentialsViaBluetooth(final boolean isPasswordManuallyEntered,
                                                  final Activity activity,
                                                  final String wiFiFlags,
                                                  final String password,
                                                  final String networkSsid,
                                                  final BluetoothCredentialsSenderCallback callback) {
        // Same flow as the WiFiNetwork overload. The only difference is that the flags and SSID
        // come as plain strings instead of being read from a WiFiNetwork.
        if (bluetoothDataTransceiver == null || !isConnected) {
            callback.onConnectionIsNotEstablished();
            return;
        }
        final LogService logService = LogService.getLogService();
        progressView.showProgress();
        // Calls the NetUtils overload that takes the SSID and flags directly; it still depends on
        // the stored scdPublicKey.
        List<PrivateNetworkInfo> privateNetworkInfo = NetUtils.getPrivateNetworkInfo(isPasswordManuallyEntered, networkSsid, password, wiFiFlags, scdPublicKey);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String privateCredentialsStringJson = gson.toJson(privateNetworkInfo);
        logService.addLog(activity, LogEvent.DEBUG,
                String.format("Sending private credentials via BT; wifiFlags=%s;preSharedKeyLength=%s;networkSsid=%s;hiddenNetwork=%s",
                        wiFiFlags,
                        String.valueOf(password.length()),
                        networkSsid,
                        String.valueOf(isPasswordManuallyEntered)));
        if (isPasswordManuallyEntered) {
            logService.addLog(activity, LogEvent.MANUAL_WIFI_ENTRY, "");
            logService.addLog(activity, LogEvent.BLE,
                    String.format("ssid=%s;psk_len=%s;source=user-entered;",
                            networkSsid,
                            password.length()));
        } else {
            logService.addLog(activity, LogEvent.BLE,
                    String.format("ssid=%s;psk_len=%s;source=dropdown;",
                            networkSsid,
                            password.length()));
        }
        bluetoothDataTransceiver.putPrivateCredentials(defaultBluetoothDeviceStatusMaxRequestCount,
                defaultBluetoothDeviceStatusDelay, privateCredentialsStringJson, activity, networkSsid, new BluetoothDataTransceiver.PrivateCredentialsSenderCallback() {
                    @Override
                    public void onCredentialsSent(final String credentialsId) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                logService.addLog(activity, LogEvent.DEBUG, String.format("Credentials have been sent, received credential ID:%s", credentialsId));
                                callback.onCredentialsSent(credentialsId);
                                logService.addLog(activity, LogEvent.DEBUG, String.format("Checking status via Bluetooth. Credentials ID:%s", credentialsId));
                            }
                        });
                    }

                    @Override
                    public void onNetworkJoined() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onConnectedToPrivateNetwork();
                                progressView.stopProgress();
                            }
                        });
                    }

                    @Override
                    public void onNetworkJoiningFailed() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onNetworkJoiningFailed();
                                progressView.stopProgress();
                            }
                        });
                    }

                    @Override
                    public void onJoiningProcess() {
                        Log.i("BT_STATUS", "Device is joining the network");
                        logService.addLog(activity, LogEvent.DEBUG, "Device is joining the network");
                    }

                    @Override
                    public void onBleOperationFailed() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                logService.addLog(activity, LogEvent.DEBUG, "Failed to send private credentials via BT. Operation has been interrupted by timeout.");
                                progressView.stopProgress();
                                callback.onOperationTimeLimitExceeded();
                            }
                        });
                    }

                    @Override
                    public void onFailedToGetNetworkStatus() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                logService.addLog(activity, LogEvent.DEBUG, "Private credentials are sent, but failed to get a network status.");
                                progressView.stopProgress();
                                callback.onFailedToGetNetworkStatus();
                            }
                        });
                    }
                });
    }

    /**
     * Cancel any started actions
     */
    public void cancelAllTasks() {
        // Either may be null if no connection was ever attempted.
        if (bluetoothDataTransceiver != null) {
            bluetoothDataTransceiver.cancel();
        }
        if (bluetoothOperator != null) {
            bluetoothOperator.cancel();
        }
        // Pending log uploads are cancelled together with the Bluetooth work.
        LogService.getLogService().cancelLogRequest();
        // Static fields survive this call: keys, timings and the progress view stay as they are.
        bluetoothService = null;
    }
}
