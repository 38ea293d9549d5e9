/*
 * Tests device search with ObtavanService: startEnvironmentGathering must run before findDevices,
 * which uploads the gathered environment under the search token and returns the devices found.
 * That environment holds the connected SSID and BSSID, the app id, the Wi-Fi scans and the
 * location. setUp puts three devices in the cloud ("dev-a" and "dev-b" of type 2 under "app-1",
 * and "dev-c" under "app-2"), connects to "home" with "home" and "neighbour" in range, and grants
 * fine location. A search returns "dev-a" and "dev-b" but not "dev-c", and giving device type 2
 * narrows the result to "dev-b".
 */
package com.obtavan.cirrentsdk.core;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.Looper.getMainLooper;
import static com.obtavan.cirrentsdk.core.TestHosts.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.obtavan.cirrentsdk.CommonErrorCallback;
import com.obtavan.cirrentsdk.ObtavanException;
import com.obtavan.cirrentsdk.ObtavanProgressView;
import com.obtavan.cirrentsdk.net.model.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class FindDevicesTest {
    private CloudStandIn cloud;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestHosts.resetSdk();
        cloud = TestHosts.cloud();
        cloud.tokens.put("search-token", "");
        cloud.devices.put("dev-a", new standin.Device("dev-a", "app-1"));
        standin.Device printer = new standin.Device("dev-b", "app-1");
        printer.deviceType = 2;
        cloud.devices.put("dev-b", printer);
        cloud.devices.put("dev-c", new standin.Device("dev-c", "app-2"));
        TestHosts.connectToWifi("home", "aa:bb:cc:dd:ee:01");
        TestHosts.networksAround("home", "neighbour");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
    }

    @Test
    public void uploadsTheEnvironmentThenFindsTheOwnersDevices() throws Exception {
        ObtavanService service = ObtavanService.getObtavanService();
        Recorder progress = new Recorder();
        service.setProgressView(progress.as(ObtavanProgressView.class));
        service.startEnvironmentGathering(activity, "app-1");
        // Idling lets the work posted by gathering run before the location fix is simulated.
        shadowOf(getMainLooper()).idle();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A network-provider fix with latitude 52.1 and accuracy 20 is fed in, and that latitude
        // shows up in the uploaded environment.
        Location fix = new Location(NETWORK_PROVIDER);
        fix.setAccuracy(20f);
        fix.setLatitude(52.1);
        shadowOf(locations).simulateLocation(fix);

        assertEquals(Arrays.asList("dev-a", "dev-b"), search(service, null));
        JsonObject environment = cloud.environments.get("search-token");
        assertEquals("home", environment.get("ssid").getAsString());
        assertEquals("aa:bb:cc:dd:ee:01", environment.get("bssid").getAsString());
        assertEquals("app-1", environment.get("appID").getAsString());
        // The two scan entries match the two networks passed to networksAround.
        assertEquals(2, environment.getAsJsonArray("wifi_scans").size());
        assertEquals(52.1, environment.getAsJsonObject("location").get("latitude").getAsDouble(), 0.0);
        // Only the first two progress calls are compared, those from the first search.
        assertEquals(Arrays.asList("showProgress", "stopProgress"), progress.calls().subList(0, 2));

        assertEquals(Arrays.asList("dev-b"), search(service, 2));
    }

    @Test
    public void reportsWhyASearchCannotRun() throws Exception {
        ObtavanService service = ObtavanService.getObtavanService();
        Recorder notGathered = new Recorder();
        // With no gathering started, the refusal arrives during the call, so it is asserted
        // without waiting and no error callback is needed.
        service.findDevices(activity, "search-token", notGathered.as(ObtavanService.DeviceInfoCallback.class), null);
        assertEquals(Arrays.asList("onEnvironmentGatheringNotInitialized"), notGathered.calls());

        service.startEnvironmentGathering(activity, "app-1");
        TestHosts.wifi().setWifiEnabled(false);
        Recorder wifiOff = new Recorder();
        service.findDevices(activity, "search-token", wifiOff.as(ObtavanService.DeviceInfoCallback.class), null);
        // Wi-Fi being off is also reported during the call.
        assertEquals(Arrays.asList("onWifiDisabled"), wifiOff.calls());

        TestHosts.wifi().setWifiEnabled(true);
        Recorder refused = new Recorder();
        service.findDevices(activity, "unknown-token", refused.as(ObtavanService.DeviceInfoCallback.class),
                refused.as(CommonErrorCallback.class));
        // A token the cloud does not know is reported later, so this result is awaited.
        until(() -> !refused.calls().isEmpty());
        assertEquals(Arrays.asList("onTokenExpired"), refused.calls());

        // With the phone disconnected, the search fails through onFailure with an ObtavanException
        // whose message is "Not connected to network".
        TestHosts.disconnect();
        Recorder offline = new Recorder();
        service.findDevices(activity, "search-token", offline.as(ObtavanService.DeviceInfoCallback.class),
                offline.as(CommonErrorCallback.class));
        until(() -> !offline.calls().isEmpty());
        assertEquals("Not connected to network", ((ObtavanException) offline.args("onFailure")[0]).getMessage());
    }

    @SuppressWarnings("unchecked")
    private List<String> search(ObtavanService service, Integer deviceType) throws Exception {
        Recorder recorder = new Recorder();
        ObtavanService.DeviceInfoCallback callback = recorder.as(ObtavanService.DeviceInfoCallback.class);
        CommonErrorCallback errors = recorder.as(CommonErrorCallback.class);
        if (deviceType == null) {
            service.findDevices(activity, "search-token", callback, errors);
        } else {
            service.findDevices(activity, "search-token", null, deviceType, null, null, null, null, callback, errors);
        }
        until(() -> recorder.has("onDevicesFound"));
        assertEquals(Arrays.asList("onDevicesFound"), recorder.calls());
        List<String> ids = new ArrayList<>();
        for (Device device : (List<Device>) recorder.args("onDevicesFound")[0]) {
            ids.add(device.getDeviceId());
        }
        return ids;
    }
}
