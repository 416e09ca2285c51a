/*
 * Shared base for the event parsers. It defines the short JSON keys of server event records and
 * maps one record onto an EventData by chaining setters for the source id, number, direction, pay
 * flag, timestamp, star flag and deleted flag. It adds the display name only for incoming records.
 * Subclasses override matchTo to claim records and extend parse. They also reuse the helpers that
 * turn message status codes into a state plus new and dirty flags, and that read Gson metadata
 * from a "{...}" block in a message body. The base matchTo claims no record.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.text.ParseException;

import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.json.MetadataJson;
import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.VersionManager;

public abstract class EventDataParser implements IEventParser {
    protected static final String KEY_ID = "id";
    protected static final String KEY_SOURCE_BOX = "sb";
    public static final String KEY_SOURCE_BOX_IN = "in";
    public static final String KEY_SOURCE_BOX_OUT = "out";
    protected static final String KEY_SOURCE_NETWORK = "sn";
    public static final String KEY_SOURCE_NETWORK_ON = "on";
    public static final String KEY_SOURCE_NETWORK_OFF = "off";
    protected static final String KEY_RESOURCE = "rs";
    protected static final String KEY_MESSAGE_BODY = "mb";
    protected static final String KEY_STARRED = "fs";
    protected static final String KEY_DELETED = "fd";
    protected static final String KEY_DATE = "sdt";
    protected static final String KEY_CONF_ID = "mid";
    protected static final String KEY_NEW = "new";
    protected static final String KEY_SOURCE = "s";
    protected static final String KEY_DISPLAYNAME = "dn";
    protected static final String KEY_MESSAGE_STATUS = "ms";

    private static final String TAG = EventDataParser.class.getSimpleName();

    @Override
    public boolean matchTo(JSONObject jsonObject) {
        return false;
    }

    @Override
    public EventData parse(JSONObject jsonObject) {
        return parse(new EventData(), jsonObject);
    }

    protected EventData parse(EventData eventData, JSONObject jsonObject) {
        // optInt and optString give 0 and "" for missing keys, so an absent "sb" reads as outgoing
        // and an absent "sn" reads as pay.
        eventData.setSourceId(jsonObject.optInt(KEY_ID)).setAndFormatNumber(jsonObject.optString(KEY_RESOURCE))
                .setDirection(translateDirection(jsonObject.optString(KEY_SOURCE_BOX)))
                .setPay(translateNetwork(jsonObject.optString(KEY_SOURCE_NETWORK)))
                .setTimestamp(getTimeFromResponse(jsonObject.optString(KEY_DATE)))
                .setStar(jsonObject.optInt(KEY_STARRED))
                .setDeleted(jsonObject.optInt(KEY_DELETED));
        if (eventData.isIncoming()) {
            eventData.setAndFormatDisplayName(jsonObject.optString(KEY_DISPLAYNAME));
        }
        return eventData;
    }

    /**
     * Parses the date with VersionManager.SDF_UTC. A ParseException is logged at debug level and
     * the timestamp stays 0.
     */
    static long getTimeFromResponse(String time) {
        long timestamp = 0L;
        try {
            timestamp = VersionManager.SDF_UTC.parse(time).getTime();
        } catch (ParseException pe) {
            Log.d(EventDataParser.class.getSimpleName(), "", pe);
        }
        return timestamp;
    }

    /**
     * Only the exact string "in" means incoming. Any other value, including "" and "out", maps to
     * outgoing.
     */
    protected int translateDirection(String source) {
        return KEY_SOURCE_BOX_IN.equals(source) ? EventsContract.DataColumns.Direction.INCOMING : EventsContract.DataColumns.Direction.OUTGOING;
    }

    /**
     * Returns true, meaning pay, for anything except "on": for example "off" gives true and "on"
     * gives false.
     */
    private boolean translateNetwork(String source) {
        return !KEY_SOURCE_NETWORK_ON.equals(source);
    }

    /**
     * Without a conference id the state depends only on direction: incoming gets 2 and outgoing
     * gets 3. With a conference id, an incoming message maps "s", "d" and "r" to 0, 1 and 2. "s"
     * and "d" also mark it new, "s" also marks it dirty, and "r" clears the new flag. An outgoing
     * message maps the same codes to 1, 2 and 3. Any other code leaves the state unchanged.
     */
    protected void determineMessageState(EventData eventData, String messageStatus, String confId) {
        if (TextUtils.isEmpty(confId)) {
            if (eventData.getDirection() == EventsContract.DataColumns.Direction.INCOMING) {
                eventData.setState(2);
            } else if (eventData.getDirection() == EventsContract.DataColumns.Direction.OUTGOING) {
                eventData.setState(3);
            }
        } else {
            if (eventData.getDirection() == EventsContract.DataColumns.Direction.INCOMING) {
                switch (messageStatus) {
                    case "s":
                        eventData.setState(0);
                        eventData.setIsNew(true);
                        eventData.setDirty(true);
                        break;
                    case "d":
                        eventData.setState(1);
                        eventData.setIsNew(true);
                        break;
                    case "r":
                        eventData.setState(2);
                        eventData.setIsNew(false);
                        break;
                }
            } else if (eventData.getDirection() == EventsContract.DataColumns.Direction.OUTGOING) {
                switch (messageStatus) {
                    case "s":
                        eventData.setState(1);
                        break;
                    case "d":
                        eventData.setState(2);
                        break;
                    case "r":
                        eventData.setState(3);
                        break;
                }
            }
        }
    }

    /**
     * Returns "" when the input is null, when the JSON is malformed or when it carries no replay
     * entry. Otherwise it returns the replay id, which may itself be null.
     */
    protected String parseConfirmtionReplayJsonInBody(String jsonInBodyString) {
        String output = "";
        if (jsonInBodyString == null) {
            return output;
        }
        try {
            Gson gson = new GsonBuilder().create();
            MetadataJson metadataJson = gson.fromJson(jsonInBodyString, MetadataJson.class);
            if (metadataJson != null) {
                MetadataReplay confirmation = metadataJson.getMetadataReplay();
                if (confirmation != null) {
                    output = confirmation.getId();
                }
            }
        } catch (JsonSyntaxException jSnytaxExc) {
            Log.d(TAG, "parseConfirmtionReplayJsonInBody ", jSnytaxExc);
        }
        return output;
    }

    /**
     * Unlike parseConfirmtionReplayJsonInBody, this returns null for null input or a syntax error,
     * so callers null-check the result before use.
     */
    protected MetadataJson parseMetadataJson(String jsonInBodyString) {
        MetadataJson metadataJson = null;
        if (jsonInBodyString == null) {
            return metadataJson;
        }
        try {
            Gson gson = new GsonBuilder().create();
            metadataJson = gson.fromJson(jsonInBodyString, MetadataJson.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "parseMetadataJson cannot parse json from:" + jsonInBodyString + " exception:" + e.getMessage());
        }
        return metadataJson;
    }

}
