/*
 * Downloads a page of events from the server and turns the JSON array reply into an EventDataMap.
 * Callers set the record range and an optional last-modified date before the request is built, and
 * getHeaders adds them to the inherited authorization header. getActionResponse runs each array
 * item through the pre-sync parsers, the SIP sub-parsers or the plain sync parsers, and keeps only
 * events that are eligible to save.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.IEventParser;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.http.HttpActionResponse;

/**
 * The class to create http request, to make it valid to consume from the server
 * to get event list.
 * 
 */
public class EventsDownloadHttpAction extends EventsHttpAction {
	private static final String TAG = EventsDownloadHttpAction.class.getSimpleName();

	private static final String METHOD_GET_LIST = "getList";

	private static final String HEADER_REQUEST_IF_MODIFIED_SINCE = "If-Modified-Since";
	private static final String HEADER_REQUEST_RANGE = "Range";
	private static final String HEADER_REQUEST_CHECK_THREAD = "X-Check-Threads";

	private String lastModDate;
	private int from;
	private int to;

	public EventsDownloadHttpAction() {
		super(METHOD_GET_LIST, null);
	}

	@Override
	public HttpActionResponse getActionResponse(String httpResponse, Map<String, String> headers) {
		try {
			// Replies shorter than three characters skip parsing: exactly "[]" is an OK result
			// with no data, and anything else, like a JSON error, ends as FAIL.
			if (httpResponse.length() > 2) {
				JSONArray arrayOfObjects = new JSONArray(httpResponse);

				final int jsonArraySize = arrayOfObjects.length();

				EventDataMap eventDataMap = new EventDataMap();

				for (int i = 0; i < jsonArraySize; ++i) {
					// parse the each Item
					JSONObject jsonObject = arrayOfObjects.getJSONObject(i);

					EventData eventObject = null;

					for (IEventParser parser : EventFactoryProvider.getPreEventSyncParsers()) {
						if (parser.matchTo(jsonObject)) {
							eventObject = parser.parse(jsonObject);
							break;
						}
					}

					// A pre-parsed event that is not eligible is dropped, and a command is stored
					// as parsed, with no further parsing.
					if (eventObject != null) {
						if (!eventObject.isEligibleToSave()) {
							// event not eligible to save, continue
							continue;
						} else if (eventObject.isCommand()) {
							eventDataMap.add(eventObject);
							// a command we do not handle here; continue
							continue;
						}
					}

					// Items that no pre-sync parser matched go to the regular sync parsers, and
					// the first match wins.
					if (eventObject == null) {
						for (IEventParser parser : EventFactoryProvider.getEventSyncParsers()) {
							if (parser.matchTo(jsonObject)) {
								eventObject = parser.parse(jsonObject);
								break;
							}
						}
					} else {
						// For a pre-parsed event, the first matching SIP factory builds a new
						// event from it and parses the old message body into it; with no match,
						// the pre-parsed event is kept as it is.
						for (IEventFactory factory : EventFactoryProvider.getSipFactorySubParsers()) {
							ISipMessageEventParser parser = factory.getParser();
							if (parser.matchTo(jsonObject)) {
								final String dataString = eventObject.getMessageBody();
								// we use parent event to store our object and create the new one in its place
								eventObject = factory.newData(eventObject);
								parser.parseBody(eventObject, dataString, null);
								break;
							}
						}
					}

					// we have not dealt with this event
					if (eventObject == null) {
						Log.e(TAG, "cannot parse json:" + jsonObject);
					} else {
						if (eventObject.isEligibleToSave()) {
							eventDataMap.add(eventObject);
						}
					}
				}
				// Content-Range = 0-10/20 (0-10 is the current range while 20 is a total number)
				String resultRange = "";

				// Only the total after the slash is kept, so "0-10/20" yields "20"; a missing
				// header, or a value that does not split into exactly two parts, leaves it empty.
				String range = headers.get("Content-Range");
				if (range != null) {
					String[] splittedStrings = range.split("/");
					if (splittedStrings.length == 2) {
						resultRange = splittedStrings[1];
					}
				}

				return new HttpActionResponse(HttpActionResponse.Status.OK, 
						headers, new String[] { resultRange }, eventDataMap);
			}
			if ("[]".equals(httpResponse)) {
				return new HttpActionResponse(HttpActionResponse.Status.OK, headers, null, null);
			}
		} catch (JSONException e) {
			Log.d(TAG, "", e);
		}

		return new HttpActionResponse(HttpActionResponse.Status.FAIL, 
				"Failed to fetch data", new IllegalArgumentException());
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = super.getHeaders(context);

		// The conditional header is sent only when a non-empty date was set.
		if (!TextUtils.isEmpty(lastModDate)) {
			headers.put(HEADER_REQUEST_IF_MODIFIED_SINCE, lastModDate);
		}
		headers.put(HEADER_REQUEST_CHECK_THREAD, "true");
		// setRange(0, 49) gives "records=0-49"; without a setRange call, both bounds are 0.
		headers.put(HEADER_REQUEST_RANGE, "records=" + from + "-" + to);
		return headers;
	}

	public void setRange(int from, int to) {
		this.from = from;
		this.to = to;
	}

	public void setLastModDate(String lastModDate) {
		this.lastModDate = lastModDate;
	}
}
