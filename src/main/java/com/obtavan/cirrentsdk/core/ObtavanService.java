package com.obtavan.cirrentsdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.obtavan.cirrentsdk.CommonErrorCallback;
import com.obtavan.cirrentsdk.LocationService;
import com.obtavan.cirrentsdk.ObtavanProgressView;
import com.obtavan.cirrentsdk.net.model.Device;
import com.obtavan.cirrentsdk.net.model.DeviceKnownNetwork;
import com.obtavan.cirrentsdk.net.model.DeviceStatusInfo;
import com.obtavan.cirrentsdk.net.model.UserActionStatus;
import com.obtavan.cirrentsdk.net.model.WiFiNetwork;

import java.util.List;

/**
 * The class manages all operations on a device through the Obtavan cloud.
 */
public class ObtavanService {
    private static ObtavanService obtavanService;
    /**
     * Shared by all instances. Unlike getBluetoothService, getObtavanService keeps a view that was
     * set, since the status checks call it on every poll.
     */
    private static ObtavanProgressView progressView = getVoidProgressView();
    private static boolean isDeviceBound;
    /**
     * How often and how far apart, in seconds, the join-status checks poll the cloud.
     */
    private static final int DEFAULT_STATUS_MAX_REQUEST_COUNT = 20;
    private static final int DEFAULT_STATUS_REQUEST_DELAY = 3;
    /**
     * Built by startEnvironmentGathering; until then findDevices answers
     * onEnvironmentGatheringNotInitialized.
     */
    private UserEnvironment userEnvironment;

    private final TaskQueue cancelQueue = new TaskQueue();

    public interface DeviceInfoCallback {
        void onDevicesFound(List<Device> devices);
        void onWifiDisabled();
        void onEnvironmentGatheringNotInitialized();
        void onTokenExpired();
    }
    public interface JoiningStatusCallback {
        void onCredentialsReceived();
        void onJoining();
        void onPending();
        void onNetworkJoined();
        void onNetworkJoiningFailed(boolean isPending, String credentialId);
        void onTokenExpired();
    }
    public interface DeviceKnownNetworksCallback {
        void onDeviceKnownNetworksReceived(List<DeviceKnownNetwork> networks);
        void onTokenExpired();
    }
    /**
     * Reports the operations that only succeed or fail.
     */
    public interface OperationCallback {
        void onSuccess();
    }
    public interface UserActionStatusCallback {
        void onUserActionStatusReceived(UserActionStatus status);
    }
    public interface CredentialsCallback {
        void onCredentialsSent(String credentialId);
    }

    /**
     * Use to get the singleton instance of the class
     * @return the class ObtavanService
     */
    public static ObtavanService getObtavanService() {
        if (obtavanService == null) {
            obtavanService = new ObtavanService();
        }
        return obtavanService;
    }

    /**
     * @return a progress view that shows nothing, for callers that set none
     */
    public static ObtavanProgressView getVoidProgressView() {
        return new ObtavanProgressView() {
            @Override
            public void showProgress() {
                // Nothing to show.
            }

            @Override
            public void stopProgress() {
                // Nothing to stop.
            }
        };
    }

    /**
     * Set the progress view for the cloud operations
     * @param progressView is implemented by a user
     * @return the service that allows using the other methods
     */
    public ObtavanService setProgressView(ObtavanProgressView progressView) {
        if (progressView != null) {
            if (ObtavanService.progressView instanceof DialogCountDownWrapper) {
                ((DialogCountDownWrapper) ObtavanService.progressView).forceStop();
            }
            ObtavanService.progressView = new DialogCountDownWrapper(progressView);
        }
        return obtavanService;
    }

    static void setIsDeviceBound(boolean isDeviceBound) {
        ObtavanService.isDeviceBound = isDeviceBound;
    }

