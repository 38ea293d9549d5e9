/*
 * Finds a Bluetooth LE device whose advertised name starts with a configured prefix and opens a
 * GATT connection to it, reporting progress through a status callback. One shared instance keeps
 * the adapter, scanner, chosen scan type, timeout handler and last found device between calls. A
 * later findAndConnect after a match therefore connects directly without scanning. Otherwise it
 * arms a 40-second timeout, then starts the legacy adapter scan or the scanner-based scan
 * depending on API level. The first matching result stops the scan, cancels the timeout, remembers
 * the device and connects, and cancel undoes whichever of these steps has happened.
 */
package com.obtavan.cirrentsdk.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("NewApi")
class BluetoothOperator implements Cancelable {
    private static final String TAG = "BLUETOOTH_SERVICE";

    /**
     * Created on the first getBluetoothOperator call and reused afterwards, so every instance
     * field below persists from one operation to the next.
     */
    private static BluetoothOperator bluetoothOperator;
    private static LogService logService;
    /**
     * Static and shared by both scan types; each result's device name is matched with startsWith,
     * so the match is case-sensitive and anchored at the start of the name.
     */
    private static String wcmBlePrefix = "";
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Holds the connection returned by connectGatt; the timeout runnable and cancel disconnect it
     * when it is set.
     */
    private BluetoothGatt gatt;
    private Handler handler;
    private Runnable runnable;
    /**
     * Set on the first match; while it is non-null, findAndConnect skips scanning, and nothing in
     * this class sets it back to null.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Set by the timeout runnable and reset at the start of each findAndConnect, so a match
     * arriving after the timeout does not connect.
     */
    private boolean isInterruptedByTimeout;
    private ScanCallback postLollipopScanCallback;
    private BluetoothAdapter.LeScanCallback preLollipopScanCallback;
    /**
     * Records which scan was started so stopScan calls the matching stop method; it stays null
     * until the first scan, which cancel checks for.
     */
    private ScanType scanType;

    /**
     * Also fetches the log service once, so every path below can log through it.
     */
    static BluetoothOperator getBluetoothOperator() {
        if (bluetoothOperator == null) {
            bluetoothOperator = new BluetoothOperator();
        }

        if (logService == null) {
            logService = LogService.getLogService();
        }

        return bluetoothOperator;
    }

    /**
     * The prefix is static, so it applies to every scan started after this call.
     */
    BluetoothOperator setPrefix(String prefix) {
        wcmBlePrefix = prefix;
        return bluetoothOperator;
    }

    /**
     * Checks run in order: BLE support (API 18 plus the system feature), then the adapter's
     * presence and enabled state. Each failure reports once through statusCallback and returns
     * without scanning, so at most one of those two callbacks fires per call.
     */
    void findAndConnect(final Context context, final BluetoothServiceStatusCallback statusCallback,
                                    final BluetoothGattCallback gattCallback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            logService.addLog(context, LogEvent.DEBUG, "API is too old or BLE is not supported.");
            statusCallback.onBleNotSupported();
            Log.w(TAG, "API is too old or BLE is not supported.");
            return;
        }

