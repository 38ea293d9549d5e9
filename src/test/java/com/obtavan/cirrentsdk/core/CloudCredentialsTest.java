/*
 * Tests the cloud side of sending credentials with ObtavanService: credentials are put for a
 * device, then checkDeviceJoiningStatus polls that device's known-network status and reports each
 * stage to a JoiningStatusCallback. setUp registers "manage-token" with the cloud from TestHosts
 * and adds a device "dev-a" under "app-1", which joins "home" or "office" only with the matching
 * password. It also connects the phone's Wi-Fi to "home". Recorders capture both callback and
 * progress-view calls, so each test asserts their exact order, including one show and one stop of
 * the progress view per poll.
 */
package com.obtavan.cirrentsdk.core;

import static android.os.Looper.getMainLooper;
import static com.obtavan.cirrentsdk.core.TestHosts.context;
import static com.obtavan.cirrentsdk.core.TestHosts.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.obtavan.cirrentsdk.CommonErrorCallback;
import com.obtavan.cirrentsdk.ObtavanProgressView;
import com.obtavan.cirrentsdk.net.model.WiFiNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.CloudStandIn;
import standin.Device;
import standin.Network;

@RunWith(RobolectricTestRunner.class)
public class CloudCredentialsTest {
    private Device device;
    private ObtavanService service;
    /**
     * Nothing keeps this recorder, so errors sent here go unchecked; the test that expects a
     * failure passes its own recorder instead.
     */
    private final CommonErrorCallback errors = new Recorder().as(CommonErrorCallback.class);

    @Before
    public void setUp() throws Exception {
        TestHosts.resetSdk();
        CloudStandIn cloud = TestHosts.cloud();
        cloud.tokens.put("manage-token", "");
        device = new Device("dev-a", "app-1");
        device.passwords.put("home", "correct horse");
        device.passwords.put("office", "battery staple");
        cloud.devices.put("dev-a", device);
        // FindDevicesTest shows that a phone with no network connection fails with "Not connected
        // to network", so setUp connects it first.
        TestHosts.connectToWifi("home", "aa:bb:cc:dd:ee:01");
        service = ObtavanService.getObtavanService();
    }

    @Test
    public void privateCredentialsGoEncryptedAndTheDeviceJoinsWithTheRightPassword() throws Exception {
        WiFiNetwork home = network("home");
        String credentialId = sendPrivateCredentials(home, "correct horse");
        // The device stored the credential under the returned id, and the key arrived encrypted
        // yet still holds the password that was sent.
        Network received = device.knownNetworks.get(0);
        assertTrue(received.keyWasEncrypted);
        assertEquals("correct horse", received.key);
        assertEquals(credentialId, received.credentialId);

        Recorder status = new Recorder();
        service.checkDeviceJoiningStatus(context(), "app-1", "dev-a", "manage-token", home, credentialId,
                status.as(ObtavanService.JoiningStatusCallback.class), errors);
        until(() -> status.has("onNetworkJoined"));
        // A fresh credential passes through three reported stages before the poll ends.
        assertEquals(Arrays.asList("onCredentialsReceived", "onJoining", "onNetworkJoined"), status.calls());
    }

    @Test
    public void aJoinedNetworkThatNamesNoSourceIsJoined() throws Exception {
        // The network is already JOINED and names no source, so the poll reports the join straight
        // away with no earlier stages.
        device.knownNetworks.add(new Network("home", "cred-1", null, "JOINED"));
        Recorder status = new Recorder();
        // This overload takes the SSID as a string instead of a WiFiNetwork.
        service.checkDeviceJoiningStatus(context(), "app-1", "dev-a", "manage-token", "home", "cred-1",
                status.as(ObtavanService.JoiningStatusCallback.class), errors);
        until(() -> !status.calls().isEmpty());
        assertEquals(Arrays.asList("onNetworkJoined"), status.calls());
    }

    @Test
    public void theWrongPasswordOrThePollLimitEndsInFailure() throws Exception {
        WiFiNetwork office = network("office");
        String credentialId = sendPrivateCredentials(office, "wrong");
        Recorder status = new Recorder();
        service.checkDeviceJoiningStatus(context(), "app-1", "dev-a", "manage-token", office, credentialId,
                status.as(ObtavanService.JoiningStatusCallback.class), errors);
        until(() -> status.has("onNetworkJoiningFailed"));
        assertEquals(Arrays.asList("onCredentialsReceived", "onJoining", "onNetworkJoiningFailed"), status.calls());
        // The failure callback gets false and the credential id as its two arguments.
        assertEquals(Arrays.asList(false, credentialId), Arrays.asList(status.args("onNetworkJoiningFailed")));

        Recorder progress = new Recorder();
        service.setProgressView(progress.as(ObtavanProgressView.class));
        Recorder unknown = new Recorder();
        // "no-such-id" matches no known network, so the poll never sees a final status and runs to
        // its limit, giving 21 callbacks with the twentieth being onJoining.
        service.checkDeviceJoiningStatus(context(), "app-1", "dev-a", "manage-token", "office", "no-such-id",
                unknown.as(ObtavanService.JoiningStatusCallback.class), errors);
        // The end of the poll is detected by the second progress call, stopProgress, because no
        // single callback name marks it.
        until(() -> progress.calls().size() == 2);
        List<String> calls = unknown.calls();
        assertEquals(21, calls.size());
        assertEquals("onJoining", calls.get(19));
        assertEquals(Arrays.asList("showProgress", "stopProgress"), progress.calls());
    }

