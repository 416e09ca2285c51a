/*
 * Gathers event ids to delete, star or unstar, and thread items to archive or unarchive, then
 * lists which of them count as synced.
 */
package unique.packagename.events.sync;

import java.util.ArrayList;
import java.util.List;

public class EventsIdCollector {
	public List<Long> idsToDelete;
	public List<Long> idsToStarred;
	public List<Long> idsToUnStarred;
	public List<Item> thItems;

	public EventsIdCollector() {
		idsToDelete = new ArrayList<Long>();
		idsToStarred = new ArrayList<Long>();
		idsToUnStarred = new ArrayList<Long>();
		thItems = new ArrayList<EventsIdCollector.Item>();
	}

	/**
	 * True only when all four lists are empty.
	 */
	public boolean isEmpty() {
		return (
			idsToDelete.isEmpty() && 
			idsToStarred.isEmpty() && 
			idsToUnStarred.isEmpty() && 
			thItems.isEmpty());
	}

	/**
	 * Starred ids come first, then unstarred ones; ids to delete are not included.
	 */
	public List<Long> getMarkAsSyncedEvents() {
		List<Long> list = new ArrayList<Long>(idsToStarred);
		list.addAll(idsToUnStarred);
		return list;
	}

	/**
	 * Returns the string id of every thread item, in insertion order.
	 */
	public List<String> getMarkAsSyncedThreads() {
		List<String> list = new ArrayList<String>();
		for (Item item : thItems) {
			list.add(item.idStr);
		}
		return list;
	}

	public static class Item {
		public static final int ACTION_ARCHIVE = 1;
		public static final int ACTION_UNARCHIVE = 2;

		int type;
		int action;
		String idStr;

		public Item(int type, int action, String id) {
			this.type = type;
			this.action = action;
			this.idStr = id;
		}
	}
}
