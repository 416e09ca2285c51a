package unique.packagename.events.data.parser;

import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;

public class MessageEventDataParser extends EventDataParser implements ISipMessageEventParser {
	protected static final String JSON_TYPE = "m";
    /**
     * Header and JSON are both optional, so every body matches. Groups: 1 kind (ID, CONF or READ),
     * 2 id, 3 JSON object, 4 remaining text. Example: ~[CONF:ab12]ok gives CONF, ab12, null, ok.
     */
    public static final Pattern CONF_ID_MATCHER = Pattern.compile("(?:~\\[(ID|CONF|READ):([0-9a-zA-Z]+)\\])?(?:(\\{.*\\}))?(.*)", Pattern.DOTALL);

	@Override
	public EventData parse(JSONObject object) {
	    EventData data = parse(new MessageEventData(), object)
	        .setType(3)
	        .setConfId(object.optString("mid"));

        // This runs before parseBody, which can override direction and state from a body header
        // and always resets the subtype to 0.
        determineMessageState(data,
                object.optString("ms"),
                object.optString("mid"));

		String body = object.optString("mb");
		// SIPLINK_COMMAND bodies get subtype -1, and because parseBody is skipped they get no
		// thread.
		if (body.startsWith("SIPLINK_COMMAND")) {
			data.setSubtype(-1);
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
        // Accepts every body, so it can only serve as the fallback.
        return true;
    }

	@Override
	public String parseBody(EventData data, String body, SipUri sipUri) {
	    if (sipUri != null) {
	    	data.setAndFormatUri(sipUri);
	    }

	    Contact contact = ContactsDAOProvider.getProvider().fetchByEvent(data, false);
	    if (contact != null) {
	    	ThreadData threadData = ThreadData.newInstanceFromContact(data, contact);
	    	threadData.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
	        data.setThread(threadData);
	    }
	    else {
	    	// Without a matching contact, the thread is named after the event's display name.
	    	ThreadData threadData = new ThreadData(data, data.getDisplayName());
	    	threadData.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
            data.setThread(threadData);
	    }

        data.setSubtype(0);

	    Matcher m = CONF_ID_MATCHER.matcher(body);

	    if(m.find()) {
	    	String type = m.group(1);
	        // A body without a header keeps the direction and state set earlier.
	        if ("ID".equals(type)) {
	        	/** some message => incoming */
            	data.setDirection(1);
            	data.setState(0);
	        } else if ("CONF".equals(type)) { // Confirmation
	        	/** this is a confirmation for pending message => outgoing */
	        	data.setDirection(0);
            	data.setState(2);
	        } else if ("READ".equals(type)) { // Confirmation
	        	/** this is a read confirmation for pending message => outgoing */
	        	data.setDirection(0);
            	data.setState(3);
	        }

	        if(m.group(2) != null) {
	            data.setConfId(m.group(2));
	        }

            // data1 holds the text without header or JSON, while the returned body keeps the JSON
            // prefix.
            data.setData("data1", m.group(4));

            // ~[CONF:ID]{json}bodyContent
            // get json
            String jsonInBodyString = "";
            if(!TextUtils.isEmpty(m.group(3))) {
                jsonInBodyString = m.group(3);
                String confirmationReplay = parseConfirmtionReplayJsonInBody(jsonInBodyString);
                if(!TextUtils.isEmpty(confirmationReplay)){
                    data.setConfIdReplay(confirmationReplay);
                }
            }

            body = jsonInBodyString + m.group(4);
	    }
	    else {
	        data.setData("data1", body);
	    }

	    return body;
	}
	
}
