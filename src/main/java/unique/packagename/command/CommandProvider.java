/*
 * Registers command handlers in a static map keyed by item type, currently holding only a
 * SiplinkCommand, and mirrors the map values in a list. getCommand returns null for an unknown
 * type. The map and list handed out are the shared static instances, so a change through them
 * affects every caller.
 */
package unique.packagename.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.events.EventsContract;

public class CommandProvider {
	private static final List<ICommand> sCommandList;
	private static final Map<Integer, ICommand> sCommandMap = new HashMap<Integer, ICommand>();

	static {
		sCommandList = new ArrayList<ICommand>();
		sCommandMap.put(EventsContract.Commands.SIPLINK_CONTENT_ITEM_TYPE, new SiplinkCommand());
		for (ICommand command : sCommandMap.values()) {
			sCommandList.add(command);
		}
	}

	public static ICommand getCommand(Integer type) {
		return sCommandMap.get(type);
	}

	public static Map<Integer, ICommand> getCommandMap() {
		return sCommandMap;
	}

	public static List<ICommand> getCommandList() {
		return sCommandList;
	}
}
