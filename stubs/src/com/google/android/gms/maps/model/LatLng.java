// Stand-in for Google Maps Android API v2 (LatLng): a plain latitude/longitude pair in degrees,
// stored as given (no clamping or wrapping).
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Unclamped and unwrapped, unlike real LatLng.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
