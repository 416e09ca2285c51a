/*
 * Parses voicemail events from JSON, selecting objects whose "s" field equals "v". It extends the
 * base parse result with the new flag, the voicemail type, the call duration in data1 and the
 * "mid" value in data2.
 */
package unique.packagename.events.data.parser;

import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;

public class VoicemailEventDataParser extends EventDataParser {
	protected static final String KEY_CALL_DURATION = "cd";
	protected static final String VALUE_SOURCE_VOICEMAIL = "v";
	
	@Override
	public EventData parse(final JSONObject object) {
		// Each setter returns the event data, which allows the chain. A missing "new" key gives 0,
		// and missing "cd" or "mid" keys store "".
		return super.parse(object)
				.setNew(object.optInt("new"))
				.setType(EventsContract.VoiceMail.CONTENT_ITEM_TYPE)
				.setData("data1", object.optString(KEY_CALL_DURATION))
				.setData("data2", object.optString("mid"));
	}
	
	@Override
	public boolean matchTo(final JSONObject json) {
		// A missing "s" key yields "", so such objects are not treated as voicemail.
		return VALUE_SOURCE_VOICEMAIL.equals(json.optString("s"));
	}
}
