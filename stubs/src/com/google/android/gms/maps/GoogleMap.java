// Stand-in for Google Maps Android API v2 (GoogleMap). Draws nothing and moves no camera: it
// keeps the added markers and the info-window click listener, so tests can read the markers and
// trigger an info-window click with performInfoWindowClick.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private final List<Marker> markers = new ArrayList<Marker>();
    private OnInfoWindowClickListener onInfoWindowClickListener;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    /**
     * Ignored here; the real map animates its camera.
     */
    public void animateCamera(CameraUpdate update) {
    }

    /**
     * The adapter is dropped, so no info-window views are built; the real map calls it to render
     * them.
     */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** The markers added since the last clear(), oldest first. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Acts as if the user tapped the marker's info window; does nothing without a listener. */
    public void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
