/*
 * Stand-in for com.google.android.gms.maps.Projection of the Google Maps Android API on the
 * support-library Fragment: converts between map points and view pixels with the Web Mercator
 * projection (256 dp world tile at zoom 0, camera target at the view centre, no tilt or bearing).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Unlike the Maps API Projection, this stub offers no getVisibleRegion, only conversions of single
 * points.
 */
public final class Projection {

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude, camera.zoom, density) - worldX(camera.target.longitude, camera.zoom, density);
        double y = worldY(location.latitude, camera.zoom, density) - worldY(camera.target.latitude, camera.zoom, density);
        return new Point((int) Math.round(x + width / 2.0), (int) Math.round(y + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(camera.target.longitude, camera.zoom, density) + point.x - width / 2.0;
        double y = worldY(camera.target.latitude, camera.zoom, density) + point.y - height / 2.0;
        return fromWorld(x, y, camera.zoom, density);
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    static double worldX(double longitude, float zoom, float density) {
        return (longitude + 180.0) / 360.0 * worldSize(zoom, density);
    }

    static double worldY(double latitude, float zoom, float density) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom, density);
    }

    static LatLng fromWorld(double x, double y, float zoom, float density) {
        double size = worldSize(zoom, density);
        double longitude = x / size * 360.0 - 180.0;
        double latitude = 90.0 - 360.0 * Math.atan(Math.exp((y / size - 0.5) * 2 * Math.PI)) / Math.PI;
        return new LatLng(latitude, longitude);
    }
}
