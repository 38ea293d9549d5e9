package com.obtavan.cirrentsdk.core;

import static com.obtavan.cirrentsdk.core.TestHosts.context;
import static com.obtavan.cirrentsdk.core.TestHosts.until;
import static com.obtavan.cirrentsdk.core.TestHosts.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obtavan.cirrentsdk.CommonErrorCallback;
import com.obtavan.cirrentsdk.ObtavanProgressView;
import com.obtavan.cirrentsdk.net.model.WiFiNetwork;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;
import java.util.List;

import standin.Device;
import standin.SoftApDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoftApServiceTest.SwitchingWifi.class)
public class SoftApServiceTest {
    /**
     * The soft AP SSID the service is asked to join. Joining fails when a scan does not list it,
     * as the second test shows.
     */
    private static final String SOFT_AP = "Device-AP";

    /** The phone's Wi-Fi: the connection switches to a configured network once it is enabled. */
    @Implements(WifiManager.class)
    public static class SwitchingWifi extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            // The connection moves only for an id that addNetwork returned. An unknown id leaves
            // the connection as it was and just delegates.
            WifiConfiguration configuration = getWifiConfiguration(netId);
            if (configuration != null) {
                WifiInfo info = ShadowWifiInfo.newInstance();
                // Android stores configured SSIDs in double quotes, as the setup's "\"home\""
                // shows. Stripping them gives the bare SSID that getCurrentSsid is compared
                // against.
                shadowOf(info).setSSID(configuration.SSID.replace("\"", ""));
                shadowOf(info).setNetworkId(netId);
                setConnectionInfo(info);
            }
            return super.enableNetwork(netId, attemptConnect);
        }

        /** While Wi-Fi is off, there is no list of configured networks. */
        @Implementation
        @Override
        protected List<WifiConfiguration> getConfiguredNetworks() {
            return isWifiEnabled() ? super.getConfiguredNetworks() : null;
        }
    }

    private final Device device = new Device("dev-a", "app-1");
    private SoftApDeviceStandIn softAp;
    private SoftApService service;
    private final CommonErrorCallback errors = new Recorder().as(CommonErrorCallback.class);

    @Before
    public void setUp() throws Exception {
        TestHosts.resetSdk();
        device.dubKey = "dub-1";
        device.passwords.put("home", "correct horse");
        device.passwords.put("office", "battery staple");
        softAp = SoftApDeviceStandIn.start(device);
        System.setProperty("obtavan.softap.port", String.valueOf(softAp.port()));
        TestHosts.connectToWifi("home", "aa:bb:cc:dd:ee:01");
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"home\"";
        // Adding and enabling "home" gives it a network id. connectToDeviceViaSoftAp records that
        // id as the previous network, and leaveSoftApNetwork later enables it to return.
        wifi().enableNetwork(wifi().addNetwork(home), true);
        // Both networks are visible to the scan, so the soft AP can be found.
        TestHosts.networksAround("home", SOFT_AP);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1
        shadowOf(wifi()).setDhcpInfo(dhcp);
        service = SoftApService.getSoftApService();
    }

    @After
    public void tearDown() {
        softAp.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void onboardsTheDeviceThroughItsSoftAp() throws Exception {
        joinSoftAp("onDeviceConnectedSuccessfully");
        assertEquals(SOFT_AP, new NetUtils(context()).getCurrentSsid());

        Recorder info = new Recorder();
        service.getDeviceInfoViaSoftAp(context(), info.as(SoftApService.SoftApDeviceInfoCallback.class), errors);
        // getDeviceInfoViaSoftAp chains two requests, device info and then device status, and
        // reports only after both succeed.
        until(() -> info.has("onDeviceInfoReceived"));
        SoftApDeviceInfo deviceInfo = (SoftApDeviceInfo) info.args("onDeviceInfoReceived")[0];
        assertEquals(Arrays.asList("dev-a", "dub-1"), Arrays.asList(deviceInfo.getDeviceId(), deviceInfo.getDubKey()));
        List<WiFiNetwork> candidates = (List<WiFiNetwork>) info.args("onDeviceInfoReceived")[1];
        assertEquals(2, candidates.size());

        for (WiFiNetwork candidate : candidates) {
            String ssid = candidate.getSsid();
            String password = ssid.equals("home") ? "correct horse" : "wrong";
            Recorder sent = new Recorder();
            service.putPrivateCredentialsViaSoftAp(context(), false, candidate, password,
                    sent.as(ObtavanService.CredentialsCallback.class), errors);
            until(() -> sent.has("onCredentialsSent"));
            String credentialId = (String) sent.args("onCredentialsSent")[0];
            assertEquals(credentialId, device.knownNetworks.get(device.knownNetworks.size() - 1).credentialId);
            assertTrue(device.knownNetworks.get(device.knownNetworks.size() - 1).keyWasEncrypted);

            Recorder status = new Recorder();
            service.checkDeviceJoiningStatusViaSoftAp(context(), candidate, credentialId,
                    status.as(SoftApService.SoftApJoiningStatusCallback.class), errors);
            String end = ssid.equals("home") ? "onNetworkJoined" : "onNetworkJoiningFailed";
            until(() -> status.has(end));
            assertEquals(Arrays.asList("onJoiningProcess", "onJoiningProcess", end), status.calls());
        }

        // The leave step checks internet access against this URL. A 200 answer counts as
        // reachable.
        System.setProperty("obtavan.internet.check.url", TestHosts.urlAnswering(200));
        Recorder left = new Recorder();
        service.leaveSoftApNetwork(context(), left.as(SoftApService.InternetConnectionCallback.class));
        until(() -> !left.calls().isEmpty());
        assertEquals(Arrays.asList("onReturnedToNetworkWithInternet"), left.calls());
        // Leaving enabled the remembered "home" network id, and the shadow switched the connection
        // back to it.
        assertEquals("home", new NetUtils(context()).getCurrentSsid());
    }

    @Test
    public void reportsASoftApNotFoundDroppedOrLeftWithoutInternet() throws Exception {
        TestHosts.networksAround("home");
        joinSoftAp("onConnectionFailed");

        TestHosts.networksAround("home", SOFT_AP);
        joinSoftAp("onDeviceConnectedSuccessfully");
        // The phone is moved off the soft AP before the status check. The checker sees the current
        // SSID differ from the soft AP it joined and reports only onDroppedSoftApNetwork.
        TestHosts.connectToWifi("home", "aa:bb:cc:dd:ee:01");
        Recorder status = new Recorder();
        service.checkDeviceJoiningStatusViaSoftAp(context(), new WiFiNetwork("", "home"), "cred-1",
                status.as(SoftApService.SoftApJoiningStatusCallback.class), errors);
        until(() -> !status.calls().isEmpty());
        assertEquals(Arrays.asList("onDroppedSoftApNetwork"), status.calls());

        // A 503 from the check URL makes the leave step report failure, even though Wi-Fi switched
        // back.
        System.setProperty("obtavan.internet.check.url", TestHosts.urlAnswering(503));
        Recorder left = new Recorder();
        service.leaveSoftApNetwork(context(), left.as(SoftApService.InternetConnectionCallback.class));
        until(() -> !left.calls().isEmpty());
        assertEquals(Arrays.asList("onFailedToReturnToNetworkWithInternet"), left.calls());

        // With Wi-Fi off, the soft AP can't be added and no configured network is listed.
        wifi().setWifiEnabled(false);
        // Together with the shadow's null list while Wi-Fi is off, joining then has no way to
        // configure the soft AP and must fail.
        shadowOf(wifi()).setAddNetworkFailure();
        joinSoftAp("onConnectionFailed");
    }

    @Test
    public void joiningTheSoftApAgainStillLeavesForTheUsersNetwork() throws Exception {
        joinSoftAp("onDeviceConnectedSuccessfully");
        joinSoftAp("onDeviceConnectedSuccessfully");
        System.setProperty("obtavan.internet.check.url", TestHosts.urlAnswering(200));
        Recorder left = new Recorder();
        service.leaveSoftApNetwork(context(), left.as(SoftApService.InternetConnectionCallback.class));
        until(() -> !left.calls().isEmpty());
        assertEquals("home", new NetUtils(context()).getCurrentSsid());
    }

    @Test
    public void aStatusPollThatGivesUpStopsItsProgress() throws Exception {
        joinSoftAp("onDeviceConnectedSuccessfully");
        Recorder progress = new Recorder();
        // setProgressView wraps the recorder in a DialogCountDownWrapper. Any view set earlier is
        // force-stopped first.
        service.setProgressView(progress.as(ObtavanProgressView.class));
        Recorder status = new Recorder();
        service.checkDeviceJoiningStatusViaSoftAp(context(), new WiFiNetwork("", "home"), "cred-1",
                status.as(SoftApService.SoftApJoiningStatusCallback.class), errors);
        until(() -> progress.calls().size() == 2);
        assertEquals(Arrays.asList("showProgress", "stopProgress"), progress.calls());
        // Eleven callbacks: one per retry at the service's limit of ten, then the final
        // onNetworkJoiningFailed.
        assertEquals(11, status.calls().size());
        assertEquals("onNetworkJoiningFailed", status.calls().get(10));
    }

    private void joinSoftAp(String expected) throws InterruptedException {
        // Starts a join and waits for the first connection callback. The assertion also fails if
        // more than one callback was recorded by then.
        Recorder connection = new Recorder();
        service.connectToDeviceViaSoftAp(context(), SOFT_AP, connection.as(SoftApService.SoftApDeviceConnectionCallback.class));
        until(() -> !connection.calls().isEmpty());
        assertEquals(Arrays.asList(expected), connection.calls());
    }
}
