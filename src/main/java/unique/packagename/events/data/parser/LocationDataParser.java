/*
 * Parses a location body of the form ~[LOC J:'...'] with an optional JSON block after it. The
 * quoted part is Base64 text holding a JSON array whose entries fill the event's data columns, and
 * the trailing JSON may supply a reply conf id. The body itself is returned unchanged.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LocationEventData;

public class LocationDataParser extends EventDataParser implements ISipMessageEventParser {
    /**
     * Group 1 is the Base64 payload and group 2 the optional trailing JSON; DOTALL lets both span
     * line breaks.
     */
    private final static Pattern LOC_PATTERN = Pattern.compile("~\\[LOC\\sJ:\\'(.*)\\'\\](?:(\\{.*\\}))?", Pattern.DOTALL);

    @Override
    public boolean matchTo(JSONObject object) {
        return matchBodyTo(object.optString("mb"));
    }

    @Override
    public boolean matchBodyTo(String body) {
        Matcher m = LOC_PATTERN.matcher(body);
        return m.matches();
    }

    @Override
    public String parseBody(EventData data, String body, SipUri sipUri) {
        // The subtype is set even when the pattern does not match.
        data.setSubtype(EventsContract.Location.CONTENT_ITEM_SUBTYPE);

        Matcher m = LOC_PATTERN.matcher(body);

        if(m.find()) {
            try {
                // Bad Base64 or JSON is logged, not thrown. A missing "la" throws inside the loop,
                // so columns written by earlier entries stay while later entries are skipped.
                JSONArray jArray = new JSONArray(new String(Base64.decode(m.group(1), Base64.NO_WRAP)));
                JSONObject json;

                for(int i = 0; i < jArray.length(); i++) {
                    json = jArray.getJSONObject(i);
                    // An entry with "z" carries only the zoom. Any other entry is map data, and a
                    // later entry of the same kind overwrites an earlier one.
                    if(json.has("z")) {
                        data.setData("data3", json.getString("z")); // zoomState
                    } else {
                        if(json.has("d")) {
                            data.setData("data4", json.getString("d"));
                        }
                        // mapData
                        data.setData("data1", json.optString("lo"));  // longitude == "lo"
                        data.setData("data2", json.getString("la"));  // latitude == "la"
                        data.setData("data5", json.optString("n"));
                        data.setData("data6", json.optString("u"));   // Uid
                        data.setData("data7", json.optString("a"));   // address
                    }
                }
            } catch(JSONException e) {
                Log.e(LocationEventData.TAG, "", e);
            } catch(IllegalArgumentException e) {
                Log.e(LocationEventData.TAG, "", e);
            }

            // Kept in its own try so the reply conf id is still read when the location payload
            // failed.
            try {
                if(!TextUtils.isEmpty(m.group(2))) {
                    String jsonInBodyString = m.group(2);
                    String confirmationReplay = parseConfirmtionReplayJsonInBody(jsonInBodyString);
                    if(!TextUtils.isEmpty(confirmationReplay)){
                        data.setConfIdReplay(confirmationReplay);
                    }
                }
            } catch(NumberFormatException e) {
                Log.e("ImageAttachmentParser", "AttachmentManager error parsing attachments", e);
            }
        }
        return body;
    }
}