    @Test
    public void aRefusedTokenOrAFailedStatusReadEndsThePollAndItsProgress() throws Exception {
        Recorder progress = new Recorder();
        service.setProgressView(progress.as(ObtavanProgressView.class));
        Recorder refused = new Recorder();
        // "old-token" is not registered, so the poll stops with onTokenExpired, yet the progress
        // view is still shown and stopped.
        service.checkDeviceJoiningStatus(context(), "app-1", "dev-a", "old-token", "home", "cred-1",
                refused.as(ObtavanService.JoiningStatusCallback.class), errors);
        until(() -> progress.calls().size() == 2);
        assertEquals(Arrays.asList("onTokenExpired"), refused.calls());

        Recorder failed = new Recorder();
        // "dev-b" is not in the cloud, so the status read fails and reaches the
        // CommonErrorCallback as onFailure instead of reaching the joining callback.
        service.checkDeviceJoiningStatus(context(), "app-1", "dev-b", "manage-token", "home", "cred-1",
                new Recorder().as(ObtavanService.JoiningStatusCallback.class), failed.as(CommonErrorCallback.class));
        until(() -> progress.calls().size() == 4);
        assertEquals(Arrays.asList("onFailure"), failed.calls());
        // The same progress view stays set across both polls, so its calls accumulate to two show
        // and stop pairs.
        assertEquals(Arrays.asList("showProgress", "stopProgress", "showProgress", "stopProgress"), progress.calls());
    }

    @Test
    public void providerCredentialsJoinThroughTheProviderNetwork() throws Exception {
        String providerJson = "{\"provider_uuid\":\"p-1\",\"provider_name\":\"Hotspots\",\"ssid\":\"hotspot\"}";
        // The same JSON is given to the device as its provider network and parsed for the app, so
        // both sides name the same provider.
        device.providerKnownNetwork = JsonParser.parseString(providerJson).getAsJsonObject();
        // A provider network reaches the app on a found device.
        DeviceDto devices = new Gson().fromJson("{\"devices\":[{\"device_id\":\"dev-a\",\"provider_known_network\":"
                + providerJson + "}]}", DeviceDto.class);
        DeviceDto.ProviderKnownNetwork provider = devices.getDevices().get(0).getProviderKnownNetwork();

        Recorder sent = new Recorder();
        service.putProviderCredentials(context(), "dev-a", "app-1", "manage-token", provider,
                sent.as(ObtavanService.CredentialsCallback.class), errors);
        until(() -> sent.has("onCredentialsSent"));
        String credentialId = (String) sent.args("onCredentialsSent")[0];
        // Putting provider credentials gives the device a known network named after the provider's
        // ssid, "hotspot".
        assertEquals("hotspot", device.knownNetworks.get(0).ssid);

        Recorder status = new Recorder();
        // The poll takes the ProviderKnownNetwork itself in place of a WiFiNetwork or an SSID.
        service.checkDeviceJoiningStatus(context(), "app-1", "dev-a", "manage-token", provider, credentialId,
                status.as(ObtavanService.JoiningStatusCallback.class), errors);
        until(() -> status.has("onNetworkJoined"));
        assertEquals(Arrays.asList("onCredentialsReceived", "onJoining", "onNetworkJoined"), status.calls());
    }

    @Test
    public void cancelAllTasksStopsAPoll() throws Exception {
        WiFiNetwork home = network("home");
        String credentialId = sendPrivateCredentials(home, "correct horse");
        Recorder progress = new Recorder();
        Recorder status = new Recorder();
        service.setProgressView(progress.as(ObtavanProgressView.class));
        service.checkDeviceJoiningStatus(context(), "app-1", "dev-a", "manage-token", home, credentialId,
                status.as(ObtavanService.JoiningStatusCallback.class), errors);
        until(() -> status.has("onCredentialsReceived"));
        // Cancelling once the first stage has arrived: the looper is idled, the thread sleeps so
        // background work can post its results, and the looper is idled again so those results
        // would run; no further callback may appear.
        service.cancelAllTasks();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Arrays.asList("onCredentialsReceived"), status.calls());
        // One status read moved the network on, and no second read came.
        assertEquals("JOINING", device.knownNetworks.get(0).status);
        assertEquals(Arrays.asList("showProgress", "stopProgress"), progress.calls());
    }

    /**
     * Puts private credentials for "dev-a" with the fixed token, waits for onCredentialsSent, and
     * returns its first argument, the credential id.
     */
    private String sendPrivateCredentials(WiFiNetwork network, String password) throws Exception {
        Recorder sent = new Recorder();
        service.putPrivateCredentials(context(), "dev-a", "manage-token", false, network, password,
                sent.as(ObtavanService.CredentialsCallback.class), errors);
        until(() -> sent.has("onCredentialsSent"));
        return (String) sent.args("onCredentialsSent")[0];
    }

    /**
     * Every network built here has the same BSSID and WPA2 flags; only the SSID differs.
     */
    private static WiFiNetwork network(String ssid) {
        WiFiNetwork network = new WiFiNetwork("00:11:22:33:44:55", ssid);
        network.setFlags("[WPA2-PSK-CCMP][ESS]");
        return network;
    }
}
