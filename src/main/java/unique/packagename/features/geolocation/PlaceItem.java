package unique.packagename.features.geolocation;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place found near a point or by name: its Places id, name, address, icon and position. The
 * website URL is filled in later, when the place's details are looked up.
 */
public class PlaceItem {

    private final String id;
    private final String name;
    private final String address;
    private final String iconUrl;
    private final LatLng latLng;
    private String url;

    public PlaceItem(String id, String name, String address, String iconUrl, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.iconUrl = iconUrl;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
