/*
 * Drives the BluetoothService singleton against a Robolectric activity whose app holds the scan
 * and connect permissions, whose package manager reports BLE, and whose default adapter is on. A
 * Device advertised as "WCM-1234" answers the service's reads and writes. Each Recorder captures
 * the callback methods the service invokes, so assertions compare ordered lists of method names.
 * The first test is a single session run in order (connect, read info, send credentials, send
 * again, reconnect, fail, run out of status reads, cancel), so each step depends on the state the
 * one before left. The second test walks through the reasons a connection is refused.
 */
package com.obtavan.cirrentsdk.core;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.os.Looper.getMainLooper;
import static com.obtavan.cirrentsdk.core.TestHosts.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.pm.PackageManager;

import com.obtavan.cirrentsdk.net.model.WiFiNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BluetoothDeviceStandIn;
import standin.Device;
import standin.Network;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    /**
     * Each credential written to the device is appended to its knownNetworks list, which is why
     * later assertions read entries 0 and 1.
     */
    private final Device device = new Device("dev-a", "app-1");
    private Activity activity;
    private BluetoothService service;

    @Before
    public void setUp() {
        TestHosts.resetSdk();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both permissions, the LE feature and an enabled adapter together let connect reach the
        // device; reportsWhyItCannotConnect undoes the last two in turn to get each refusal.
        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device.dubKey = "dub-1";
        // Only the matching password makes the device join: "correct horse" joins "home", while
        // "wrong" sent for "office" fails.
        device.passwords.put("home", "correct horse");
        device.passwords.put("office", "battery staple");
        service = BluetoothService.getBluetoothService();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onboardsTheDeviceOverBluetooth() throws Exception {
        BluetoothDeviceStandIn.advertise(activity, "WCM-1234", device);
        assertTrue(service.isBleSupported(activity));
        // The "WCM" passed by connect finds the device advertised as "WCM-1234".
        connect("onDeviceConnectedSuccessfully");

        Recorder info = new Recorder();
        service.getDeviceInfoViaBluetooth(activity, info.as(BluetoothService.BluetoothDeviceInfoCallback.class));
        until(() -> info.has("onInfoReceived"));
        assertEquals("dev-a", info.args("onInfoReceived")[0]);
        List<String> ssids = new ArrayList<>();
        for (WiFiNetwork network : (List<WiFiNetwork>) info.args("onInfoReceived")[1]) {
            ssids.add(network.getSsid());
        }
        assertEquals(Arrays.asList("home", "office"), ssids);
        // A second info read on the same connection is answered as well, so the recorder ends with
        // two onInfoReceived calls and the link is still usable.
        service.getDeviceInfoViaBluetooth(activity, info.as(BluetoothService.BluetoothDeviceInfoCallback.class));
        until(() -> info.calls().size() > 1);
        assertEquals(Arrays.asList("onInfoReceived", "onInfoReceived"), info.calls());
        WiFiNetwork home = ((List<WiFiNetwork>) info.args("onInfoReceived")[1]).get(0);

        // These timings give the status poll enough room to see the join; lowering them to 1, 1
        // later makes the same join end without a status.
        service.setBluetoothDeviceStatusTimings(2, 3);
        Recorder joined = new Recorder();
        service.putPrivateCredentialsViaBluetooth(false, activity, home, "correct horse",
                joined.as(BluetoothService.BluetoothCredentialsSenderCallback.class));
        until(() -> joined.has("onConnectedToPrivateNetwork"));
        Network received = device.knownNetworks.get(0);
        assertEquals(Arrays.asList("onCredentialsSent", "onConnectedToPrivateNetwork"), joined.calls());
        // The id passed to onCredentialsSent is the one the device stored, and the key arrived
        // encrypted yet holds the password that was sent.
        assertEquals(received.credentialId, joined.args("onCredentialsSent")[0]);
        assertTrue(received.keyWasEncrypted);
        assertEquals("correct horse", received.key);

        // Joining ends the connection, so the device answers no further send.
        Recorder unanswered = new Recorder();
        service.putPrivateCredentialsViaBluetooth(false, activity, home, "correct horse",
                unanswered.as(BluetoothService.BluetoothCredentialsSenderCallback.class));
        // The wait is for any call, because this send produces a timeout and nothing else.
        until(() -> !unanswered.calls().isEmpty());
        assertEquals(Arrays.asList("onOperationTimeLimitExceeded"), unanswered.calls());

        // The device found earlier is connected again without a scan.
        connect("onDeviceConnectedSuccessfully");
        Recorder failed = new Recorder();
        // This overload takes the flags, password and SSID as strings in place of a WiFiNetwork.
        service.putPrivateCredentialsViaBluetooth(false, activity, "[WPA2-PSK-CCMP][ESS]", "wrong", "office",
                failed.as(BluetoothService.BluetoothCredentialsSenderCallback.class));
        until(() -> failed.calls().size() > 1);
        assertEquals(Arrays.asList("onCredentialsSent", "onNetworkJoiningFailed"), failed.calls());
        assertEquals("wrong", device.knownNetworks.get(1).key);
        // The credentials that were written never reach the system log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log message doubles as the assertion text, so a failure shows the offending
            // entry.
            assertTrue(item.msg, !item.msg.contains("pre_shared_key"));
        }

        // With one status read allowed, a network still joining ends without a status.
        service.setBluetoothDeviceStatusTimings(1, 1);
        Recorder unknown = new Recorder();
        service.putPrivateCredentialsViaBluetooth(false, activity, home, "correct horse",
                unknown.as(BluetoothService.BluetoothCredentialsSenderCallback.class));
        until(() -> unknown.calls().size() > 1);
        assertEquals(Arrays.asList("onCredentialsSent", "onFailedToGetNetworkStatus"), unknown.calls());

        connect("onDeviceConnectedSuccessfully");
        // Cancelling straight after starting the send, then running 30 seconds of main-looper time
        // so any delayed timeout would fire, must leave the recorder empty.
        Recorder cancelled = new Recorder();
        service.putPrivateCredentialsViaBluetooth(false, activity, home, "correct horse",
                cancelled.as(BluetoothService.BluetoothCredentialsSenderCallback.class));
        service.cancelAllTasks();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(cancelled.calls().isEmpty());
    }

    @Test
    public void reportsWhyItCannotConnect() throws Exception {
        Recorder info = new Recorder();
        service.getDeviceInfoViaBluetooth(activity, info.as(BluetoothService.BluetoothDeviceInfoCallback.class));
        // This is checked without waiting, so the refusal is delivered during the call itself.
        assertEquals(Arrays.asList("onConnectionIsNotEstablished"), info.calls());

        // Nothing is advertised in this test, so the scan finds no device.
        connect("onFailedToFindDevice");

        Recorder failedScan = new Recorder();
        service.connectToDeviceViaBluetooth("WCM", activity,
                failedScan.as(BluetoothService.BluetoothDeviceConnectionCallback.class));
        // Every scan callback registered with the shadowed LE scanner is failed, then 60 seconds
        // of looper time pass; the assertion shows the failure is reported just once.
        for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(Arrays.asList("onFailedToFindDevice"), failedScan.calls());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // LE is still supported here, so the refusal is for the disabled adapter.
        connect("onBluetoothDisabled");

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertTrue(!service.isBleSupported(activity));
        // The adapter is still off, so a missing LE feature is reported ahead of a disabled
        // adapter.
        connect("onBleNotSupported");
    }

    /**
     * Starts a connection to "WCM" with a fresh recorder, waits for the first callback, and
     * requires it to be the only one and to equal expected.
     */
    private void connect(String expected) throws InterruptedException {
        Recorder connection = new Recorder();
        service.connectToDeviceViaBluetooth("WCM", activity,
                connection.as(BluetoothService.BluetoothDeviceConnectionCallback.class));
        until(() -> !connection.calls().isEmpty());
        assertEquals(Arrays.asList(expected), connection.calls());
    }
}
