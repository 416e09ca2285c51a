package unique.packagename.events.processor;

import java.util.LinkedList;
import java.util.List;

/**
 * The class which returns the list of event processors,
 * which will be used everytime when processing event to sync from the server. 
 *
 */
public class EventProcessorProvider {
	/**
	 * One list built once when the class loads; every caller gets this same instance rather than a
	 * copy.
	 */
	private static final List<IEventProcessor> sSyncEventProcessor;

	static {
		sSyncEventProcessor = new LinkedList<IEventProcessor>();

		sSyncEventProcessor.add(new ReplayProcessor());
	}

	public static List<IEventProcessor> getProcessorList() {
		return sSyncEventProcessor;
	}
}
