package com.obtavan.cirrentsdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obtavan.cirrentsdk.net.model.DeviceKnownNetwork;
import com.obtavan.cirrentsdk.net.model.WiFiNetwork;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
abstract class BluetoothDataTransceiver extends BaseGattCallback {

    private static final String TAG = "BT_TRANSCEIVER";

    private static final String WCM_SERVICE_UUID = "00003801-0000-1000-8000-c4f78190bfd8";
    private static final String DEVICE_INFO_CHARACTERISTIC_UUID = "00004a01-0000-1000-8000-c4f78190bfd8";
    private static final String DEVICE_ID_DESCRIPTOR_UUID = "00004902-0000-1000-8000-c4f78190bfd8";
    private static final String DUB_KEY_DESCRIPTOR_UUID = "00004903-0000-1000-8000-c4f78190bfd8";
    private static final String SCD_KEY_DESCRIPTOR_UUID = "00004904-0000-1000-8000-c4f78190bfd8";
    private static final String STATUS_CHARACTERISTIC_UUID = "00004a0b-0000-1000-8000-c4f78190bfd8";
    private static final String PRIVATE_NETWORK_CHARACTERISTIC_UUID = "00004a0d-0000-1000-8000-c4f78190bfd8";

    private static final int CANDIDATE_NETWORKS_VALUE = 0x40000001;
    private static final int KNOWN_NETWORKS_VALUE = 0x8000007F;

    private BluetoothGatt gatt;

    private BluetoothGattCharacteristic statusCharacteristic;
    private BluetoothGattCharacteristic privateNetworkCharacteristic;

    private BluetoothGattDescriptor deviceIdDescriptor;
    private BluetoothGattDescriptor dubKeyDescriptor;
    private BluetoothGattDescriptor scdKeyDescriptor;

    private short dataLength;
    private boolean isFirstPartRead;
    private ByteArrayOutputStream outputStream;

    private int maxRequestCount;
    private int requestCount = 0;
    private int requestDelay;
    private String serializedNetworkInfo;
    private String selectedNetworkSsid;
    private Activity activity;
    private Handler handler;
    private Runnable runnable;

    private DeviceInfoCallback infoCallback;
    private PrivateCredentialsSenderCallback credentialsSenderCallback;

    private boolean isCredentialsSent;
    private boolean isCanceled;

    private String scdKey;
    private String dubKey;
    private String deviceId;

    private OnboardingPhase phase = OnboardingPhase.CONNECTING;

