/*
 * Recognises bodies that are an http or https URL, optionally preceded by a JSON block. It fills a
 * LinkEventData with the link text and any reply conf id found in the JSON.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;

import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LinkEventData;

/**
 * Parses for {@link unique.packagename.events.data.LinkEventData}
 *
 */
public class LinkDataParser extends EventDataParser implements ISipMessageEventParser {
    /**
     * Group 1 is the optional JSON prefix and group 2 the URL with everything after it.
     * matchBodyTo needs the whole body to fit, so text before the URL rejects it.
     */
    private final static Pattern LINK_MATCHER = Pattern.compile("(?:(\\{.*\\}))?((http|https):\\/\\/.*)", Pattern.DOTALL);

    @Override
    public boolean matchTo(JSONObject object) {
        return matchBodyTo(object.optString("mb"));
    }

    @Override
    public boolean matchBodyTo(String body) {
        return LINK_MATCHER.matcher(body).matches();
    }

    @Override
    public String parseBody(EventData eventData, String body, SipUri sipUri) {
        // The cast means callers must pass a LinkEventData.
        LinkEventData data = (LinkEventData) eventData;
        data.setSubtype(EventsContract.Link.CONTENT_ITEM_SUBTYPE);
        Matcher m = LINK_MATCHER.matcher(body);
        if(m.find()) {
            if(!TextUtils.isEmpty(m.group(1))) {
                String jsonInBodyString = m.group(1);
                String confirmationReplay = parseConfirmtionReplayJsonInBody(jsonInBodyString);
                if(!TextUtils.isEmpty(confirmationReplay)){
                    data.setConfIdReplay(confirmationReplay);
                }
            }
            // The returned body drops the JSON prefix.
            body = m.group(2);
        }

        data.setSubtype(EventsContract.Link.CONTENT_ITEM_SUBTYPE);
        data.setMessageBody(body);
        data.findAndSetLink(body);

        return body;
    }
}
