/*
 * Factory for call events, whose incoming and outgoing dispatch both just save the event and
 * finish processing. It gives no tiny entry, parser or matching.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import unique.packagename.events.data.CallEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

public class CallEventFactory implements IEventFactory {

	@Override
	public EventData newData() {
		return new CallEventData();
	}

	@Override
	public EventData newData(Cursor cursor) {
		return new CallEventData(cursor);
	}

	@Override
	public EventData newData(final EventData msg) {
		return new CallEventData(msg);
	}

	@Override
	public EventEntry getEntry() {
		return new CallEventEntry();
	}

	/**
	 * Callers get null here, so call events have no compact entry.
	 */
	@Override
	public TinyEventEntry getTinyEventEntry() {
		return null;
	}

	/**
	 * Both lookups always return null, so no matched or confirmed events are ever found for calls.
	 */
	@Override
	public List<EventData> findMatched(ContentResolver contentResolver, EventData d) {
		return null;
	}

	@Override
	public EventData findReplayByConfirmationId(ContentResolver contentResolver, EventData d) {
		return null;
	}

	@Override
	public void dispatchIncomingEvent(Context context, EventData d) {
		d.saveAndFinishProcessing(context);
	}

	@Override
	public void dispatchOutgoingEvent(Context context, EventData d) {
		d.saveAndFinishProcessing(context);
	}

	/**
	 * Confirmation updates are ignored for calls.
	 */
	@Override
	public void dispatchEventConf(Context context, EventData d, Status newState, int errCode) {
	}

	@Override
	public ISipMessageEventParser getParser() {
		return null;
	}
}
