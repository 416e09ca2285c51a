/*
 * Builds a presence record from a JSON object by mapping its "s" status word to a presence
 * constant and turning its "ls" time string, read as UTC, into the presence timestamp in
 * milliseconds.
 */
package unique.packagename.features.presence.data;

import android.text.TextUtils;

import com.jalvatra.sip.ISipPresenceManager;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.sip.PresenceInfo;
import unique.packagename.util.DateAndTimeFormater;

/**
 * Presence status of a user together with the time of the user's last activity.
 *
 */
public class LastActive extends PresenceInfo {
    private static final String LAST_ACTIVE = "ls";
    private static final String STATUS = "s";

    public LastActive(JSONObject lastActive) throws JSONException, ParseException {
        final String status = lastActive.getString(STATUS);
        // Matching is exact and case-sensitive, so any word other than the four known ones falls
        // through to offline.
        if ("offline".equals(status)) {
            setPresenceStatus(ISipPresenceManager.PRESENCE_STATUS_OFFLINE);
        } else if ("online".equals(status)) {
            setPresenceStatus(ISipPresenceManager.PRESENCE_STATUS_ONLINE);
        } else if ("busy".equals(status)) {
            setPresenceStatus(ISipPresenceManager.PRESENCE_STATUS_BUSY);
        } else if ("away".equals(status)) {
            setPresenceStatus(ISipPresenceManager.PRESENCE_STATUS_AWAY);
        } else {
            setPresenceStatus(ISipPresenceManager.PRESENCE_STATUS_OFFLINE);
        }

        // getString throws JSONException when "ls" is absent, so the key must be present even when
        // empty. An empty value leaves the timestamp unset.
        final String dateString = lastActive.getString(LAST_ACTIVE);
        if (!TextUtils.isEmpty(dateString)) {
            final Date date = extractDate(dateString, true);
            setPresenceTimestamp(date.getTime());
        }
    }

    public static Date extractDate(String dateString, boolean fixT) throws ParseException, JSONException {
        // Only the first "T" is replaced, so a value shaped like "yyyy-MM-ddTHH:mm:ss" becomes
        // "yyyy-MM-dd HH:mm:ss" before parsing. With fixT false the string is passed on unchanged.
        final String fixDateString = fixT ? dateString.replaceFirst("T", " ") : dateString;
        return DateAndTimeFormater.parseToDateFromUTC(fixDateString);
    }
}
