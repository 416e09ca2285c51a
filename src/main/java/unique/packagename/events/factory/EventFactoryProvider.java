package unique.packagename.events.factory;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.parser.CallEventDataParser;
import unique.packagename.events.data.parser.GroupChatEventDataParser;
import unique.packagename.events.data.parser.IEventParser;
import unique.packagename.events.data.parser.MessageEventDataParser;
import unique.packagename.events.data.parser.SiplinkEventDataParser;
import unique.packagename.events.data.parser.VoicemailEventDataParser;

/**
 * Static registry from event type and subtype to factories, plus the parser lists. All maps and
 * lists are filled once at class load.
 */
public class EventFactoryProvider {
    private static final LinkedHashMap<Integer, IBaseEventFactory> sBaseFactoryMap = new LinkedHashMap<>();
    private static final LinkedHashMap<Integer, IEventFactory> sEventsFactoryMap;
    private static final LinkedHashMap<Integer, IEventFactory> sMessagesFactoryMap;
    private static final LinkedHashMap<Integer, IEventFactory> sGroupChatFactoryMap;

    private static final List<IEventFactory> sSipParsersFactoryList;
    private static final List<IEventFactory> sSipParsersSubFactoryList;

    private static final List<IEventParser> sEventsPreSyncParsers;
    private static final List<IEventParser> sEventsSyncParsers;


    static {
        // keyed by event type: 1 call, 2 voicemail, 3 message, 4 group chat
        sBaseFactoryMap.put(3, new MessageEventFactory());
        sBaseFactoryMap.put(4, new GroupChatEventFactory());

        sEventsFactoryMap = new LinkedHashMap<>();
        sEventsFactoryMap.put(1, new CallEventFactory());
        sEventsFactoryMap.put(3, new MessageEventFactory());
        sEventsFactoryMap.put(2, new VoiceMailEventFactory());
        sEventsFactoryMap.put(4, new GroupChatEventFactory());


        // keyed by event subtype
        sMessagesFactoryMap = new LinkedHashMap<>();
        sMessagesFactoryMap.put(0, new MessageThreadEventFactory());
        sMessagesFactoryMap.put(1, new LocationEventFactory());
        sMessagesFactoryMap.put(7, new LinkEventFactory());
        sMessagesFactoryMap.put(2, new ImageAttachmentEventFactory());
        sMessagesFactoryMap.put(4, new AudioAttachmentEventFactory());
        sMessagesFactoryMap.put(3, new VideoAttachmentEventFactory());
        sMessagesFactoryMap.put(5, new ContactVCardEventFactory());
        sMessagesFactoryMap.put(6, new FileEventFactory());

        sGroupChatFactoryMap = new LinkedHashMap<>();

        // Notification subtypes are registered first. The explicit puts below overwrite any of
        // them that share keys 0 to 7.
        for(EventsContract.GroupChatNotification.SubType subType : EventsContract.GroupChatNotification.SubType.values()){
            sGroupChatFactoryMap.put(subType.getSubtype(), new GroupChatEventFactory());
        }

        // Subtype 0 maps to the group chat factory here, while messages use
        // MessageThreadEventFactory.
        sGroupChatFactoryMap.put(0, new GroupChatEventFactory());
        sGroupChatFactoryMap.put(1, new LocationEventFactory());
        sGroupChatFactoryMap.put(2, new ImageAttachmentEventFactory());
        sGroupChatFactoryMap.put(4, new AudioAttachmentEventFactory());
        sGroupChatFactoryMap.put(7, new LinkEventFactory());
        sGroupChatFactoryMap.put(3, new VideoAttachmentEventFactory());
        sGroupChatFactoryMap.put(5, new ContactVCardEventFactory());
        sGroupChatFactoryMap.put(6, new FileEventFactory());

        sSipParsersFactoryList = new LinkedList<>();
        // The group chat factory is kept ahead of the message factory in this list.
        sSipParsersFactoryList.add(sEventsFactoryMap.get(4));
        sSipParsersFactoryList.add(sEventsFactoryMap.get(3));


        sSipParsersSubFactoryList = new LinkedList<>();
        // These are the same instances as in sMessagesFactoryMap, not the group chat ones. Subtype
        // 0 is not included.
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(1));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(2));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(4));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(7));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(3));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(5));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(6));

        // Pre-sync parsers form a separate list from the sync parsers. Within each list, the order
        // is insertion order.
        sEventsPreSyncParsers = new LinkedList<>();
        sEventsPreSyncParsers.add(new SiplinkEventDataParser());
        sEventsPreSyncParsers.add(new GroupChatEventDataParser());
        sEventsPreSyncParsers.add(new MessageEventDataParser());


        sEventsSyncParsers = new LinkedList<>();
        sEventsSyncParsers.add(new CallEventDataParser());
        sEventsSyncParsers.add(new VoicemailEventDataParser());
    }

    public static IBaseEventFactory getBaseEventFactory(final Integer type) {
        return sBaseFactoryMap.get(type);
    }

    /**
     * Returns the live static map, not a copy. A change made by one caller is seen by every other
     * caller.
     */
    public static LinkedHashMap<Integer, IEventFactory> getMessageSubEventTypeMap() {
        return sMessagesFactoryMap;
    }

    public static LinkedHashMap<Integer, IEventFactory> getGroupChatSubEventTypeMap() {
        return sGroupChatFactoryMap;
    }

    /**
     * Messages and group chats resolve by subtype, and other types by type alone. For example, (3,
     * 4) gives the audio factory, (1, 9) gives the call factory, and (3, 8) gives null.
     */
    public static IEventFactory getFactoryByType(final int type, final int subType) {
        final IEventFactory factory;
        switch (type) {
            case 3: {
                factory = sMessagesFactoryMap.get(subType);
                break;
            }
            case 4: {
                factory = sGroupChatFactoryMap.get(subType);
                break;
            }
            default: {
                factory = sEventsFactoryMap.get(type);
                break;
            }
        }
        return factory;
    }

    public static List<IEventFactory> getSipFactoryParsers() {
        return sSipParsersFactoryList;
    }

    public static List<IEventFactory> getSipFactorySubParsers() {
        return sSipParsersSubFactoryList;
    }

    public static List<IEventParser> getPreEventSyncParsers() {
        return sEventsPreSyncParsers;
    }

    public static List<IEventParser> getEventSyncParsers() {
        return sEventsSyncParsers;
    }

}
