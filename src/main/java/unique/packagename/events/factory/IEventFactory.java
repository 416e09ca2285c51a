/*
 * Declares what every event-type factory provides. This covers creating event data empty, from a
 * cursor row or from another event; supplying the entry, tiny entry and parser for that type;
 * dispatching incoming and outgoing events; handling a confirmation with an OK or FAILED status
 * and a code; and finding related stored events through a ContentResolver.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

public interface IEventFactory {

    enum Status {
        OK,
        FAILED
    }

    EventData newData();

    EventData newData(Cursor cursor);

    EventData newData(EventData msg);

    EventEntry getEntry();

    TinyEventEntry getTinyEventEntry();

    ISipMessageEventParser getParser();

    void dispatchIncomingEvent(Context context, EventData eventData);

    void dispatchOutgoingEvent(Context context, EventData eventData);

    void dispatchEventConf(Context context, EventData eventData, Status status, int statusCode);

    EventData findReplayByConfirmationId(ContentResolver contentResolver, EventData eventData);

    List<EventData> findMatched(ContentResolver contentResolver, EventData eventData);
}
