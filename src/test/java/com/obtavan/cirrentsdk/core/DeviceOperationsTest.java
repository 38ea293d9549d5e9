/*
 * Runs the device-management calls of ObtavanService against the cloud from TestHosts and checks
 * both the callbacks and the device state they change: bind, identify, product action, reset,
 * user-action status, and listing and deleting known networks. A single Recorder backs the
 * OperationCallback, the CommonErrorCallback and any per-test callback, so calls() gives one
 * ordered log of successes and failures for the whole test. setUp registers "manage-token", gives
 * "dev-a" two known networks ("home" JOINED and "office" FAILED), and connects Wi-Fi to "home".
 */
package com.obtavan.cirrentsdk.core;

import static com.obtavan.cirrentsdk.core.TestHosts.context;
import static com.obtavan.cirrentsdk.core.TestHosts.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtavan.cirrentsdk.CommonErrorCallback;
import com.obtavan.cirrentsdk.ObtavanException;
import com.obtavan.cirrentsdk.net.model.DeviceKnownNetwork;
import com.obtavan.cirrentsdk.net.model.UserActionStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.CloudStandIn;
import standin.Device;
import standin.Network;

@RunWith(RobolectricTestRunner.class)
public class DeviceOperationsTest {
    private CloudStandIn cloud;
    private Device device;
    private ObtavanService service;
    /**
     * Because failures land in the same list as successes, an unexpected onFailure breaks the
     * exact-list assertions.
     */
    private final Recorder recorder = new Recorder();
    private final ObtavanService.OperationCallback done = recorder.as(ObtavanService.OperationCallback.class);
    private final CommonErrorCallback errors = recorder.as(CommonErrorCallback.class);

    @Before
    public void setUp() throws Exception {
        TestHosts.resetSdk();
        cloud = TestHosts.cloud();
        cloud.tokens.put("manage-token", "");
        device = new Device("dev-a", "app-1");
        device.knownNetworks.add(new Network("home", "cred-1", "user", "JOINED"));
        device.knownNetworks.add(new Network("office", "cred-2", "user", "FAILED"));
        cloud.devices.put("dev-a", device);
        TestHosts.connectToWifi("home", "aa:bb:cc:dd:ee:01");
        service = ObtavanService.getObtavanService();
    }

    @Test
    public void bindsTheDeviceTheTokenWasIssuedFor() throws Exception {
        // bindDevice is given no device id; the token's entry in the cloud names "dev-a", and that
        // device ends up bound.
        cloud.tokens.put("bind-token", "dev-a");
        service.bindDevice(context(), "bind-token", done, errors);
        awaitAnswer();
        assertTrue(device.bound);
        // Binding writes a DEVICE-BOUND event to the obtavan_log file in the app's files
        // directory, in the pipe-delimited form that LogServiceTest checks.
        String log = new String(Files.readAllBytes(new File(context().getFilesDir(), "obtavan_log").toPath()));
        assertTrue(log, log.contains("|DEVICE-BOUND|"));
    }

    @Test
    public void identifiesAndPerformsAProductAction() throws Exception {
        service.identifyDevice(context(), "dev-a", "manage-token", done, errors);
        awaitAnswer();
        service.performProductAction(context(), "dev-a", "manage-token", "blink", done, errors);
        // This is the second answer in the shared recorder, so the wait is for two entries.
        until(() -> recorder.calls().size() == 2);
        assertEquals(Arrays.asList("onSuccess", "onSuccess"), recorder.calls());
        // The device records the requests it receives in order: identify arrives as
        // "identify_yourself" and a product action under its given name.
        assertEquals(Arrays.asList("identify_yourself", "blink"), device.requests);
    }

    @Test
    public void resetClearsTheKnownNetworks() throws Exception {
        service.resetDevice(context(), "dev-a", "manage-token", done, errors);
        awaitAnswer();
        // Reset removes both networks added in setUp.
        assertTrue(device.knownNetworks.isEmpty());
    }

    @Test
    public void readsTheUserActionStatus() throws Exception {
        device.userActionCode = 1;
        device.userActionMessage = "Button pressed";
        service.getUserActionStatus(context(), "dev-a", "manage-token",
                recorder.as(ObtavanService.UserActionStatusCallback.class), errors);
        until(() -> !recorder.calls().isEmpty());
        UserActionStatus status = (UserActionStatus) recorder.args("onUserActionStatusReceived")[0];
        assertEquals(1, status.getCode());
        assertEquals("Button pressed", status.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listsTheKnownNetworksAndDeletesOne() throws Exception {
        service.getDeviceKnownNetworks(context(), "dev-a", "manage-token",
                recorder.as(ObtavanService.DeviceKnownNetworksCallback.class), errors);
        until(() -> !recorder.calls().isEmpty());
        List<DeviceKnownNetwork> networks = (List<DeviceKnownNetwork>) recorder.args("onDeviceKnownNetworksReceived")[0];
        // The list keeps the order in which the networks were added, so "cred-2" is at index 1.
        assertEquals(2, networks.size());
        assertEquals("cred-2", networks.get(1).getCredentialId());
        assertEquals("FAILED", networks.get(1).getStatus());

        // The listed DeviceKnownNetwork itself is passed for deletion, and only "office" is
        // removed.
        service.deleteDeviceKnownNetwork(context(), "dev-a", "manage-token", networks.get(1), done, errors);
        until(() -> recorder.calls().size() == 2);
        assertEquals("onSuccess", recorder.calls().get(1));
        assertEquals(1, device.knownNetworks.size());
        assertEquals("home", device.knownNetworks.get(0).ssid);

        // "other-token" is not registered, so the list call ends in onTokenExpired, the third
        // entry in the shared log.
        service.getDeviceKnownNetworks(context(), "dev-a", "other-token",
                recorder.as(ObtavanService.DeviceKnownNetworksCallback.class), errors);
        until(() -> recorder.calls().size() == 3);
        assertEquals("onTokenExpired", recorder.calls().get(2));
    }

    @Test
    public void anUnknownDeviceFailsWithTheErrorBody() throws Exception {
        // "dev-x" is not in the cloud; the ObtavanException delivered to onFailure carries the 404
        // status and the code name and message from the error body.
        service.identifyDevice(context(), "dev-x", "manage-token", done, errors);
        until(() -> !recorder.calls().isEmpty());
        ObtavanException failure = (ObtavanException) recorder.args("onFailure")[0];
        assertEquals(404, failure.getErrorCode());
        assertEquals("NOT_FOUND", failure.getErrorCodeName());
        assertEquals("Device dev-x is not known", failure.getMessage());
    }

    /**
     * Requires the recorder to hold exactly one onSuccess, so it fits only the first call of a
     * test.
     */
    private void awaitAnswer() throws InterruptedException {
        until(() -> !recorder.calls().isEmpty());
        assertEquals(Arrays.asList("onSuccess"), recorder.calls());
    }
}
