package com.obtavan.cirrentsdk.core;

/**
 * The class manages the onboarding of a device through its own soft access point.
 */
public class SoftApService {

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
}
