/*
 * Maps an event type to the TinyEventEntry that renders it, and reports how many distinct view
 * types exist.
 */
package unique.packagename.events.tiny.entry;

public interface ITinyEntryTypeProvider {

	TinyEventEntry getEntryByType(Integer type);

	int getViewTypeCount();	
}
