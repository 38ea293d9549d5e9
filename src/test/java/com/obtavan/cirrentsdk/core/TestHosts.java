package com.obtavan.cirrentsdk.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obtavan.cirrentsdk.LocationService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CloudStandIn;

/** The phone's side of the tests: Robolectric's Wi-Fi and network, the stand-ins, the SDK's statics. */
final class TestHosts {
    private static CloudStandIn cloud;

    /** The cloud stand-in, empty; the SDK's cloud setting points at it from the first call on. */
    static CloudStandIn cloud() throws IOException {
        if (cloud == null) {
            cloud = CloudStandIn.start();
            System.setProperty("obtavan.cloud.url", cloud.url());
        }
        cloud.clear();
        return cloud;
    }

    /** The SDK keeps its services and throttles in static fields, which outlive a test. */
    static void resetSdk() {
        ReflectionHelpers.setStaticField(ObtavanService.class, "obtavanService", null);
        ReflectionHelpers.setStaticField(ObtavanService.class, "progressView", ObtavanService.getVoidProgressView());
        ReflectionHelpers.setStaticField(DeviceFinder.class, "lastSsid", null);
        ReflectionHelpers.setStaticField(DeviceFinder.class, "lastBssid", null);
        ReflectionHelpers.setStaticField(LocationService.class, "currentLocation", null);
        ReflectionHelpers.setStaticField(SoftApService.class, "softApService", null);
        ReflectionHelpers.setStaticField(BluetoothService.class, "bluetoothService", null);
        ReflectionHelpers.setStaticField(BluetoothOperator.class, "bluetoothOperator", null);
        ReflectionHelpers.setStaticField(SoftApService.class, "progressView", ObtavanService.getVoidProgressView());
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static WifiManager wifi() {
        return (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone is on that Wi-Fi network, which the system reports as connected. */
    static void connectToWifi(String ssid, String bssid) {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    static void disconnect() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    /** Scan results that hold these SSIDs. */
    static void networksAround(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (int i = 0; i < ssids.length; i++) {
            ScanResult result = new ScanResult();
            result.SSID = ssids[i];
            result.BSSID = "00:11:22:33:44:0" + i;
            result.capabilities = "[WPA2-PSK-CCMP][ESS]";
            results.add(result);
        }
        shadowOf(wifi()).setScanResults(results);
    }

    /** A URL of this machine that answers every GET with that status. */
    static String urlAnswering(int status) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Runs the main looper, its clock and its delayed tasks forward until the condition holds;
     * responses arrive on OkHttp's threads meanwhile.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1500);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
        }
    }
}
