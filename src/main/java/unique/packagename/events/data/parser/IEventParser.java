package unique.packagename.events.data.parser;

import org.json.JSONObject;

import unique.packagename.events.data.EventData;

/**
 * Parser of events read from JSON. {@link #matchTo(JSONObject)} tells whether the parser accepts
 * the object; accepted objects are turned into events by {@link #parse(JSONObject)}.
 */
public interface IEventParser {
	/**
	 * True when parse should handle this JSON object.
	 */
	boolean matchTo(JSONObject object);

	/**
	 * Builds a new event from an accepted object.
	 */
	EventData parse(JSONObject object);
}
