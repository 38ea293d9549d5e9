/*
 * Walks LocationService through one flow. Before any fix it reports a zero location, and
 * startLocationService asks the activity for fine location without registering a listener. A
 * denied result registers none, and a granted result registers one network-provider listener. A
 * 500-metre fix is stored while the listener stays, and a later 50-metre fix is stored and removes
 * it.
 */
package com.obtavan.cirrentsdk;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.obtavan.cirrentsdk.net.model.UserLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void asksForThePermissionThenListensUntilAFixUnder200Metres() {
        // The stored location is static, so it is cleared first to keep a fix from another test
        // out of this one.
        ReflectionHelpers.setStaticField(LocationService.class, "currentLocation", null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLocationManager locations =
                shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));

        UserLocation beforeAnyFix = LocationService.getUserLocation();
        assertEquals(0f, beforeAnyFix.getAccuracy(), 0f);
        assertEquals(0.0, beforeAnyFix.getLatitude(), 0.0);

        LocationService.startLocationService(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LocationService.LOCATION_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // A denial, even with the matching request code, leaves no listener.
        LocationService.onRequestPermissionsResult(LocationService.LOCATION_REQUEST_CODE,
                new int[]{PERMISSION_DENIED}, activity);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // The permission is granted on the application as well as in the result array before the
        // second call.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        LocationService.onRequestPermissionsResult(LocationService.LOCATION_REQUEST_CODE,
                new int[]{PERMISSION_GRANTED}, activity);
        assertEquals(1, locations.getLocationUpdateListeners(NETWORK_PROVIDER).size());
        locations.setProviderEnabled(NETWORK_PROVIDER, true);
        assertTrue(LocationService.isLocationEnabled());

        locations.simulateLocation(fix(500f, 52.1, 4.3));
        shadowOf(getMainLooper()).idle();
        // 500 metres is not under 200, so the fix is stored but the listener is not removed.
        assertEquals(500f, LocationService.getUserLocation().getAccuracy(), 0f);
        assertEquals(1, locations.getLocationUpdateListeners(NETWORK_PROVIDER).size());

        // Updates were asked for at most once a second.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Idling two seconds moves the clock past that one-second interval, so the next fix is
        // delivered; at 50 metres it is accurate enough to end listening.
        locations.simulateLocation(fix(50f, 52.2, 4.4));
        shadowOf(getMainLooper()).idle();
        UserLocation accurate = LocationService.getUserLocation();
        assertEquals(50f, accurate.getAccuracy(), 0f);
        assertEquals(52.2, accurate.getLatitude(), 0.0);
        assertEquals(4.4, accurate.getLongitude(), 0.0);
        // No update listener of any provider is left once the accurate fix arrives.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    /**
     * Builds a network-provider fix with the given accuracy and coordinates, stamped with both the
     * wall-clock time and the elapsed-realtime clock.
     */
    private static Location fix(float accuracy, double latitude, double longitude) {
        Location location = new Location(NETWORK_PROVIDER);
        location.setAccuracy(accuracy);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
