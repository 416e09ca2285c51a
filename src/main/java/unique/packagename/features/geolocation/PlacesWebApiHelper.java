/*
 * Both public searches send the point with a radius of RADIUS_METERS metres and hand their builder
 * to fetch. fetch adds the key read from the manifest meta-data, makes a blocking GET through get,
 * and turns the body into PlaceItems with parse. A missing key, an I/O failure or malformed JSON
 * all end in one onPlaces call with the empty list, because places is replaced only after a
 * successful parse.
 */
package unique.packagename.features.geolocation;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.jalvatra.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;

/**
 * Looks places up with the Google Places web service: the places near a point, or the places
 * matching a text around a point. The request runs on its own thread, and the listener gets the
 * list on that thread; any failure (no com.google.android.geo.API_KEY in the manifest, no network,
 * a refused request) gives an empty list.
 */
public class PlacesWebApiHelper {

    private static final String PLACES_URL = "https://maps.googleapis.com/maps/api/place/";
    private static final String API_KEY_META_DATA = "com.google.android.geo.API_KEY";
    /**
     * Both searches send this radius in metres. For the text search it sets the area around the
     * point that the search favours.
     */
    private static final int RADIUS_METERS = 500;

    public interface IOnPlacesLoadedListener {
        void onPlaces(List<PlaceItem> places);
    }

    public void fetchPlaces(LatLng location, IOnPlacesLoadedListener listener) {
        Uri.Builder uri = Uri.parse(PLACES_URL + "nearbysearch/json").buildUpon()
                .appendQueryParameter("location", formatLocation(location))
                .appendQueryParameter("radius", String.valueOf(RADIUS_METERS));
        fetch(uri, listener);
    }

    public void fetchPlacesByName(String name, LatLng location, IOnPlacesLoadedListener listener) {
        Uri.Builder uri = Uri.parse(PLACES_URL + "textsearch/json").buildUpon()
                .appendQueryParameter("query", name)
                .appendQueryParameter("location", formatLocation(location))
                .appendQueryParameter("radius", String.valueOf(RADIUS_METERS));
        fetch(uri, listener);
    }

    private static String formatLocation(LatLng location) {
        // Locale.US keeps the decimal point a dot, so a comma-decimal locale cannot corrupt the
        // pair. For example, 52.2297, 21.0122 becomes "52.229700,21.012200".
        return String.format(Locale.US, "%f,%f", location.latitude, location.longitude);
    }

    private void fetch(final Uri.Builder uri, final IOnPlacesLoadedListener listener) {
        new Thread("PlacesWebApiHelper") {
            @Override
            public void run() {
                List<PlaceItem> places = new ArrayList<PlaceItem>();
                String key = apiKey(VippieApplication.getContext());
                if (key == null) {
                    Log.w("PlacesWebApiHelper: no " + API_KEY_META_DATA + " in the manifest");
                } else {
                    try {
                        // appendQueryParameter changes the builder made by the caller. Each search
                        // creates its own builder, so the key is added once per request.
                        places = parse(get(uri.appendQueryParameter("key", key).build().toString()));
                    } catch (IOException | JSONException e) {
                        Log.w("PlacesWebApiHelper: places request failed", e);
                    }
                }
                // The listener runs on this worker thread, so a caller that updates views must
                // post the result to its main thread itself.
                listener.onPlaces(places);
            }
        }.start();
    }

    /** Reads the "results" of a search answer; an answer with another status than OK has none. */
    static List<PlaceItem> parse(String response) throws JSONException {
        List<PlaceItem> places = new ArrayList<PlaceItem>();
        JSONObject json = new JSONObject(response);
        // A missing status reads as "", so a body that is not a search answer also returns an
        // empty list after logging.
        if (!"OK".equals(json.optString("status"))) {
            Log.w("PlacesWebApiHelper: " + json.optString("status") + " " + json.optString("error_message"));
            return places;
        }
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject result = results.getJSONObject(i);
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            // Nearby search results carry "vicinity", and text search results carry
            // "formatted_address". optString makes a result with neither get "".
            String address = result.has("vicinity") ? result.getString("vicinity") : result.optString("formatted_address");
            // place_id, geometry, lat and lng are read with throwing getters. One result without
            // them raises JSONException, and fetch then reports an empty list for the whole
            // search.
            places.add(new PlaceItem(result.getString("place_id"), result.optString("name"), address,
                    result.optString("icon", null), new LatLng(location.getDouble("lat"), location.getDouble("lng"))));
        }
        return places;
    }

    private static String apiKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A manifest with no meta-data at all gives null, the same as a missing key.
            return info.metaData == null ? null : info.metaData.getString(API_KEY_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Codes of 400 and above are read from the error stream so that the service's error
            // JSON can still be parsed. When that stream is null, "" is returned and new
            // JSONObject("") throws JSONException, so fetch ends with an empty list. Each timeout
            // is 15 seconds.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            return in == null ? "" : StringUtils.convertStreamToString(in);
        } finally {
            connection.disconnect();
        }
    }
}
