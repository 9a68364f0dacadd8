// Stand-in for Google Maps Android API v2 (CameraUpdate). Holds nothing; moves no camera.
package com.google.android.gms.maps;

public class CameraUpdate {

    CameraUpdate() {
    }
}
