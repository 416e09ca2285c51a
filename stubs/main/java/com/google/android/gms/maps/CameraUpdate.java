/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps Android API on the
 * support-library Fragment: a camera move, worked out against the map's current camera and size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);
}
