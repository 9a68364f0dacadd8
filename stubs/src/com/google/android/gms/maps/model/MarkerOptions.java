// Stand-in for Google Maps Android API v2 (MarkerOptions): holds the position and title a marker
// is created with; the visibility is taken and not kept, as nothing is drawn.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        // Flag dropped; real MarkerOptions stores it for isVisible().
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