        // Cleared before either path, so a timeout from an earlier attempt does not block this
        // connection.
        isInterruptedByTimeout = false;
        createBluetoothAdapter(context);

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            logService.addLog(context, LogEvent.DEBUG, "Bluetooth adapter is disabled");
            statusCallback.onBluetoothDisabled();
            Log.w(TAG, "Bluetooth adapter is disabled");
            return;
        }

        // A cached device reports onDeviceFound immediately and connects with no timeout armed.
        if (bluetoothDevice != null) {
            connectWithoutScanning(context, statusCallback, gattCallback);
        } else {
            // The timer is armed before the scan starts, so even a result delivered at once finds
            // a runnable to remove.
            startScanTimer(context, statusCallback);
            startAppropriateScan(context, statusCallback, gattCallback);
            Log.i(TAG, "Starting to scan BLE devices. Type: " + scanType.name());
        }
    }

    /**
     * When no BluetoothManager is available, bluetoothAdapter keeps whatever value it already had.
     */
    private void createBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            Log.w(TAG, "Adapter is enabled: " + bluetoothAdapter.isEnabled());
        }
    }

    private void connectWithoutScanning(Context context, BluetoothServiceStatusCallback statusCallback,
                                BluetoothGattCallback gattCallback) {
        statusCallback.onDeviceFound();

        String log = String.format("Initializing a connection with device that was found earlier; name=%s; address=%s",
                bluetoothDevice.getName(), bluetoothDevice.getAddress());
        logService.addLog(context, LogEvent.DEBUG, log);

        connectToDevice(context, bluetoothDevice, gattCallback);
    }

    private void startScanTimer(final Context context, final BluetoothServiceStatusCallback statusCallback) {
        // A Handler built without an explicit Looper binds to the calling thread's looper, so
        // findAndConnect must run on a thread that has one, and the timeout runs on that thread.
        handler = new Handler();

        runnable = new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                // Set first so a match that races in after the timeout skips connectToDevice.
                isInterruptedByTimeout = true;
                stopScan();

                if (gatt != null) {
                    gatt.disconnect();
                }

                logService.addLog(context, LogEvent.DEBUG, "Scanning has been interrupted by timeout");
                statusCallback.onScanFailed();
            }
        };

        // 40 * 1000 = 40000 ms, so onScanFailed fires 40 seconds after scanning starts unless a
        // match, a scanner error or cancel removes the runnable first.
        handler.postDelayed(runnable, 40 * 1000);
    }

    /**
     * Dispatches on scanType, so it must only run after startAppropriateScan has assigned it; a
     * switch on a null enum throws NullPointerException.
     */
    private void stopScan() {
        switch (scanType) {
            case PRE_LOLLIPOP:
                Log.i(TAG, "Stopping PreLollipopScan");
                bluetoothAdapter.stopLeScan(preLollipopScanCallback);
                break;

            case POST_LOLLIPOP:
                Log.i(TAG, "Stopping PostLollipopScan");
                bluetoothLeScanner.stopScan(postLollipopScanCallback);
                break;
        }
    }

    private void startAppropriateScan(final Context context, final BluetoothServiceStatusCallback statusCallback,
                                final BluetoothGattCallback gattCallback) {
        // API 21 is the split: below it the adapter's LeScanCallback API is used, and from 21 up
        // the BluetoothLeScanner API.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            logService.addLog(context, LogEvent.DEBUG, "Starting PreLollipop scan(sdk < 21)");
            scanType = ScanType.PRE_LOLLIPOP;
            startPreLollipopBleScan(context, statusCallback, gattCallback);
        } else {
            logService.addLog(context, LogEvent.DEBUG, "Starting PostLollipop scan(sdk > 21)");
            scanType = ScanType.POST_LOLLIPOP;
            startPostLollipopBleScan(context, statusCallback, gattCallback);
        }

        String log = "Searching device with prefix: [" + wcmBlePrefix + "]";
        logService.addLog(context, LogEvent.DEBUG, log);
        Log.i(TAG, log);
    }

    private void startPreLollipopBleScan(final Context context, final BluetoothServiceStatusCallback statusCallback,
                                      final BluetoothGattCallback gattCallback) {
        preLollipopScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String deviceName = device.getName();
                String log = String.format("Found device: address=%s,name=%s", device.getAddress(), deviceName);
                logService.addLog(context, LogEvent.DEBUG, log);
                Log.i(TAG, log);

                // Devices without a cached name give null and are skipped; with prefix "ABC",
                // "ABC-12" matches and "XABC" does not.
                if (deviceName != null && deviceName.startsWith(wcmBlePrefix)) {
                    // Stops the scan from inside the callback so no further results arrive;
                    // handleFoundDevice then calls stopScan again.
                    bluetoothAdapter.stopLeScan(this);

                    final String deviceFoundLog = "Device has been detected. " + log;
                    logService.addLog(context, LogEvent.DEBUG, deviceFoundLog);

                    handleFoundDevice(device, statusCallback, context, gattCallback);
                }
            }
        };

        bluetoothAdapter.startLeScan(preLollipopScanCallback);
    }

    private void startPostLollipopBleScan(final Context context, final BluetoothServiceStatusCallback statusCallback,
                                       final BluetoothGattCallback gattCallback) {
        // Fetched only after the adapter has been confirmed enabled in findAndConnect.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        postLollipopScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String deviceName = device.getName();
                String log = String.format("Found device: address=%s,name=%s", device.getAddress(), deviceName);

                logService.addLog(context, LogEvent.DEBUG, log);
                Log.i(TAG, log);

                if (deviceName != null && deviceName.startsWith(wcmBlePrefix)) {
                    bluetoothLeScanner.stopScan(this);

                    String deviceFoundLog = "Device has been detected. " + log;
                    logService.addLog(context, LogEvent.DEBUG, deviceFoundLog);

                    handleFoundDevice(device, statusCallback, context, gattCallback);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Removing the timer keeps onScanFailed from being reported a second time 40
                // seconds later.
                handler.removeCallbacks(runnable);
                statusCallback.onScanFailed();
                Log.e(TAG, "SCAN_ERROR(error code: " + errorCode + ")");

                final String log = "PostLollipop scan failed; errorCode: " + errorCode;
                logService.addLog(context, LogEvent.DEBUG, log);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {}
        };

        // Low latency spends more power for the fastest discovery inside the 40-second window.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // A null filter list reports every advertiser, and the name check in onScanResult does the
        // filtering.
        bluetoothLeScanner.startScan(null, scanSettings, postLollipopScanCallback);
    }

    private void handleFoundDevice(BluetoothDevice device,
                                   BluetoothServiceStatusCallback statusCallback,
                                   Context context,
                                   BluetoothGattCallback gattCallback) {
        // scanType is assigned before the scan starts, since a result may arrive while it starts.
        stopScan();
        // Removing the timeout before connecting keeps it from disconnecting the new connection
        // and reporting onScanFailed.
        handler.removeCallbacks(runnable);
        // Cached so later findAndConnect calls skip scanning and connect straight away.
        bluetoothDevice = device;
        statusCallback.onDeviceFound();

        connectToDevice(context, device, gattCallback);
    }

    private void connectToDevice(Context context, BluetoothDevice device, BluetoothGattCallback gattCallback) {
        // Covers a match handled after the timeout has already reported failure.
        if (isInterruptedByTimeout) {
            return;
        }

        // The public connectGatt overload taking a transport exists from API 23; TRANSPORT_LE
        // requests an LE link even for devices that also support classic Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            logService.addLog(context, LogEvent.DEBUG, "Connecting to device(sdk > 22)");
            // autoConnect false asks for a direct connection attempt rather than a background one
            // that waits for the device to appear.
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            logService.addLog(context, LogEvent.DEBUG, "Connecting to device(sdk < 23)");
            callHiddenConnectGattMethod(context, device, gattCallback);
        }
    }

    // Calls connectGatt with a transport argument through reflection on older API levels
    private void callHiddenConnectGattMethod(Context context, BluetoothDevice device, BluetoothGattCallback gattCallback) {
        Method connectGattMethod = getConnectGattMethod(device);

        if (connectGattMethod != null) {
            try {
                // Passes the same arguments as the public API 23 call in connectToDevice.
                gatt = (BluetoothGatt) connectGattMethod.invoke(device,
                        context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                return;
            } catch (IllegalAccessException iae) {
                Log.e(TAG, iae.getMessage(), iae);
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, iae.getMessage(), iae);
            } catch (InvocationTargetException ite) {
                Log.e(TAG, ite.getMessage(), ite);
            }
        }
        // Without the hidden overload, the plain one connects, so the caller still learns the result.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    /**
     * Returns null when the overload does not exist, and the caller then connects without a transport.
     */
    private Method getConnectGattMethod(BluetoothDevice device) {
        Method connectGattMethod = null;
        try {
            connectGattMethod = device.getClass().getMethod("connectGatt", Context.class,
                    boolean.class, BluetoothGattCallback.class, int.class);
        } catch (NoSuchMethodException nsme) {
            Log.e(TAG, "Can't get method connectGatt(). " + nsme.getMessage(), nsme);
        }

        return connectGattMethod;
    }

    /**
     * Each step checks its own state, so cancel works before any scan, during a scan or after a
     * connection. It leaves bluetoothDevice set, so the next findAndConnect still connects without
     * scanning.
     */
    @Override
    public void cancel() {
        Log.i(TAG, "Canceling BT operation");
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }

        if (scanType != null) {
            stopScan();
        }

        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Chosen by API level in startAppropriateScan and read by stopScan.
     */
    private enum ScanType {
        PRE_LOLLIPOP,
        POST_LOLLIPOP
    }

    /**
     * onDeviceFound fires when a device is chosen, whether cached or newly matched; onScanFailed
     * fires on the 40-second timeout or a scanner start error.
     */
    interface BluetoothServiceStatusCallback {
        void onBleNotSupported();
        void onBluetoothDisabled();
        void onDeviceFound();
        void onScanFailed();
    }
}
