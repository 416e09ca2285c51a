/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps Android API on
 * the support-library Fragment: told once the map of a SupportMapFragment can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
