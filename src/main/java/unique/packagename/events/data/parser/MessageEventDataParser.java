/*
 * Builds plain text message events, from server JSON records of type "m" or from SIP message
 * bodies. parse runs the inherited state logic first and then parseBody. parseBody attaches an
 * insert-only thread named after a matching contact or the display name, and reads an optional
 * ~[ID|CONF|READ:x] header that can override direction and state. splitJsonAndText is shared with
 * the group-chat parser to separate a leading JSON object from the text.
 */
package unique.packagename.events.data.parser;

import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;

public class MessageEventDataParser extends EventDataParser implements ISipMessageEventParser {
	protected static final String JSON_TYPE = "m";
    /**
     * Group 1 is the marker word, 2 its alphanumeric id, 3 a greedy JSON block and 4 the rest; the
     * marker is case-sensitive. For ~[CONF:ab12]{"r":1}ok the event becomes outgoing with state 2
     * and conf id ab12, data1 holds ok, and the returned body is {"r":1}ok.
     */
    public static final Pattern CONF_ID_MATCHER = Pattern.compile("(?:~\\[(ID|CONF|READ):([0-9a-zA-Z]+)\\])?(?:(\\{.*\\}))?(.*)", Pattern.DOTALL);

	@Override
	public EventData parse(JSONObject object) {
	    EventData data = parse(new MessageEventData(), object)
	        .setType(EventsContract.Message.CONTENT_ITEM_TYPE)
	        .setConfId(object.optString("mid"));

        determineMessageState(data,
                object.optString("ms"),
                object.optString("mid"));

		String body = object.optString("mb");
		// Bodies starting with SIPLINK_COMMAND are marked to be ignored and never parsed.
		if (body.startsWith("SIPLINK_COMMAND")) {
			data.setSubtype(EventsContract.DataColumns.CONTENT_ITEM_SUBTYPE_TO_IGNORE);
		} else {
	        parseBody(data, body, null);
		}
		return data;
	}

    @Override
	public boolean matchTo(JSONObject object) {
		return JSON_TYPE.equals(object.optString("s"));
	}

    @Override
    public boolean matchBodyTo(String body) {
        // Accepts every body without inspecting it.
        return true;
    }

	@Override
	public String parseBody(EventData data, String body, SipUri sipUri) {
	    if (sipUri != null) {
	    	data.setAndFormatUri(sipUri);
	    }

	    // The thread may only be inserted, whether it is named from the contact or from the
	    // event's display name.
	    Contact contact = ContactsDAOProvider.getProvider().fetchByEvent(data, false);
	    if (contact != null) {
	    	ThreadData threadData = ThreadData.newInstanceFromContact(data, contact);
	    	threadData.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
	        data.setThread(threadData);
	    }
	    else {
	    	ThreadData threadData = new ThreadData(data, data.getDisplayName());
	    	threadData.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
            data.setThread(threadData);
	    }

        data.setSubtype(EventsContract.Message.CONTENT_ITEM_SUBTYPE);

	    Matcher m = CONF_ID_MATCHER.matcher(body);

	    if(m.find()) {
	    	String type = m.group(1);
	        if ("ID".equals(type)) {
	        	/** some message => incoming */
            	data.setDirection(EventsContract.DataColumns.Direction.INCOMING);
            	data.setState(0);
	        } else if ("CONF".equals(type)) { // Confirmation
	        	/** this is a confirmation for pending message => outgoing */
	        	data.setDirection(EventsContract.DataColumns.Direction.OUTGOING);
            	data.setState(2);
	        } else if ("READ".equals(type)) { // Confirmation
	        	/** this is a read confirmation for pending message => outgoing */
	        	data.setDirection(EventsContract.DataColumns.Direction.OUTGOING);
            	data.setState(3);
	        }

	        if(m.group(2) != null) {
	            data.setConfId(m.group(2));
	        }

            String[] jsonAndText = splitJsonAndText(m.group(3), m.group(4));
            data.setData("data1", jsonAndText[1]);

            // ~[CONF:ID]{json}bodyContent
            // get json
            String jsonInBodyString = "";
            if(!TextUtils.isEmpty(jsonAndText[0])) {
                jsonInBodyString = jsonAndText[0];
                String confirmationReplay = parseConfirmtionReplayJsonInBody(jsonInBodyString);
                if(!TextUtils.isEmpty(confirmationReplay)){
                    data.setConfIdReplay(confirmationReplay);
                }
            }

            body = jsonInBodyString + jsonAndText[1];
	    }
	    else {
	        data.setData("data1", body);
	    }

	    return body;
	}

	/**
	 * Splits json+text at the end of the first JSON object read by JSONTokener. An empty json
	 * returns ["", text], and text that does not start with a JSON object returns ["", json+text].
	 * Example: json {"a":1} x {b} with empty text gives a rest of 13 chars; the tokener consumes
	 * 7, leaving " x {b}" of 6, so jsonEnd is 7 and the result is [{"a":1}, " x {b}"].
	 */
	static String[] splitJsonAndText(String json, String text) {
		if (TextUtils.isEmpty(json)) {
			return new String[] { "", text };
		}
		String rest = json + text;
		try {
			JSONTokener tokener = new JSONTokener(rest);
			if (tokener.nextValue() instanceof JSONObject) {
				StringBuilder remaining = new StringBuilder();
				while (tokener.more()) {
					remaining.append(tokener.next());
				}
				int jsonEnd = rest.length() - remaining.length();
				return new String[] { rest.substring(0, jsonEnd), remaining.toString() };
			}
		} catch (JSONException e) {
			// not a JSON object, the whole rest is text
		}
		return new String[] { "", rest };
	}
	
}
