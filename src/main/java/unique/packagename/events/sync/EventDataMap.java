/*
 * Indexes parsed events two ways, by source id and by confirmation id, and add and delete keep
 * both maps in step.
 */
package unique.packagename.events.sync;

import java.util.TreeMap;

import unique.packagename.events.data.EventData;

public class EventDataMap {
	private TreeMap<Integer, EventData> mapBySourceId;

	private TreeMap<String, EventData> mapByConfirmationId;

	EventDataMap() {
		mapBySourceId = new TreeMap<Integer, EventData>();
		mapByConfirmationId = new TreeMap<String, EventData>();
	}

	public TreeMap<Integer, EventData> getSourceIdMap() {
		return mapBySourceId;
	}

	public TreeMap<String, EventData> getConfirmationIdMap() {
		return mapByConfirmationId;
	}

	/**
	 * An event with a key that is already present replaces the earlier event; a null confirmation
	 * id makes the TreeMap throw NullPointerException.
	 */
	public void add(EventData eventObject) {
		mapBySourceId.put(eventObject.getSourceId(), eventObject);
		mapByConfirmationId.put(eventObject.getConfId(), eventObject);
	}

	public void delete(EventData eventObject) {
		mapBySourceId.remove(Integer.valueOf(eventObject.getSourceId()));
		mapByConfirmationId.remove(eventObject.getConfId());
	}
}
