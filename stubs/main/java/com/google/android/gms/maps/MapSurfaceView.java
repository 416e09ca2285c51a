/*
 * Part of the stand-in for the Google Maps Android API on the support-library Fragment: the view
 * of a SupportMapFragment. It draws a plain background per map type with a graticule, the markers
 * (icon anchored at its bottom centre), the open info window and the my-location dot, and turns
 * taps, long presses and drags into map events.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

/**
 * Draws, on each invalidate from its GoogleMap, the background and graticule, the markers in list
 * order, the location dot, the info window and the my-location button, recording the info-window
 * and button boxes as it draws. A single tap checks the button box, then the info-window box from
 * the last draw, then the topmost marker whose icon box holds the point, and otherwise goes to the
 * map; a drag pans the map by the scroll distance.
 */
class MapSurfaceView extends View {

    private final GoogleMap map;
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final RectF infoWindowRect = new RectF();
    private final RectF myLocationButtonRect = new RectF();
    private Marker drawnInfoWindowMarker;

    MapSurfaceView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                if (map.isMyLocationButtonShown() && myLocationButtonRect.contains(x, y)) {
                    map.onMyLocationButton();
                    return true;
                }
                Marker window = drawnInfoWindowMarker != null && infoWindowRect.contains(x, y) ? drawnInfoWindowMarker : null;
                map.onTap(x, y, window, window == null ? markerAt(x, y) : null);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.onLongPress((int) e.getX(), (int) e.getY());
            }

            // Drags always pan in this stub, with no check of the scroll-gestures setting and no
            // pinch, double-tap or rotate handling, all of which the library's map supports.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                map.panBy(distanceX, distanceY);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private Bitmap iconOf(Marker marker) {
        BitmapDescriptor icon = marker.getIcon();
        return icon == null ? null : icon.getBitmap(getContext());
    }

    /** The icon box of a marker in view pixels; the default marker is a 24 dp pin. */
    private Rect iconRect(Marker marker, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Bitmap bitmap = iconOf(marker);
        int w = bitmap != null ? bitmap.getWidth() : (int) (24 * density);
        int h = bitmap != null ? bitmap.getHeight() : (int) (24 * density);
        return new Rect(p.x - w / 2, p.y - h, p.x + w / 2 + w % 2, p.y);
    }

    /** The topmost marker under a point, or null. */
    private Marker markerAt(int x, int y) {
        Projection projection = map.getProjection();
        List<Marker> markers = map.getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (iconRect(markers.get(i), projection).contains(x, y)) {
                return markers.get(i);
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        drawBackground(canvas, projection);

        for (Marker marker : map.getMarkers()) {
            Rect r = iconRect(marker, projection);
            Bitmap bitmap = iconOf(marker);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, r.left, r.top, null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(219, 68, 55));
                canvas.drawCircle(r.centerX(), r.top + r.width() / 2f, r.width() / 2f, paint);
                canvas.drawRect(r.centerX() - density, r.centerY(), r.centerX() + density, r.bottom, paint);
            }
        }

        Location location = map.getMyLocation();
        if (location != null) {
            Point p = projection.toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 8 * density, paint);
            paint.setColor(Color.rgb(66, 133, 244));
            canvas.drawCircle(p.x, p.y, 6 * density, paint);
        }

        drawInfoWindow(canvas, projection);

        if (map.isMyLocationButtonShown()) {
            float size = 40 * density;
            float margin = 12 * density;
            myLocationButtonRect.set(getWidth() - margin - size, margin, getWidth() - margin, margin + size);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(myLocationButtonRect, paint);
            paint.setColor(Color.rgb(66, 133, 244));
            canvas.drawCircle(myLocationButtonRect.centerX(), myLocationButtonRect.centerY(), size / 5, paint);
        }
    }

    private void drawBackground(Canvas canvas, Projection projection) {
        int land;
        int lines;
        switch (map.getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                land = Color.rgb(46, 64, 40);
                lines = Color.rgb(70, 90, 62);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                land = Color.rgb(46, 64, 40);
                lines = Color.rgb(230, 230, 230);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                land = Color.rgb(222, 233, 205);
                lines = Color.rgb(190, 205, 170);
                break;
            case GoogleMap.MAP_TYPE_NONE:
                land = Color.rgb(245, 245, 245);
                lines = land;
                break;
            default:
                land = Color.rgb(242, 239, 233);
                lines = Color.rgb(215, 210, 200);
                break;
        }
        canvas.drawColor(land);
        if (lines == land) {
            return;
        }
        // A graticule line every 10 degrees (every degree from zoom 6 up).
        double step = map.getCameraPosition().zoom >= 6 ? 1 : 10;
        LatLng topLeft = projection.fromScreenLocation(new Point(0, 0));
        LatLng bottomRight = projection.fromScreenLocation(new Point(getWidth(), getHeight()));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(lines);
        for (double lng = Math.floor(topLeft.longitude / step) * step; lng <= bottomRight.longitude; lng += step) {
            float x = projection.toScreenLocation(new LatLng(0, lng)).x;
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
        for (double lat = Math.floor(bottomRight.latitude / step) * step; lat <= topLeft.latitude; lat += step) {
            float y = projection.toScreenLocation(new LatLng(lat, 0)).y;
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }

    private void drawInfoWindow(Canvas canvas, Projection projection) {
        Marker marker = map.getInfoWindowMarker();
        drawnInfoWindowMarker = null;
        if (marker == null) {
            return;
        }
        Rect icon = iconRect(marker, projection);
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View custom = null;
        if (adapter != null) {
            custom = adapter.getInfoWindow(marker);
            if (custom == null) {
                // Contents from getInfoContents are drawn bare here, without the default frame the
                // library puts around them.
                custom = adapter.getInfoContents(marker);
            }
        }
        if (custom != null) {
            int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            custom.measure(spec, spec);
            custom.layout(0, 0, custom.getMeasuredWidth(), custom.getMeasuredHeight());
            float left = icon.centerX() - custom.getMeasuredWidth() / 2f;
            float top = icon.top - custom.getMeasuredHeight();
            infoWindowRect.set(left, top, left + custom.getMeasuredWidth(), icon.top);
            canvas.save();
            canvas.translate(left, top);
            custom.draw(canvas);
            canvas.restore();
        } else if (!TextUtils.isEmpty(marker.getTitle())) {
            float pad = 8 * density;
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(14 * density);
            paint.setFakeBoldText(true);
            String title = marker.getTitle();
            String snippet = marker.getSnippet();
            float width = paint.measureText(title);
            paint.setFakeBoldText(false);
            if (!TextUtils.isEmpty(snippet)) {
                width = Math.max(width, paint.measureText(snippet));
            }
            width = Math.min(width, getWidth() - 4 * pad);
            float lineHeight = 18 * density;
            float height = lineHeight * (TextUtils.isEmpty(snippet) ? 1 : 2) + 2 * pad;
            float left = icon.centerX() - width / 2 - pad;
            float top = icon.top - height;
            infoWindowRect.set(left, top, left + width + 2 * pad, icon.top);
            paint.setColor(Color.WHITE);
            canvas.drawRect(infoWindowRect, paint);
            paint.setColor(Color.BLACK);
            paint.setFakeBoldText(true);
            canvas.drawText(title, 0, paint.breakText(title, true, width, null), left + pad, top + pad + 14 * density, paint);
            paint.setFakeBoldText(false);
            if (!TextUtils.isEmpty(snippet)) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(snippet, 0, paint.breakText(snippet, true, width, null), left + pad,
                        top + pad + lineHeight + 14 * density, paint);
            }
        } else {
            return;
        }
        drawnInfoWindowMarker = marker;
    }
}