    BluetoothDataTransceiver() {
        outputStream = new ByteArrayOutputStream();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.gatt = gatt;
            waitBeforeNextOperation(1000);
            BluetoothGattService wcmService = gatt.getService(UUID.fromString(WCM_SERVICE_UUID));
            BluetoothGattCharacteristic infoCharacteristic =
                    wcmService.getCharacteristic(UUID.fromString(DEVICE_INFO_CHARACTERISTIC_UUID));
            deviceIdDescriptor =
                    infoCharacteristic.getDescriptor(UUID.fromString(DEVICE_ID_DESCRIPTOR_UUID));
            privateNetworkCharacteristic =
                    wcmService.getCharacteristic(UUID.fromString(PRIVATE_NETWORK_CHARACTERISTIC_UUID));
            statusCharacteristic =
                    wcmService.getCharacteristic(UUID.fromString(STATUS_CHARACTERISTIC_UUID));
            dubKeyDescriptor =
                    infoCharacteristic.getDescriptor(UUID.fromString(DUB_KEY_DESCRIPTOR_UUID));
            scdKeyDescriptor =
                    infoCharacteristic.getDescriptor(UUID.fromString(SCD_KEY_DESCRIPTOR_UUID));
            switch (phase) {
                case CONNECTING:
                    stopBleOperationTimer();
                    onConnected();
                    break;
                case GATHERING_INFO:
                    getDeviceInfo(infoCallback);
                    break;
                case SENDING_CREDS:
                    // requestDelay is stored in milliseconds, the method expects seconds
                    putPrivateCredentials(
                            maxRequestCount,
                            requestDelay / 1000,
                            serializedNetworkInfo,
                            activity,
                            selectedNetworkSsid,
                            credentialsSenderCallback);
                    break;
            }
        } else {
            Log.w(TAG, "GATT FAILED. STATUS: " + status);
        }
    }

    void getDeviceInfo(DeviceInfoCallback callback) {
        infoCallback = callback;
        phase = OnboardingPhase.GATHERING_INFO;
        clearNetworkData();
        restartBleOperationTimer(gatt);
        Log.d(TAG, "Reading device ID.");
        gatt.readDescriptor(deviceIdDescriptor);
    }

    void putPrivateCredentials(int sendingStatusRequestCount, int delaySeconds,
                               String serializedNetworkInfo, Activity activity, String ssid,
                               PrivateCredentialsSenderCallback callback) {
        selectedNetworkSsid = ssid;
        this.activity = activity;
        this.requestDelay = delaySeconds * 1000;
        maxRequestCount = sendingStatusRequestCount;
        this.serializedNetworkInfo = serializedNetworkInfo;
        credentialsSenderCallback = callback;
        requestCount = 0;
        isCredentialsSent = false;
        restartBleOperationTimer(gatt);
        phase = OnboardingPhase.SENDING_CREDS;
        enableCharacteristicNotification(gatt, privateNetworkCharacteristic);
        privateNetworkCharacteristic.setValue(serializedNetworkInfo + "\u0000");
        gatt.writeCharacteristic(privateNetworkCharacteristic);
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                clearNetworkData();
                writeValueToCharacteristic(gatt, KNOWN_NETWORKS_VALUE);
            }
        };
    }

    private void clearNetworkData() {
        isFirstPartRead = false;
        dataLength = 0;
        outputStream = new ByteArrayOutputStream();
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            switch (descriptor.getUuid().toString()) {
                case DEVICE_ID_DESCRIPTOR_UUID:
                    deviceId = new String(descriptor.getValue());
                    waitBeforeNextOperation(500);
                    Log.d(TAG, "Reading dub key.");
                    gatt.readDescriptor(dubKeyDescriptor);
                    break;
                case DUB_KEY_DESCRIPTOR_UUID:
                    dubKey = new String(descriptor.getValue());
                    waitBeforeNextOperation(500);
                    Log.d(TAG, "Reading scd key.");
                    gatt.readDescriptor(scdKeyDescriptor);
                    break;
                case SCD_KEY_DESCRIPTOR_UUID:
                    scdKey = new String(descriptor.getValue());
                    Log.i(TAG, String.format("Received device info. DEVICE_ID:%s", deviceId));
                    waitBeforeNextOperation(500);
                    enableCharacteristicNotification(gatt, statusCharacteristic);
                    writeValueToCharacteristic(gatt, CANDIDATE_NETWORKS_VALUE);
                    break;
            }
        } else {
            Log.e(TAG, "DESCRIPTOR_READ_FAILED. UUID: " + descriptor.getUuid() +
                    " STATUS: " + status);
        }
    }

    private void enableCharacteristicNotification(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "Notification enabled: "
                + gatt.setCharacteristicNotification(characteristic, true)
                + ". Characteristic: " + characteristic.getUuid().toString());
    }

    private void writeValueToCharacteristic(BluetoothGatt gatt, int value) {
        if (OnboardingPhase.SENDING_CREDS == phase) {
            requestCount++;
        }
        byte[] bytes = ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(value)
                .array();
        statusCharacteristic.setValue(bytes);
        Log.d(TAG, "Characteristic wrote: " + gatt.writeCharacteristic(statusCharacteristic));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "CHARACT_VALUE_WROTE - " + characteristic.getUuid());
        } else {
            Log.e(TAG, "WRITE_FAILED. STATUS: " + status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        switch (characteristic.getUuid().toString()) {
            case PRIVATE_NETWORK_CHARACTERISTIC_UUID:
                String value = characteristic.getStringValue(0);
                isCredentialsSent = true;
                credentialsSenderCallback.onCredentialsSent(value);
                Log.i(TAG, "Received value: " + value);
                waitBeforeNextOperation(500);
                enableCharacteristicNotification(gatt, statusCharacteristic);
                handler.post(runnable);
                break;
            case STATUS_CHARACTERISTIC_UUID:
                switch (phase) {
                    case GATHERING_INFO:
                        handleDataChunk(characteristic, NetworkType.CANDIDATE);
                        break;
                    case SENDING_CREDS:
                        handleDataChunk(characteristic, NetworkType.KNOWN);
                        break;
                }
        }
    }

    private void handleDataChunk(BluetoothGattCharacteristic characteristic,
                                 NetworkType networkType) {
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            readDataLength(data);
            printDataPart(data);
            writeChunkToOutputStream(data, networkType);
        }
    }

    // The first two bytes of the first chunk hold the payload length (little endian).
    private void readDataLength(byte[] dataPart) {
        if (!isFirstPartRead) {
            byte[] bytes = {dataPart[0], dataPart[1]};
            dataLength = ByteBuffer.wrap(bytes)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getShort();
            Log.i(TAG, "DATA_LENGTH: " + dataLength);
            isFirstPartRead = true;
        }
    }

    private void printDataPart(byte[] dataPart) {
        StringBuilder sb = new StringBuilder(dataPart.length);
        for (byte b : dataPart) {
            sb.append(String.format("%02X ", b));
        }
        Log.i(TAG, sb.toString());
    }

    private void writeChunkToOutputStream(byte[] dataPart, NetworkType networkType) {
        try {
            outputStream.write(dataPart);
            int streamLength = outputStream.size();
            Log.i(TAG, "STREAM_LENGTH: " + streamLength);
            // Complete once the stream holds the length prefix plus the announced payload.
            if (streamLength - 2 == dataLength) {
                NetworkParser networkParser = new NetworkParser(outputStream.toByteArray());
                switch (networkType) {
                    case CANDIDATE:
                        stopBleOperationTimer();
                        infoCallback.onInfoReceived(deviceId, scdKey, dubKey,
                                networkParser.getCandidateNetworks());
                        break;
                    case KNOWN:
                        checkStatus(networkParser.getKnownNetworks());
                        break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void checkStatus(List<DeviceKnownNetwork> networkList) {
        LogService logService = LogService.getLogService();
        Log.d(TAG, "Received device status");
        if (isCanceled) {
            return;
        }
        boolean isListContains = false;
        for (DeviceKnownNetwork network : networkList) {
            if (selectedNetworkSsid.equals(network.getSsid()) ||
                    selectedNetworkSsid.equals(network.getHexSsid())) {
                isListContains = true;
                logService.addLog(activity, LogEvent.DEBUG, String.format(
                        "BT_TRANSCEIVER. Found %s;status=%s;", selectedNetworkSsid, network.getStatus()));
                switch (network.getStatus()) {
                    case "PENDING":
                    case "RECEIVED":
                    case "NOT-FOUND":
                    case "UNUSED":
                        credentialsSenderCallback.onJoiningProcess();
                        requestStatusAgainIfAllowed(network.getStatus());
                        break;
                    case "JOINING":
                    case "DISCONNECTED":
                        credentialsSenderCallback.onJoiningProcess();
                        requestStatusAgainIfAllowed(network.getStatus());
                        break;
                    case "JOINED":
                        logService.addLog(activity, LogEvent.DEBUG, "BT_TRANSCEIVER. Connected to desired network.");
                        stopInteraction();
                        credentialsSenderCallback.onNetworkJoined();
                        gatt.disconnect();
                        break;
                    case "FAILED":
                        logService.addLog(activity, LogEvent.DEBUG, "BT_TRANSCEIVER. Failed to join");
                        stopInteraction();
                        credentialsSenderCallback.onNetworkJoiningFailed();
                        break;
                    default:
                        credentialsSenderCallback.onJoiningProcess();
                        requestStatusAgainIfAllowed(network.getStatus());
                        break;
                }
                break;
            }
        }
        if (!isListContains) {
            Log.i(TAG, "Known networks list doesn't contain: " + selectedNetworkSsid);
            logService.addLog(activity, LogEvent.DEBUG,
                    "BT_TRANSCEIVER. Known networks list doesn't contain: " + selectedNetworkSsid + ". Retrying.");
            credentialsSenderCallback.onJoiningProcess();
            requestStatusAgainIfAllowed("");
        }
    }

    private void requestStatusAgainIfAllowed(String status) {
        if (isCanceled) {
            stopInteraction();
            gatt.disconnect();
        } else if (requestCount >= maxRequestCount) {
            LogService.getLogService().addLog(activity, LogEvent.DEBUG, "BT_TRANSCEIVER. Failed to join");
            stopInteraction();
            checkJoiningStatus(status);
        } else {
            handler.postDelayed(runnable, requestDelay);
        }
    }

    private void stopInteraction() {
        stopBleOperationTimer();
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    private void checkJoiningStatus(String status) {
        if ("JOINING".equals(status) || "DISCONNECTED".equals(status)) {
            credentialsSenderCallback.onFailedToGetNetworkStatus();
            gatt.disconnect();
        } else {
            credentialsSenderCallback.onNetworkJoiningFailed();
        }
    }

    @Override
    void onBleOperationFailed() {
        switch (phase) {
            case CONNECTING:
                onFailedToConnect();
                break;
            case GATHERING_INFO:
                infoCallback.onBleOperationFailed();
                break;
            case SENDING_CREDS:
                if (isCredentialsSent) {
                    credentialsSenderCallback.onFailedToGetNetworkStatus();
                } else {
                    credentialsSenderCallback.onBleOperationFailed();
                }
                break;
        }
    }

    void cancel() {
        isCanceled = true;
        stopInteraction();
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    abstract void onConnected();

    abstract void onFailedToConnect();

    interface PrivateCredentialsSenderCallback {

        void onCredentialsSent(String response);

        void onJoiningProcess();

        void onNetworkJoined();

        void onNetworkJoiningFailed();

        void onFailedToGetNetworkStatus();

        void onBleOperationFailed();
    }

    interface DeviceInfoCallback {

        void onInfoReceived(String deviceId, String scdKey, String dubKey, List<WiFiNetwork> candidateNetworks);

        void onBleOperationFailed();
    }

    enum NetworkType {
        CANDIDATE,
        KNOWN,
    }

    private enum OnboardingPhase {
        CONNECTING,
        GATHERING_INFO,
        SENDING_CREDS,
    }
}
