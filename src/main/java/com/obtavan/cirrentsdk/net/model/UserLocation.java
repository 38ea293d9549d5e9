/*
 * Holds a location's accuracy, latitude and longitude as a read-only value; the no-argument
 * constructor sets all three to zero.
 */
package com.obtavan.cirrentsdk.net.model;

public class UserLocation {

    /**
     * UserEnvironment.isEnvironmentReady compares this against 200, and larger values count as too
     * inaccurate.
     */
    private float accuracy;
    private double latitude;
    private double longitude;

    public UserLocation() {
        accuracy = 0;
        latitude = 0.0;
        longitude = 0.0;
    }

    public UserLocation(float accuracy, double latitude, double longitude) {
        this.accuracy = accuracy;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
