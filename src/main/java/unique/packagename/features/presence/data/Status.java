/*
 * Parses a user's status JSON into a presence record holding id, login, avatar and video-profile
 * flags with their change dates, and the presence text with its date. The flags come from
 * "1"-or-not strings. The two change dates are kept both as raw strings in public fields and as
 * millisecond timestamps handed to PresenceInfo, through setters that update both together. Every
 * key except "id" must be present, because getString throws JSONException when a key is missing.
 */
package unique.packagename.features.presence.data;

import android.text.TextUtils;

import com.jalvatra.util.Log;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.VersionManager;

public class Status extends PresenceInfo {
    private static final String ID = "id";
    private static final String LOGIN = "l";
    private static final String AVATAR = "av";
    private static final String AVATAR_DATE = "avdt";
    private static final String VIDEO_PROFILE = "pv";
    private static final String VIDEO_PROFILE_DATE = "pvdt";
    private static final String TEXT = "ts";
    private static final String TEXT_DATE = "tsdt";

    public final int id;
    public final String login;
    public final boolean hasAvatar;
    public final boolean hasVideoProfile;
    public final String textDate;
    public String avatarLastChange;
    public String videoProfileLastChange;

    public Status(JSONObject status) throws JSONException, ParseException {
        // optInt yields 0 when "id" is missing or not numeric, so an absent id does not fail the
        // parse.
        id = status.optInt(ID);
        login = status.getString(LOGIN);
        final String av = status.getString(AVATAR);
        // Only the exact string "1" counts as true; "0", "true" or an empty value all give false.
        if ("1".equals(av)) {
            hasAvatar = true;
        } else {
            hasAvatar = false;
        }
        // Going through the setter here keeps the raw string field and the parent's timestamp in
        // step from construction on.
        setAvatarLastChange(status.getString(AVATAR_DATE));
        final String pv = status.getString(VIDEO_PROFILE);
        if ("1".equals(pv)) {
            hasVideoProfile = true;
        } else {
            hasVideoProfile = false;
        }
        setVideoProfileLastChange(status.getString(VIDEO_PROFILE_DATE));
        setPresenceText(status.getString(TEXT));

        // The text date is stored only as the raw server string and is not converted to a
        // timestamp.
        textDate = status.getString(TEXT_DATE);
    }

    /**
     * Overloads the parent's setter with a String version. It keeps the raw value and passes the
     * parent a timestamp, which is 0 when the string is empty or unparseable.
     */
    public void setAvatarLastChange(String avatarLastChange) {
        this.avatarLastChange = avatarLastChange;
        super.setAvatarLastChange(convertDateToTimestamp(avatarLastChange));
    }

    public void setVideoProfileLastChange(String videoProfileLastChange) {
        this.videoProfileLastChange = videoProfileLastChange;
        super.setVideoProfileLastChange(convertDateToTimestamp(videoProfileLastChange));
    }

    /**
     * This method converts date string that is received from the server to the timestamp (milliseconds).
     *
     * @param dateStr date string in one of the two supported formats
     * @return timestamp, or 0 if the date is empty or cannot be parsed
     */
    private long convertDateToTimestamp(String dateStr) {
        // Starts at 0 so that empty, null (TextUtils.isEmpty treats null as empty) or unparseable
        // input all return 0.
        long timestamp = 0l;
        if (!TextUtils.isEmpty(dateStr)) {
            try {
                // The first format is tried first; the second is reached only when the first
                // throws ParseException.
                timestamp = VersionManager.SDF.parse(dateStr).getTime();
            } catch (ParseException e) {
                try {
                    timestamp = VersionManager.SDF2.parse(dateStr).getTime();
                } catch (ParseException e1) {
                    // A failure of both formats is only logged and the method still returns 0, so
                    // callers never see an exception.
                    Log.w(" cannot parse date", e1);
                }
            }
        }
        return timestamp;
    }
}
