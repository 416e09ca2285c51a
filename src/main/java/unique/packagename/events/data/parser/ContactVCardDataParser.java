/*
 * Handles contact-card attachments tagged type '5'. parseBody marks the event with the contact
 * vCard subtype and hands the text after the tag, and after any JSON block, to the event's vCard
 * parser. It then scans the whole body separately for a JSON block that carries a reply conference
 * id. All three patterns use DOTALL, so multi-line vCard text still matches.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.data.EventData;

public class ContactVCardDataParser extends EventDataParser implements ISipMessageEventParser {
    static protected final Pattern CONTACT_VCARD_MATCHER = Pattern.compile("~\\[.*type:\\'5\\'.*\\].*", Pattern.DOTALL);
    static protected final Pattern CONTACT_VCARD_PATTERN = Pattern.compile("~\\[ATT\\sRID:\\'.*\\'\\stype:\\'5\\'\\sext:\\'.*\\'\\](?:(\\{.*\\}))?(.*)", Pattern.DOTALL);
    static protected final Pattern CONTACT_VCARD_PATTERN_FIND_JONSON = Pattern.compile("(?:(\\{.*\\}))", Pattern.DOTALL);

    @Override
    public boolean matchTo(JSONObject json) {
        return matchBodyTo(json.optString(KEY_MESSAGE_BODY));
    }

    @Override
    public boolean matchBodyTo(String body) {
        Matcher m = CONTACT_VCARD_MATCHER.matcher(body);
        return m.matches();
    }

    @Override
    public String parseBody(EventData eventData, String body, SipUri contact) {
        eventData.setSubtype(EventsContract.ContactVCard.CONTENT_ITEM_SUBTYPE);
        Matcher m = CONTACT_VCARD_PATTERN.matcher(body);
        if (m.find()) {
            try {
                // Callers must pass a ContactVCardEventData, or this cast throws. Group 2 is
                // everything after the closing bracket and the optional JSON block.
                ContactVCardEventData contactesData = (ContactVCardEventData) eventData;
                String contactVCardString = m.group(2);
                contactesData.parseVCard(contactVCardString);
            } catch (NumberFormatException nfe) {
                Log.e("ContactVCardDataParser", "cannot parse data:" + eventData + " from body:" + body);
            }
        }
        // find json confirmation
        m = CONTACT_VCARD_PATTERN_FIND_JONSON.matcher(body);
        if (m.find()) {
            try {
                if (!TextUtils.isEmpty(m.group(1))) {
                    String jsonInBodyString = m.group(1);
                    String confirmation = parseConfirmtionReplayJsonInBody(jsonInBodyString);
                    if (!TextUtils.isEmpty(confirmation)) {
                        eventData.setConfIdReplay(confirmation);
                    }
                }
            } catch (NumberFormatException nfe) {
                Log.e("ContactVCardDataParser", "cannot parse data:" + eventData + " from body:" + body);
            }
        }
        return body;
    }
}
