/*
 * Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps Android API on the
 * support-library Fragment: a point on the map with a title, a snippet, an icon, a tag and an info
 * window that the map draws above it.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map that holds the marker and draws it. */
    public interface Owner {
        void removeMarker(Marker marker);

        void setInfoWindowMarker(Marker marker, boolean shown);

        boolean isInfoWindowMarker(Marker marker);

        void markerChanged();
    }

    private final Owner owner;
    private LatLng position;
    private String title;
    private String snippet;
    private final BitmapDescriptor icon;
    private Object tag;

    public Marker(Owner owner, MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position");
        }
        this.owner = owner;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        owner.markerChanged();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        owner.markerChanged();
    }

    /** Null draws the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        owner.setInfoWindowMarker(this, true);
    }

    public void hideInfoWindow() {
        owner.setInfoWindowMarker(this, false);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowMarker(this);
    }

    public void remove() {
        owner.removeMarker(this);
    }
}
