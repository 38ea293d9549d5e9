package com.obtavan.cirrentsdk.core;

import android.content.Context;

import com.obtavan.cirrentsdk.CommonErrorCallback;
import com.obtavan.cirrentsdk.ObtavanProgressView;
import com.obtavan.cirrentsdk.net.model.Device;
import com.obtavan.cirrentsdk.net.model.DeviceKnownNetwork;
import com.obtavan.cirrentsdk.net.model.DeviceStatusInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The class manages all operations on a device through the Obtavan cloud.
 */
public class ObtavanService {
    private static ObtavanService obtavanService;
    /**
     * Shared by all instances. Every call to getObtavanService puts the void view back, as
     * getBluetoothService does.
     */
    private static ObtavanProgressView progressView;
    private static boolean isDeviceBound;

    /**
     * Every request, finder and checker that the service starts; cancelAllTasks stops them all.
     * Requests add themselves from the threads their responses arrive on.
     */
    private final List<Cancelable> tasks = new CopyOnWriteArrayList<>();
    private final CancelQueue cancelQueue = new CancelQueue() {
        @Override
        public void add(Cancelable task) {
            tasks.add(task);
        }
    };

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
     * Use to get the singleton instance of the class
     * @return the class ObtavanService
     */
    public static ObtavanService getObtavanService() {
        if (obtavanService == null) {
            obtavanService = new ObtavanService();
        }
        progressView = getVoidProgressView();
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
        // The requester hands its arguments to getDeviceStatus in order: device id, then token.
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
}
