/*
 * Default factory for plain events, building generic data and entries. Dispatch in both directions
 * and confirmation handling do nothing, and every lookup returns null.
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

public class EventFactory implements IEventFactory {

    @Override
    public EventData newData() {
        return new EventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new EventData(cursor);
    }

    @Override
    public EventData newData(EventData msg) {
        return new EventData(msg);
    }

    @Override
    public EventEntry getEntry() {
        return new EventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return null;
    }

    @Override
    public List<EventData> findMatched(ContentResolver contentResolver, EventData d) {
        return null;
    }

    @Override
    public EventData findReplayByConfirmationId(ContentResolver contentResolver, EventData d) {
        return null;
    }

    /**
     * Unlike CallEventFactory, incoming and outgoing events are neither saved nor finished here.
     */
    @Override
    public void dispatchIncomingEvent(Context context, EventData d) {

    }

    @Override
    public void dispatchOutgoingEvent(Context context, EventData d) {

    }

    @Override
    public void dispatchEventConf(Context context, EventData d, Status newState, int errCode) {
    }

    /**
     * No parser, so this factory cannot decode SIP message content.
     */
    @Override
    public ISipMessageEventParser getParser() {
        return null;
    }
}
