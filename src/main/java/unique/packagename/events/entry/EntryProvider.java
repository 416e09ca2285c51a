/*
 * Builds static lookup tables, once at class load, that map event types and subtypes to EventEntry
 * objects. Message and group-chat entries come from the factory subtype maps, and fixed entries
 * are added for calls and voicemail. Callers can fetch one entry by type and subtype, get the
 * entries of a category, or compute a flat position for a type and subtype pair. That position
 * depends on the insertion order of the LinkedHashMaps and of the subtype lists taken from them.
 */
package unique.packagename.events.entry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.events.EventsContract;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;

public class EntryProvider {

    public enum Type {ALL, MESSAGE, GROUP_CHAT}

    /**
     * Keys follow the factory map's iteration order, and sMessagesEntryList copies them in that
     * order.
     */
    private final static LinkedHashMap<Integer, EventEntry> sMessagesEntryMap = new LinkedHashMap<>();
    private final static List<Integer> sMessagesEntryList;

    private final static LinkedHashMap<Integer, EventEntry> sGroupChatEntryMap;
    final static List<Integer> sGroupChatEntryList;

    private final static LinkedHashMap<Integer, EventEntry> sEntryMap;
    private final static List<Integer> oneElementList;
    private final static LinkedHashMap<Integer, List<Integer>> sIndexMap;
    private final static List<EventEntry> allEventsList;

    static {
        for (Map.Entry<Integer, IEventFactory> entry : EventFactoryProvider.getMessageSubEventTypeMap().entrySet()) {
            sMessagesEntryMap.put(entry.getKey(), entry.getValue().getEntry());
        }
        sMessagesEntryList = new ArrayList<>(sMessagesEntryMap.keySet());

        sGroupChatEntryMap = new LinkedHashMap<>();
        for (Map.Entry<Integer, IEventFactory> entry : EventFactoryProvider.getGroupChatSubEventTypeMap().entrySet()) {
            sGroupChatEntryMap.put(entry.getKey(), entry.getValue().getEntry());
        }
        for (EventsContract.GroupChatNotification.SubType subType : EventsContract.GroupChatNotification.SubType.values()) {
            // If a notification subtype repeats a factory key, put replaces its entry but keeps
            // the key's original position, so sGroupChatEntryList's order is unchanged.
            sGroupChatEntryMap.put(subType.getSubtype(), new GroupChatNotificationEventEntry());
        }
        sGroupChatEntryList = new ArrayList<>(sGroupChatEntryMap.keySet());

        sEntryMap = new LinkedHashMap<>();
        sEntryMap.put(EventsContract.Call.CONTENT_ITEM_TYPE, new CallEventEntry());
        sEntryMap.put(EventsContract.VoiceMail.CONTENT_ITEM_TYPE, new VoicemailEventEntry());

        // Call and voicemail share this list, so each counts as one slot in getIndexOfType, and
        // subtype 0 sits at position 0 within it.
        oneElementList = new ArrayList<>();
        oneElementList.add(0);
        // The insertion order fixes the block order for ALL positions: messages, group chat, call,
        // then voicemail.
        sIndexMap = new LinkedHashMap<>();
        sIndexMap.put(EventsContract.Message.CONTENT_ITEM_TYPE, sMessagesEntryList);
        sIndexMap.put(EventsContract.GroupChat.CONTENT_ITEM_TYPE, sGroupChatEntryList);
        sIndexMap.put(EventsContract.Call.CONTENT_ITEM_TYPE, oneElementList);
        sIndexMap.put(EventsContract.VoiceMail.CONTENT_ITEM_TYPE, oneElementList);

        // The order here is call, voicemail, messages, then group chat.
        allEventsList = new ArrayList<>();
        allEventsList.addAll(sEntryMap.values());
        allEventsList.addAll(sMessagesEntryMap.values());
        allEventsList.addAll(sGroupChatEntryMap.values());
    }

    /**
     * Group chat and message are looked up by subtype alone; any other type is looked up by type,
     * and subtype is ignored. The result is null when no key matches.
     */
    public static EventEntry getEntryByType(int type, int subtype) {
        EventEntry entry;
        switch (type) {
            case EventsContract.GroupChat.CONTENT_ITEM_TYPE:
                entry = sGroupChatEntryMap.get(subtype);
                break;
            case EventsContract.Message.CONTENT_ITEM_TYPE:
                entry = sMessagesEntryMap.get(subtype);
                break;
            default:
                entry = sEntryMap.get(type);
                break;
        }
        return entry;
    }

    public static Collection<EventEntry> getEventMap(Type type) {
        switch (type) {
            default:
            case ALL:
                return allEventsList;
            case GROUP_CHAT:
                // These are live value views of the maps, while ALL returns the prebuilt list.
                return sGroupChatEntryMap.values();
            case MESSAGE:
                return sMessagesEntryMap.values();
        }
    }

    public static int getIndexOfType(Integer type, Integer subtype, Type entryType) {
        int index = 0;
        switch (entryType) {
            case ALL:
                // offset of the type's block in sIndexMap order plus the subtype's position in it
                for (Map.Entry<Integer, List<Integer>> item : sIndexMap.entrySet()) {
                    // For example, with 3 message subtypes and 5 group-chat subtypes, Call with
                    // subtype 0 gives 3 + 5 + 0 = 8. An unknown subtype adds -1, and an unknown
                    // type yields the sum of all block sizes.
                    if (item.getKey().equals(type)) {
                        index+=item.getValue().indexOf(subtype);
                        break;
                    } else {
                        index += item.getValue().size();
                    }
                }
                break;
            case GROUP_CHAT:
                // indexOf returns -1 when the subtype is absent.
                index = sGroupChatEntryList.indexOf(subtype);
                break;
            case MESSAGE:
                index = sMessagesEntryList.indexOf(subtype);
                break;
        }
        return index;
    }
}
