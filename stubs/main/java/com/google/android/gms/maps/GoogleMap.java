/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps Android API on the
 * support-library Fragment (the served play-services-maps 17 is built on androidx): keeps the
 * camera, map type, markers, the one open info window and the listeners, and draws them through
 * the view of its SupportMapFragment (no map tiles). Camera animations end at once (or after the
 * given duration); a newer move cancels the pending one. The my-location layer takes fixes from
 * the platform LocationManager.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the camera, markers, info-window marker and listeners, and is driven by MapSurfaceView
 * through attach, onTap, onLongPress, panBy and onMyLocationButton; each change calls invalidate
 * so the attached view redraws. moveCamera, animateCamera and panBy first cancel any pending
 * animation callback with onCancel, then go through setCamera, which clamps the zoom to 2 to 21.
 * The my-location layer listens to every enabled provider but the passive one from when it is
 * enabled until it is disabled or the view detaches, and attach starts it again if it is still
 * enabled.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<Marker>();
    private View view;

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private Marker infoWindowMarker;
    private CancelableCallback pendingCallback;
    private Runnable pendingFinish;

    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    private boolean myLocationEnabled;
    private Location myLocation;
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setMyLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Marker.Owner owner = new Marker.Owner() {
        @Override
        public void removeMarker(Marker marker) {
            markers.remove(marker);
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
            }
            invalidate();
        }

        @Override
        public void setInfoWindowMarker(Marker marker, boolean shown) {
            if (shown && markers.contains(marker)) {
                infoWindowMarker = marker;
            } else if (!shown && infoWindowMarker == marker) {
                infoWindowMarker = null;
            }
            invalidate();
        }

        @Override
        public boolean isInfoWindowMarker(Marker marker) {
            return infoWindowMarker == marker;
        }

        @Override
        public void markerChanged() {
            invalidate();
        }
    };

    GoogleMap(Context context) {
        this.context = context;
    }

    void attach(View view) {
        this.view = view;
        if (myLocationEnabled) {
            startLocationUpdates();
        }
        invalidate();
    }

    void detach() {
        view = null;
        stopLocationUpdates();
    }

    void invalidate() {
        if (view != null) {
            view.invalidate();
        }
    }

    private float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    private int width() {
        return view == null ? 0 : view.getWidth();
    }

    private int height() {
        return view == null ? 0 : view.getHeight();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public void moveCamera(CameraUpdate update) {
        cancelPendingAnimation();
        setCamera(update.apply(camera, width(), height(), density()));
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        cancelPendingAnimation();
        setCamera(update.apply(camera, width(), height(), density()));
        if (callback != null) {
            pendingCallback = callback;
            pendingFinish = new Runnable() {
                @Override
                public void run() {
                    pendingCallback = null;
                    pendingFinish = null;
                    callback.onFinish();
                }
            };
            // A duration of zero or less is taken as zero in this stub, whereas the library's
            // animateCamera throws IllegalArgumentException unless durationMs is strictly
            // positive.
            handler.postDelayed(pendingFinish, Math.max(durationMs, 0));
        }
    }

    private void cancelPendingAnimation() {
        if (pendingFinish != null) {
            handler.removeCallbacks(pendingFinish);
            CancelableCallback callback = pendingCallback;
            pendingFinish = null;
            pendingCallback = null;
            callback.onCancel();
        }
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom);
        invalidate();
    }

    /** Moves the camera by a number of view pixels (a drag on the map). */
    void panBy(float dx, float dy) {
        cancelPendingAnimation();
        android.graphics.Point centre = new android.graphics.Point(Math.round(width() / 2f + dx), Math.round(height() / 2f + dy));
        setCamera(new CameraPosition(getProjection().fromScreenLocation(centre), camera.zoom));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(owner, options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        invalidate();
    }

    List<Marker> getMarkers() {
        return markers;
    }

    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
        invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /** A tap on the map at a view point: the info window, then a marker, then the map itself. */
    void onTap(int x, int y, Marker tappedInfoWindow, Marker tappedMarker) {
        if (tappedInfoWindow != null) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(tappedInfoWindow);
            }
            return;
        }
        if (tappedMarker != null) {
            boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(tappedMarker);
            if (!consumed && markers.contains(tappedMarker)) {
                tappedMarker.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(tappedMarker.getPosition()));
            }
            return;
        }
        infoWindowMarker = null;
        invalidate();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreenLocation(new android.graphics.Point(x, y)));
        }
    }

    void onLongPress(int x, int y) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new android.graphics.Point(x, y)));
        }
    }

    /** The my-location button: the camera goes to the last fix. */
    void onMyLocationButton() {
        if (myLocation != null) {
            animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (enabled) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
            myLocation = null;
        }
        invalidate();
    }

    /** The last fix of the my-location layer, or null while it is off or has none. */
    public Location getMyLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    private void startLocationUpdates() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        for (String provider : manager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
                myLocation = last;
            }
            manager.requestLocationUpdates(provider, 1000L, 0f, locationListener, Looper.getMainLooper());
        }
        if (myLocation != null) {
            final Location first = myLocation;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (myLocationEnabled && myLocation == first && myLocationChangeListener != null) {
                        myLocationChangeListener.onMyLocationChange(first);
                    }
                }
            });
        }
    }

    private void stopLocationUpdates() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(locationListener);
        }
    }

    private void setMyLocation(Location location) {
        if (!myLocationEnabled) {
            return;
        }
        myLocation = location;
        invalidate();
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }

    boolean isMyLocationButtonShown() {
        return myLocationEnabled && uiSettings.isMyLocationButtonEnabled();
    }
}
