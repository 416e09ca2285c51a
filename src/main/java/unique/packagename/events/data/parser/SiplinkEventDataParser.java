/*
 * Wraps server records whose "s" field is "s" as siplink command events holding the record id and
 * raw body.
 */
package unique.packagename.events.data.parser;

import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;

public class SiplinkEventDataParser extends EventDataParser {

	@Override
	public EventData parse(JSONObject object) {
		// Only the source id and the raw body are kept.
		EventData eventData = new EventData();

        eventData.setSourceId(object.optInt("id"));
        eventData.setData("data1", object.optString("mb"));
        eventData.setType(EventsContract.Commands.SIPLINK_CONTENT_ITEM_TYPE);

        return eventData;
	}

	@Override
	public boolean matchTo(JSONObject json) {
        String s = json.optString("s");
		// optString gives an empty string for a missing field, so this never dereferences null.
		return s.equals("s");
	}
	
}
