package unique.packagename.events.processor;

import android.content.Context;

import unique.packagename.events.data.EventData;
import unique.packagename.events.sync.EventDataMap;

/**
 * The interface of the processor to run as a separated processing step
 * when downloading event to sync.
 *
 */
public interface IEventProcessor {
	/**
	 * Runs over a whole downloaded batch, so links between events in that batch can be resolved.
	 */
	void process(Context ctx, EventDataMap eventMap);

	/**
	 * Handles a single event on its own, outside any batch.
	 */
	void process(Context ctx, EventData e);
}
