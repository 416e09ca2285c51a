/*
 * Stand-in for com.google.android.gms.maps.UiSettings of the Google Maps Android API on the
 * support-library Fragment: whether the map shows its own my-location button.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private final GoogleMap map;
    private boolean myLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.invalidate();
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}
