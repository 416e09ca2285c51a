/*
 * Static registry that picks the factory for an event from its type and, for messages and group
 * chats, its subtype. A static block fills every map and list once, when the class loads. The
 * parser lists take their factories from those maps, so they share those instances. Getters return
 * the static collections themselves rather than copies, so any change a caller makes is seen by
 * all other callers.
 */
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

public class EventFactoryProvider {
    /**
     * Base factories exist only for message and group chat types, so any other type gives null.
     */
    private static final LinkedHashMap<Integer, IBaseEventFactory> sBaseFactoryMap = new LinkedHashMap<>();
    private static final LinkedHashMap<Integer, IEventFactory> sEventsFactoryMap;
    private static final LinkedHashMap<Integer, IEventFactory> sMessagesFactoryMap;
    private static final LinkedHashMap<Integer, IEventFactory> sGroupChatFactoryMap;

    private static final List<IEventFactory> sSipParsersFactoryList;
    private static final List<IEventFactory> sSipParsersSubFactoryList;

    private static final List<IEventParser> sEventsPreSyncParsers;
    private static final List<IEventParser> sEventsSyncParsers;


    static {
        // keyed by event type
        sBaseFactoryMap.put(EventsContract.Message.CONTENT_ITEM_TYPE, new MessageEventFactory());
        sBaseFactoryMap.put(EventsContract.GroupChat.CONTENT_ITEM_TYPE, new GroupChatEventFactory());

        sEventsFactoryMap = new LinkedHashMap<>();
        sEventsFactoryMap.put(EventsContract.Call.CONTENT_ITEM_TYPE, new CallEventFactory());
        sEventsFactoryMap.put(EventsContract.Message.CONTENT_ITEM_TYPE, new MessageEventFactory());
        sEventsFactoryMap.put(EventsContract.VoiceMail.CONTENT_ITEM_TYPE, new VoiceMailEventFactory());
        sEventsFactoryMap.put(EventsContract.GroupChat.CONTENT_ITEM_TYPE, new GroupChatEventFactory());


        // keyed by event subtype
        sMessagesFactoryMap = new LinkedHashMap<>();
        sMessagesFactoryMap.put(EventsContract.Message.CONTENT_ITEM_SUBTYPE, new MessageThreadEventFactory());
        sMessagesFactoryMap.put(EventsContract.Location.CONTENT_ITEM_SUBTYPE, new LocationEventFactory());
        sMessagesFactoryMap.put(EventsContract.Link.CONTENT_ITEM_SUBTYPE, new LinkEventFactory());
        sMessagesFactoryMap.put(EventsContract.Image.CONTENT_ITEM_SUBTYPE, new ImageAttachmentEventFactory());
        sMessagesFactoryMap.put(EventsContract.Audio.CONTENT_ITEM_SUBTYPE, new AudioAttachmentEventFactory());
        sMessagesFactoryMap.put(EventsContract.Video.CONTENT_ITEM_SUBTYPE, new VideoAttachmentEventFactory());
        sMessagesFactoryMap.put(EventsContract.ContactVCard.CONTENT_ITEM_SUBTYPE, new ContactVCardEventFactory());
        sMessagesFactoryMap.put(EventsContract.File.CONTENT_ITEM_SUBTYPE, new FileEventFactory());

        sGroupChatFactoryMap = new LinkedHashMap<>();

        // Each group chat notification subtype gets its own GroupChatEventFactory. If a later put
        // reuses one of these keys, the earlier entry is replaced, but its position in iteration
        // order is kept.
        for(EventsContract.GroupChatNotification.SubType subType : EventsContract.GroupChatNotification.SubType.values()){
            sGroupChatFactoryMap.put(subType.getSubtype(), new GroupChatEventFactory());
        }

        sGroupChatFactoryMap.put(EventsContract.GroupChat.CONTENT_ITEM_SUBTYPE, new GroupChatEventFactory());
        sGroupChatFactoryMap.put(EventsContract.Location.CONTENT_ITEM_SUBTYPE, new LocationEventFactory());
        sGroupChatFactoryMap.put(EventsContract.Image.CONTENT_ITEM_SUBTYPE, new ImageAttachmentEventFactory());
        sGroupChatFactoryMap.put(EventsContract.Audio.CONTENT_ITEM_SUBTYPE, new AudioAttachmentEventFactory());
        sGroupChatFactoryMap.put(EventsContract.Link.CONTENT_ITEM_SUBTYPE, new LinkEventFactory());
        sGroupChatFactoryMap.put(EventsContract.Video.CONTENT_ITEM_SUBTYPE, new VideoAttachmentEventFactory());
        sGroupChatFactoryMap.put(EventsContract.ContactVCard.CONTENT_ITEM_SUBTYPE, new ContactVCardEventFactory());
        sGroupChatFactoryMap.put(EventsContract.File.CONTENT_ITEM_SUBTYPE, new FileEventFactory());

        sSipParsersFactoryList = new LinkedList<>();
        // Taken from sEventsFactoryMap, so these are the same objects that getFactoryByType
        // returns for those types. The list order is group chat first, then message.
        sSipParsersFactoryList.add(sEventsFactoryMap.get(EventsContract.GroupChat.CONTENT_ITEM_TYPE));
        sSipParsersFactoryList.add(sEventsFactoryMap.get(EventsContract.Message.CONTENT_ITEM_TYPE));


        sSipParsersSubFactoryList = new LinkedList<>();
        // The sub-parsers come from the message map. Group chat events resolved through
        // getFactoryByType get different instances of the same classes.
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(EventsContract.Location.CONTENT_ITEM_SUBTYPE));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(EventsContract.Image.CONTENT_ITEM_SUBTYPE));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(EventsContract.Audio.CONTENT_ITEM_SUBTYPE));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(EventsContract.Link.CONTENT_ITEM_SUBTYPE));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(EventsContract.Video.CONTENT_ITEM_SUBTYPE));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(EventsContract.ContactVCard.CONTENT_ITEM_SUBTYPE));
        sSipParsersSubFactoryList.add(sMessagesFactoryMap.get(EventsContract.File.CONTENT_ITEM_SUBTYPE));

        // Both parser lists keep insertion order: Siplink, group chat, message for pre-sync, and
        // call, voicemail for sync.
        sEventsPreSyncParsers = new LinkedList<>();
        sEventsPreSyncParsers.add(new SiplinkEventDataParser());
        sEventsPreSyncParsers.add(new GroupChatEventDataParser());
        sEventsPreSyncParsers.add(new MessageEventDataParser());


        sEventsSyncParsers = new LinkedList<>();
        sEventsSyncParsers.add(new CallEventDataParser());
        sEventsSyncParsers.add(new VoicemailEventDataParser());
    }

    /**
     * Returns null for any type without a base factory, including a null type.
     */
    public static IBaseEventFactory getBaseEventFactory(final Integer type) {
        return sBaseFactoryMap.get(type);
    }

    public static LinkedHashMap<Integer, IEventFactory> getMessageSubEventTypeMap() {
        return sMessagesFactoryMap;
    }

    public static LinkedHashMap<Integer, IEventFactory> getGroupChatSubEventTypeMap() {
        return sGroupChatFactoryMap;
    }

    /**
     * Message and group chat types are resolved by subtype in their own maps, and every other type
     * by type alone, ignoring the subtype. For example, a group chat event with the Image subtype
     * gets the group chat map's ImageAttachmentEventFactory. An unknown type or subtype returns
     * null.
     */
    public static IEventFactory getFactoryByType(final int type, final int subType) {
        final IEventFactory factory;
        switch (type) {
            case EventsContract.Message.CONTENT_ITEM_TYPE: {
                factory = sMessagesFactoryMap.get(subType);
                break;
            }
            case EventsContract.GroupChat.CONTENT_ITEM_TYPE: {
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

    /**
     * Both SIP lists are the live static lists; changes made by a caller affect everyone.
     */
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
