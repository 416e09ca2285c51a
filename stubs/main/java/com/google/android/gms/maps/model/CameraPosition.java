/*
 * Stand-in for com.google.android.gms.maps.model.CameraPosition of the Google Maps Android API on
 * the support-library Fragment: where the camera looks (target) and how close (zoom, 2 to 21).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    /**
     * The Maps API constructor also takes tilt and bearing and rejects a null target; this stub
     * keeps only target and zoom and stores a null target as given.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraPosition)) {
            return false;
        }
        CameraPosition other = (CameraPosition) o;
        return target.equals(other.target) && Float.floatToIntBits(zoom) == Float.floatToIntBits(other.zoom);
    }

    @Override
    public int hashCode() {
        return target.hashCode() * 31 + Float.floatToIntBits(zoom);
    }

    public static final class Builder {
        private LatLng target = new LatLng(0, 0);
        private float zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