    /**
     * Get the networks that the device knows
     * @param deviceId - the device
     * @param token - the manage token
     * @param callback - receives the networks, or onTokenExpired when the cloud refuses the token
     */
    public void getDeviceKnownNetworks(Context context, String deviceId, String token,
                                       final DeviceKnownNetworksCallback callback, CommonErrorCallback errorCallback) {
        new DeviceStatusRequester(deviceId, NetUtils.addBearerPrefix(token)) {
            @Override
            public void onSuccess(DeviceStatusInfo deviceStatusInfo) {
                callback.onDeviceKnownNetworksReceived(deviceStatusInfo.getDeviceKnownNetworks());
            }

            @Override
            protected boolean onTokenExpired() {
                callback.onTokenExpired();
                return true;
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    /**
     * Start gathering the user environment (connected Wi-Fi, Wi-Fi scan, location) that findDevices
     * uploads to the cloud
     * @param activity - current activity, which receives the location permission request
     * @param appId - the app id, which the cloud knows the app's devices by
     */
    public void startEnvironmentGathering(Activity activity, String appId) {
        LocationService.startLocationService(activity);
        NetUtils netUtils = new NetUtils(activity);
        final UserEnvironment environment = new UserEnvironment(netUtils.getConnectedWifiInfo(), appId,
                Build.VERSION.RELEASE, Build.MODEL);
        userEnvironment = environment;
        netUtils.getWifiEnvironment(new NetUtils.WiFiEnvironmentCallback() {
            @Override
            public void onWiFiEnvironmentGathered(List<WiFiNetwork> wiFiEnvironmentList) {
                environment.setWifiNetworks(wiFiEnvironmentList);
            }
        });
    }

    /**
     * Find the devices near the user, uploading the gathered environment first when it is stale
     * @param searchToken - the search token
     * @param callback - receives the devices
     */
    public void findDevices(Context context, String searchToken, DeviceInfoCallback callback,
                            CommonErrorCallback errorCallback) {
        cancelQueue.add(new DeviceFinder(context, searchToken, callback, errorCallback, userEnvironment,
                progressView, cancelQueue).findNearbyDevices());
    }

    /**
     * Find the devices near the user with the extended filters; a null filter is not sent
     */
    public void findDevices(Context context, String searchToken, Integer uptime, Integer deviceType,
                            String deviceId, String dubKey, Integer page, Boolean demoDevices,
                            DeviceInfoCallback callback, CommonErrorCallback errorCallback) {
        cancelQueue.add(new DeviceFinder(context, searchToken, uptime, deviceType, deviceId, dubKey, page,
                demoDevices, callback, errorCallback, userEnvironment, progressView, cancelQueue).findNearbyDevices());
    }

    /**
     * Bind the device that the token was issued for to the user
     * @param token - the bind token
     */
    public void bindDevice(final Context context, String token, final OperationCallback callback,
                           CommonErrorCallback errorCallback) {
        new BindDeviceRequester(NetUtils.addBearerPrefix(token)) {
            @Override
            public void onSuccess() {
                setIsDeviceBound(true);
                LogService.getLogService().addLog(context, LogEvent.DEVICE_BOUND, "Device has been bound");
                callback.onSuccess();
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    /**
     * Ask the device to identify itself
     */
    public void identifyDevice(Context context, String deviceId, String token, final OperationCallback callback,
                               CommonErrorCallback errorCallback) {
        new IdentifyDeviceRequester(deviceId, NetUtils.addBearerPrefix(token)) {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    /**
     * Reset the device, which forgets its networks
     */
    public void resetDevice(Context context, String deviceId, String token, final OperationCallback callback,
                            CommonErrorCallback errorCallback) {
        new ResetDeviceRequester(deviceId, NetUtils.addBearerPrefix(token)) {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    /**
     * Ask the device to perform a product action
     * @param action - the action, as the product names it
     */
    public void performProductAction(Context context, String deviceId, String token, String action,
                                     final OperationCallback callback, CommonErrorCallback errorCallback) {
        new ProductActionRequester(deviceId, NetUtils.addBearerPrefix(token), action) {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    /**
     * Get whether the user acted on the device
     */
    public void getUserActionStatus(Context context, String deviceId, String token,
                                    final UserActionStatusCallback callback, CommonErrorCallback errorCallback) {
        new UserActionStatusRequester(NetUtils.addBearerPrefix(token), deviceId) {
            @Override
            public void onSuccess(UserActionStatus status) {
                callback.onUserActionStatusReceived(status);
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    /**
     * Delete a network that the device knows
     * @param network - a network from getDeviceKnownNetworks
     */
    public void deleteDeviceKnownNetwork(Context context, String deviceId, String token, DeviceKnownNetwork network,
                                         final OperationCallback callback, CommonErrorCallback errorCallback) {
        new DeleteDeviceKnownNetworkRequester(deviceId, NetUtils.addBearerPrefix(token), network) {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    /**
     * Send the credentials of a private network to the device through the cloud; the password goes
     * encrypted with the device's SCD public key
     * @param hidden - true if the network is hidden
     * @param network - the network to join
     * @param callback - receives the credential id, which checkDeviceJoiningStatus takes
     */
    public void putPrivateCredentials(final Context context, final String deviceId, String token,
                                      final boolean hidden, final WiFiNetwork network, final String password,
                                      final CredentialsCallback callback, final CommonErrorCallback errorCallback) {
        final String bearerToken = NetUtils.addBearerPrefix(token);
        new ScdPublicKeyRequester(bearerToken, deviceId) {
            @Override
            public void onSuccess(ScdPublicKey scdPublicKey) {
                List<PrivateNetworkInfo> networks = NetUtils.getPrivateNetworkInfo(hidden, network, password,
                        scdPublicKey.getSCDPublicKey());
                new PrivateCredentialsRequester(deviceId, bearerToken, networks) {
                    @Override
                    public void onSuccess(String credentialId) {
                        LogService.getLogService().addLog(context, LogEvent.USER_CREDS,
                                String.format("ssid=%s;psk_len=%s;credentialId=%s;", network.getPresentedSsid(),
                                        password.length(), credentialId));
                        callback.onCredentialsSent(credentialId);
                    }
                }.doRequest(context, errorCallback, progressView, cancelQueue);
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    /**
     * Send the device a provider's network that the cloud knows the credentials of
     * @param network - the provider network of a found device
     * @param callback - receives the credential id, which checkDeviceJoiningStatus takes
     */
    public void putProviderCredentials(final Context context, String deviceId, String appId, String token,
                                       final DeviceDto.ProviderKnownNetwork network,
                                       final CredentialsCallback callback, CommonErrorCallback errorCallback) {
        new ProviderCredentialsRequester(deviceId, appId, network.getProviderUuid(), NetUtils.addBearerPrefix(token)) {
            @Override
            public void onSuccess(String credentialId) {
                LogService.getLogService().addLog(context, LogEvent.PROVIDER_CREDS,
                        String.format("ssid=%s;provider=%s;credentialId=%s;", network.getSsid(),
                                network.getProviderName(), credentialId));
                callback.onCredentialsSent(credentialId);
            }
        }.doRequest(context, errorCallback, progressView, cancelQueue);
    }

    /**
     * Poll the cloud until the device has joined the private network, failed, or the poll limit
     * is reached
     * @param network - the network that putPrivateCredentials sent
     * @param credentialId - the id that putPrivateCredentials received
     */
    public void checkDeviceJoiningStatus(Context context, String appId, String deviceId, String token,
                                         WiFiNetwork network, String credentialId,
                                         JoiningStatusCallback callback, CommonErrorCallback errorCallback) {
        cancelQueue.add(new DeviceStatusChecker(context, true, DEFAULT_STATUS_MAX_REQUEST_COUNT,
                DEFAULT_STATUS_REQUEST_DELAY, appId, deviceId, token, network, credentialId, callback,
                errorCallback, progressView).pollDeviceJoiningStatus());
    }

    /**
     * Poll the cloud until the device has joined the provider network, failed, or the poll limit
     * is reached
     * @param network - the network that putProviderCredentials sent
     * @param credentialId - the id that putProviderCredentials received
     */
    public void checkDeviceJoiningStatus(Context context, String appId, String deviceId, String token,
                                         DeviceDto.ProviderKnownNetwork network, String credentialId,
                                         JoiningStatusCallback callback, CommonErrorCallback errorCallback) {
        cancelQueue.add(new DeviceStatusChecker(context, false, DEFAULT_STATUS_MAX_REQUEST_COUNT,
                DEFAULT_STATUS_REQUEST_DELAY, appId, deviceId, token, network, credentialId, callback,
                errorCallback, progressView).pollDeviceJoiningStatus());
    }

    /**
     * Deprecated variant that takes the SSID of the private network as a string
     */
    @Deprecated
    public void checkDeviceJoiningStatus(Context context, String appId, String deviceId, String token,
                                         String networkSsid, String credentialId,
                                         JoiningStatusCallback callback, CommonErrorCallback errorCallback) {
        cancelQueue.add(new DeviceStatusChecker(context, true, DEFAULT_STATUS_MAX_REQUEST_COUNT,
                DEFAULT_STATUS_REQUEST_DELAY, appId, deviceId, token, networkSsid, credentialId, callback,
                errorCallback, progressView).pollDeviceJoiningStatus());
    }

    /**
     * Cancel every request, search and status check that the service started, and the log upload
     */
    public void cancelAllTasks() {
        cancelQueue.cancelAll();
        LogService.getLogService().cancelLogRequest();
        if (progressView instanceof DialogCountDownWrapper) {
            ((DialogCountDownWrapper) progressView).forceStop();
        }
    }
}
