/*
 * Supplies location-specific event data, entries and a parser. Each create method returns a new
 * object, built empty, from a cursor row or from another event. It overrides no dispatch methods,
 * so location events are dispatched by whatever SubEventFactory provides.
 */
package unique.packagename.events.factory;

import android.database.Cursor;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.data.parser.ISipMessageEventParser;
import unique.packagename.events.data.parser.LocationDataParser;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.LocationEventEntry;
import unique.packagename.events.tiny.entry.LocationTinyEventEntry;
import unique.packagename.events.tiny.entry.TinyEventEntry;

public class LocationEventFactory extends SubEventFactory {
    /**
     * Being static, one parser is shared by every instance, and getParser returns it each time.
     */
    private static final LocationDataParser NEW_INSTANCE_PARSER = new LocationDataParser();

    @Override
    public EventData newData() {
        return new LocationEventData();
    }

    @Override
    public EventData newData(Cursor cursor) {
        return new LocationEventData(cursor);
    }

    @Override
    public EventData newData(EventData msg) {
        return new LocationEventData(msg);
    }

    @Override
    public EventEntry getEntry() {
        return new LocationEventEntry();
    }

    @Override
    public TinyEventEntry getTinyEventEntry() {
        return new LocationTinyEventEntry();
    }

    @Override
    public ISipMessageEventParser getParser() {
        return NEW_INSTANCE_PARSER;
    }
}
