/*
 * Tracks the user's position in static state shared by all callers, so only one location listener
 * is active at a time. startLocationService either starts updates or, lacking fine-location
 * permission, asks for it. The activity must forward the permission result to
 * onRequestPermissionsResult, which starts again on a grant. Each fix overwrites the stored
 * location, and updates stop on their own once a fix is accurate enough. getUserLocation turns the
 * last stored fix into a UserLocation for other code.
 */
package com.obtavan.cirrentsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.obtavan.cirrentsdk.net.model.UserLocation;

public class LocationService {

    /**
     * Request code sent with the permission request; onRequestPermissionsResult acts only on this
     * value.
     */
    public static final int LOCATION_REQUEST_CODE = 980;

    private static LocationListener locationListener;
    /**
     * Last fix received, kept after updates stop; null until the first fix arrives.
     */
    private static Location currentLocation;
    private static LocationManager locationManager;


    public static void startLocationService(Activity activity) {
        // A listener from an earlier start is removed before the new one replaces it.
        stopLocationService();
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        createLocationListener();
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissionsToRequest = {Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(activity, permissionsToRequest, LOCATION_REQUEST_CODE);
        } else {
            if (EmulatorChacker.isEmulator()) {
                // Updates are requested at most every 1000 ms and after at least 1 m of movement;
                // the GPS provider is used only when EmulatorChacker.isEmulator() is true.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
            } else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
            }
        }
    }

    private static void createLocationListener() {
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d("LOCATION_SERVICE", "Accuracy:" + location.getAccuracy() + "; Latitude:" + location.getLatitude() +
                        "; Longitude:" + location.getLongitude());
                currentLocation = location;
                // Every fix is stored, but only one with accuracy under 200 m ends the updates: a
                // fix of 350 m keeps them running, and a later one of 150 m stops them.
                if (location.getAccuracy() < 200) {
                    Log.i("ENV_COLLECTOR","Location has been gathered");
                    LocationService.stopLocationService();
                }

            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d("LOCATION_SERVICE","onStatusChanged - provider:" + provider + "; status:" + status);
            }
            @Override
            public void onProviderEnabled(String provider) {
                Log.d("LOCATION_SERVICE","onProviderEnabled - provider:" + provider + ";");
            }
            @Override
            public void onProviderDisabled(String provider) {
                Log.d("LOCATION_SERVICE","onProviderDisabled - provider:" + provider + ";");
            }
        };
    }

    public static void stopLocationService() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public static void onRequestPermissionsResult(int requestCode,
                                                  int[] grantResults, Activity activity) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LocationService.startLocationService(activity);
                }
            }

            default:
                break;
        }
    }

    /**
     * Before any fix this returns an empty UserLocation; otherwise it returns the last fix, even a
     * coarse one.
     */
    public static UserLocation getUserLocation() {
        if(currentLocation != null) {
            return new UserLocation(currentLocation.getAccuracy(), currentLocation.getLatitude(), currentLocation.getLongitude());
        } else {
            return new UserLocation();
        }
    }

    public static boolean isLocationEnabled(){
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
