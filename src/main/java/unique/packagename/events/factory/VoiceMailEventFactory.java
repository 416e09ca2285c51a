/*
 * Handles voicemail events, which have only an incoming path. A new voicemail is reported to the
 * server as read with a single request and then saved, and the server result decides between a
 * final state and an error. The factory builds VoicemailEventData and VoicemailEventEntry objects
 * but offers no parser, tiny entry or matching lookups. Its outgoing and confirmation dispatches
 * do nothing.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.VoicemailEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.MarkAsReadHttpAction;

class VoiceMailEventFactory implements IEventFactory {

	@Override
	public EventData newData() {
		return new VoicemailEventData();
	}

	@Override
	public EventData newData(Cursor cursor) {
		return new VoicemailEventData(cursor);
	}

	@Override
	public EventData newData(EventData msg) {
		return new VoicemailEventData(msg);
	}

	@Override
	public EventEntry getEntry() {
		return new VoicemailEventEntry();
	}

	@Override
	public TinyEventEntry getTinyEventEntry() {
		return null;
	}

	@Override
	public List<EventData> findMatched(ContentResolver contentResolver, EventData eventData) {
		// Returns null rather than an empty list.
		return null;
	}

	@Override
	public EventData findReplayByConfirmationId(ContentResolver contentResolver, EventData eventData) {
		return null;
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData eventData) {
		// The cast requires a voicemail event; any other EventData type throws ClassCastException
		// here.
		VoicemailEventData data = (VoicemailEventData) eventData;
		// STATUS_NEW is first reported to the server as read. Other states are only saved as final.
		if (data.getState() == EventsContract.VoiceMail.STATUS_NEW) {
			uploadAsRead(data, context);
		} else {
			data.saveAndFinishProcessing(context);
		}
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData eventData) {
	}

	@Override
	public void dispatchEventConf(Context context, EventData eventData, Status status, int statusCode) {
	}

	@Override
	public ISipMessageEventParser getParser() {
		return null;
	}

	private void uploadAsRead(EventData data, Context context) {
		List<String> voicemailIds = new ArrayList<String>();
		// The list holds only this event's source id as text, e.g. 42 becomes "42", so each call
		// marks a single voicemail.
		voicemailIds.add(Integer.toString(data.getSourceId()));
		MarkAsReadHttpAction markAsReadAction = new MarkAsReadHttpAction(voicemailIds);
		HttpRequestAsyncTask httpAsyncTask = new HttpRequestAsyncTask(context);
		// The request runs in the task's sync mode, so the state is updated only after the
		// response is returned.
		HttpActionResponse result = httpAsyncTask.runInSyncMode(markAsReadAction);
		// Only OK moves the state to STATUS_SENT. Otherwise the response status code is stored as the error.
		if (result.getStatus() == HttpActionResponse.Status.OK) {
			data.setState(EventsContract.VoiceMail.STATUS_SENT);
			data.saveAndFinishProcessing(context);
		} else {
			data.saveWithError(context, Integer.toString(result.getStatusCode()));
		}
	}
}
