/*
 * Turns a call-history JSON record whose source is "c" or "f" into a call event. The base parser
 * fills the common fields, then this class sets the call type, stores the "cd" duration string in
 * "data1" and sets a direction that may be downgraded to missed. It then looks up a matching
 * contact and attaches a thread named after that contact, or after the event's display name if no
 * contact is found, with the thread restricted to insert-only.
 */
package unique.packagename.events.data.parser;

import com.jalvatra.contacts.Contact;

import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;

public class CallEventDataParser extends EventDataParser {

    protected static final String VALUE_SOURCE_CALL = "c";
    protected static final String VALUE_SOURCE_CALL_FAILED = "f";
    protected static final String KEY_CALL_DURATION = "cd";

    @Override
    public EventData parse(JSONObject jsonObject) {
        EventData event = super.parse(jsonObject).setType(EventsContract.Call.CONTENT_ITEM_TYPE).setData("data1", jsonObject.optString(KEY_CALL_DURATION)).setDirection(calculateCallType(jsonObject));
        // Records whose resource starts with the literal prefix "88881" get the ignore subtype.
        if (jsonObject.optString(KEY_RESOURCE).startsWith("88881")) {
            event.setSubtype(EventsContract.DataColumns.CONTENT_ITEM_SUBTYPE_TO_IGNORE);
        }
        // Pay events take their display name from the resource number. This overwrites any name
        // the base parser set from "dn" for incoming records.
        if (event.isPay()) {
            event.setAndFormatDisplayName(jsonObject.optString(KEY_RESOURCE));
        }
        Contact contact = ContactsDAOProvider.getProvider().fetchByEvent(event, false);
        ThreadData thread;
        if (contact != null) {
            thread = ThreadData.newInstanceFromContact(event, contact);
        } else {
            thread = new ThreadData(event, event.getDisplayName());
        }
        thread.setAllowedOperation(ThreadData.Operation.ONLY_INSERT);
        event.setThread(thread);
        return event;
    }

    @Override
    public boolean matchTo(JSONObject json) {
        return VALUE_SOURCE_CALL.equals(json.optString(KEY_SOURCE)) || VALUE_SOURCE_CALL_FAILED.equals(json.optString(KEY_SOURCE));
    }

    public int calculateCallType(JSONObject json) {
        // optInt gives 0 when "cd" is missing or not numeric, so such incoming records also become
        // missed.
        int callDuration = json.optInt(KEY_CALL_DURATION);
        int type = translateDirection(json.optString(KEY_SOURCE_BOX));
        // an incoming call with no duration counts as missed
        if (type == EventsContract.Call.Direction.INCOMING && callDuration == 0) {
            type = EventsContract.Call.Direction.MISSED;
        }
        return type;
    }
}
