// Stand-in for Google Maps Android API v2 (LatLngBounds). Holds nothing, as the stand-in map
// moves no camera; the Builder takes the points and builds an empty box.
package com.google.android.gms.maps.model;

public class LatLngBounds {

    public static final class Builder {

        public Builder include(LatLng point) {
            // Point ignored; the real Builder widens bounds.
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds();
        }
    }
}
