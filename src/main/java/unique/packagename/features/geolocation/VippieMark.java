package unique.packagename.features.geolocation;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

/**
 * A marked location with its text, as sent in location messages and passed between the chat and
 * the map in intents (Serializable). The constructor takes the longitude first, in the order of
 * the message's "lo" and "la" fields.
 */
public class VippieMark implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double longitude;
    private final double latitude;
    private final String text;

    public VippieMark(double longitude, double latitude, String text) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.text = text;
    }

    public VippieMark(Marker marker) {
        this(marker.getPosition().longitude, marker.getPosition().latitude, marker.getTitle());
    }

    public String getText() {
        return text;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
