/*
 * Models a location message whose coordinates, zoom and place details live in data columns.
 * newOutgoingMessage fills those columns by handing the serialised JSON to LocationDataParser.
 * getPropertiesSection works the other way, rebuilding a JSON array from the columns and wrapping
 * it as a Base64 ~[LOC J:'...'] marker. getEmailString renders the point as a static-map image URL
 * instead.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.sip.SipFormattedUri;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.parser.LocationDataParser;

public class LocationEventData extends EventData {

    /* ========== Constants ========== */

    public static final String LocationMessagePREFIX = "~[LOC J:'";

    /* ========== Creators from static context ========== */

    public static LocationEventData newOutgoingMessage(SipFormattedUri sendTo, String serialisedJson){
        // The event is created before parsing so the parser has an object whose columns it can
        // fill.
        LocationEventData locationEventData = new LocationEventData(sendTo, new Date().getTime(), EventsContract.DataColumns.Direction.OUTGOING);
        locationEventData.setConfId(UUID.randomUUID().toString().substring(2, 8));
        new LocationDataParser().parseBody(locationEventData, serialisedJson, null);
        return locationEventData;
    }


    /* ========== Clone factory methods ========== */

    public LocationEventData(){

    }

    public LocationEventData(EventData eventData) {
        super(eventData);
    }

    public LocationEventData(Cursor cursor) {
        super(cursor);
    }

    /* ========== Instantiate object logic ========== */

    public LocationEventData(SipFormattedUri sendTo, long dateInMilis, int direction) {
        super(sendTo, dateInMilis, direction);
        setSubtype(EventsContract.Location.CONTENT_ITEM_SUBTYPE);
    }

    @Override
    public EventData getNewData() {
        return new LocationEventData();
    }

    /* ========== Interface for storage ========== */

    public double getLatitude() {
        // Latitude comes from data2 and longitude from data1.
        return getDataDouble("data2");
    }

    public double getLongitude() {
        return getDataDouble("data1");
    }

    public float getZoomLevel() {
        return getDataFloat("data3");
    }

    public String getPlaceName() {
        return getData("data5");
    }

    public String getPlaceUrl() {
        return getData("data6");
    }

    public String getPlaceAdress() {
        return getData("data7");
    }

    @Override
    protected Uri getContentUri() {
        return EventsContract.Location.CONTENT_URI;
    }

    public String getText(){
        return getData("data4");
    }
    /* ========== Overridden for building serialise content ========== */

    public static final String TAG = LocationEventData.class.getSimpleName();

    @Override
    public String getPropertiesSection() {
        // The array holds two objects: first the place, with keys la, lo, d, n, u and a, then the
        // options, with z for zoom. Any JSON or encoding error is logged and yields an empty
        // string rather than a partial marker.
        JSONArray jArray = new JSONArray();
        String json;
        try {
            JSONObject locationJson = new JSONObject();
            locationJson.put("la", getLatitude());
            locationJson.put("lo", getLongitude());
            locationJson.put("d", getText());
            locationJson.put("n", getPlaceName());
            locationJson.put("u", getPlaceUrl());
            locationJson.put("a", getPlaceAdress());
            jArray.put(locationJson);
            JSONObject optionsJson = new JSONObject();
            optionsJson.put("z", getZoomLevel());
            jArray.put(optionsJson);
            json = buildLocationMessage(jArray);
        } catch (JSONException | UnsupportedEncodingException e) {
            json = "";
            Log.e(TAG, "Error when creating JSONArray from location markers", e);
        }
        return json;
    }

    @Override
    public String getEmailString() {
         // Asks for a 400 by 400 image. Zoom is fixed at 14 inside getLocationUriString rather
         // than taken from data3.
         return getLocationUriString(getLatitude(), getLongitude(),400, 400);
    }

    /**
     * Locale.US keeps a dot as the decimal separator in the coordinates. The point appears twice,
     * once as the map centre and once as a purple marker. %% makes the format emit a literal %7C,
     * the URL-escaped pipe between the marker style and its position.
     */
    public String getLocationUriString(double lat, double lng, int width, int height ){
        int zoom = 14;
        int scale = 2;
        return String.format(Locale.US, "http://maps.googleapis.com/maps/api/staticmap?center=%f,%f&zoom=%d&size=%dx%d&scale=%d&markers=color:purple%%7C%f,%f&sensor=true&visual_refresh=true",
                lat, lng, zoom, width, height, scale, lat, lng);
    }

    /**
     * The JSON text is encoded as UTF-8 bytes, then as Base64 without line breaks, and closed with
     * a quote and bracket. The result is ~[LOC J:'<base64>'] on a single line.
     */
    private static String buildLocationMessage(JSONArray messageJson) throws UnsupportedEncodingException {
        String baseString = messageJson.toString();
        byte[] base64Data = baseString.getBytes("UTF-8");
        String messageIn64 = Base64.encodeToString(base64Data, Base64.NO_WRAP);
        return LocationMessagePREFIX + messageIn64 + "']";
    }

    /* ========== Parcelable ========== */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    protected LocationEventData(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<LocationEventData> CREATOR = new Parcelable.Creator<LocationEventData>() {
        @Override
        public LocationEventData createFromParcel(Parcel source) {
            return new LocationEventData(source);
        }

        @Override
        public LocationEventData[] newArray(int size) {
            return new LocationEventData[size];
        }
    };

}
