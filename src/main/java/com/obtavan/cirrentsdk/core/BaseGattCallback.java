/*
 * Base for BLE GATT callbacks that guards a connection with a two-minute timer on the main looper;
 * when the timer fires it disconnects and calls the subclass's onBleOperationFailed. Only one
 * timer exists at a time, held in the handler and runnable fields. On connect it waits a second
 * and starts service discovery; on disconnect it stops the timer and then reconnects, fails or
 * closes by status. Subclasses use the package-private helpers to pause, reset the timer and
 * refresh the GATT cache.
 */
package com.obtavan.cirrentsdk.core;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressLint("NewApi")
abstract class BaseGattCallback extends BluetoothGattCallback {
    private final static String TAG = "BT_BASE_CALLBACK";

    private Handler timerHandler;
    private Runnable runnable;

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(TAG, "GATT status: " + status + "; newState: " + newState);
        // Does nothing if a timer is already running, so repeated state changes do not extend the
        // deadline; restartBleOperationTimer is needed for that.
        startBleOperationTimer(gatt);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "Connected to GATT server.");
            waitBeforeNextOperation(1000);
            Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAG, "Disconnected from GATT server.");
            stopBleOperationTimer();
            switch (status) {
                // Statuses 133 and 22 start a fresh timer and try to reconnect the same GATT
                // object without closing it or reporting failure.
                case 133:
                case 22:
                    startBleOperationTimer(gatt);
                    Log.i(TAG, "Reconnection initiated due to unknown Gatt error. Reconnection status: " + gatt.connect());
                    break;
                case 21:
                    onBleOperationFailed();
                    Log.i(TAG, "Connection has been interrupted by another side. GATT CLOSED");
                    gatt.close();
                    break;
                // Any other status closes the GATT without calling onBleOperationFailed.
                default:
                    Log.i(TAG, "GATT CLOSED");
                    gatt.close();
            }
        }
    }

    void waitBeforeNextOperation(int millis) {
        try {
            Log.d(TAG, "Waiting " + millis + "ms.");
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void startBleOperationTimer(final BluetoothGatt gatt) {
        if (timerHandler != null) {
            return;
        }
        timerHandler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            public void run() {
                Log.w(TAG, "Time limit exceeded. Disconnecting from GATT server.");
                gatt.disconnect();
                onBleOperationFailed();
            }
        };
        Log.i(TAG, "Starting BLE operation timer");
        // 120000 ms is the two-minute limit for the whole operation.
        timerHandler.postDelayed(runnable, 120000);
    }

    void stopBleOperationTimer() {
        if (timerHandler != null) {
            Log.i(TAG, "Stopping BLE operation timer");
            timerHandler.removeCallbacks(runnable);
            // Clearing the handler lets the next startBleOperationTimer create a new timer.
            timerHandler = null;
        }
    }

    void restartBleOperationTimer(BluetoothGatt gatt) {
        stopBleOperationTimer();
        startBleOperationTimer(gatt);
    }

    void refreshCache(BluetoothGatt gatt) {
        Method refresh = getRefreshMethod(gatt);
        if (refresh != null) {
            try {
                Log.i(TAG, "REFRESH_CALLED: " + refresh.invoke(gatt));
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    abstract void onBleOperationFailed();

    private Method getRefreshMethod(BluetoothGatt gatt) {
        Method refresh = null;
        try {
            // refresh is looked up by reflection as a public method; if it is absent, or invoking
            // it throws, the error is only logged.
            refresh = gatt.getClass().getMethod("refresh");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Can't get method refresh(). " + e.getMessage(), e);
        }
        return refresh;
    }
}
