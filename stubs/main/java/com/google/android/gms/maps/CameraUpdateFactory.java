/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of the Google Maps Android API on
 * the support-library Fragment: camera moves to a point, a point and zoom, a full position, or the
 * zoom and centre that fit a box into a given view size less a padding (Web Mercator).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, current.zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height, float density) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
            final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int viewWidth, int viewHeight, float density) {
                // Extent of the box in pixels of the zoom-0 world, then the zoom that fits it.
                double west = Projection.worldX(bounds.southwest.longitude, 0, density);
                double east = Projection.worldX(bounds.northeast.longitude, 0, density);
                double north = Projection.worldY(bounds.northeast.latitude, 0, density);
                double south = Projection.worldY(bounds.southwest.latitude, 0, density);
                double spanX = Math.max(east - west, 1e-9);
                double spanY = Math.max(south - north, 1e-9);
                double roomX = Math.max(width - 2 * padding, 1);
                double roomY = Math.max(height - 2 * padding, 1);
                double zoom = Math.log(Math.min(roomX / spanX, roomY / spanY)) / Math.log(2);
                LatLng centre = Projection.fromWorld((west + east) / 2, (north + south) / 2, 0, density);
                return new CameraPosition(centre, (float) zoom);
            }
        };
    }
}
