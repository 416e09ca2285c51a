/*
 * Message factory variant that only overrides getEntry, which here also returns a
 * MessageEventEntry.
 */
package unique.packagename.events.factory;

import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.MessageEventEntry;

public class MessageThreadEventFactory extends MessageEventFactory {

	@Override
	public EventEntry getEntry() {
		return new MessageEventEntry();
	}
}
