/*
 * Describes each message-list filter as an enum constant. Each constant holds a title string, the
 * content URI, projection and SQL selection to query, an optional supplier of selection arguments,
 * and an IEntryTypeProvider that maps a row's event type to the EventEntry that shows it. A caller
 * builds its query from getUri, getProjection, getWhere and getArgs, then asks getProvider for the
 * number of view types and for the entry and view index of each row. Providers keep their entries
 * in static fields, so constants sharing a provider class, such as ARCHIVED and RECENT, share the
 * same entry objects.
 */
package unique.packagename.messages.threads;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.FileGalleryEventEntry;
import unique.packagename.events.entry.GroupChatAggregateEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.LinkGalleryEventEntry;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.entry.VoicemailEventEntry;

/**
 * Event types filters.
 *
 */
public enum EventTypeFilter {

    /**
     * Chats and group chats whose th_archive column is 1. The group-by-name URI is queried, and
     * the aggregate entries show each row.
     */
    ARCHIVED(R.string.archive_chat_tittle,
            new AggregatedTypeProvider(),
            EventsContract.Message.CONTENT_GROUP_BY_NAME_URI,
            EventsContract.DataColumns.JOINED_PROJECTION,
            "type in (3,4) AND th_archive =1",
            null),

    /**
     * Only type 4 rows, shown by GCTypeProvider, which has one view type.
     */
    GROUP_CHAT(R.string.forward_tab_gc,
            new GCTypeProvider(),
            EventsContract.Message.CONTENT_GROUP_BY_NAME_URI,
            EventsContract.DataColumns.JOINED_PROJECTION,
            "type = 4",
            null),

    RECENT(R.string.forward_tab_recent,
            new AggregatedTypeProvider(),
            EventsContract.Message.CONTENT_GROUP_BY_NAME_URI,
            EventsContract.DataColumns.JOINED_PROJECTION,
            "type in (3,4)",
            null),


    /**
     * Rows of subtype 6 for one number in one-to-one messages. The number comes from the caller's
     * Bundle under EXTRA_NUMBER and fills the single "?".
     */
    FILE_ATTACHMENTS_FREE_CHAT(R.string.policy_media_links_docs,
            new FileAttachmentsProvider(),
            EventsContract.Message.CONTENT_URI,
            EventsContract.DataColumns.PROJECTION,
            "number=? AND subtype = 6",
            new IArgumentProvider(){
                @Override
                public String[] getArgs(Bundle arguments) {
                    return new String[]{arguments.getString(EXTRA_NUMBER)};
                }
            }),


    /**
     * Same selection as FILE_ATTACHMENTS_FREE_CHAT, but queried against the group chat URI.
     */
    FILE_ATTACHMENTS_GROUP_CHAT(R.string.policy_media_links_docs,
            new FileAttachmentsProvider(),
            EventsContract.GroupChat.CONTENT_URI,
            EventsContract.DataColumns.PROJECTION,
            "number=? AND subtype = 6",
            new IArgumentProvider(){
                @Override
                public String[] getArgs(Bundle arguments) {
                    return new String[]{arguments.getString(EXTRA_NUMBER)};
                }
            }),


    /**
     * Subtype 7 rows for one number in one-to-one messages, shown by the link gallery entry.
     */
    LINK_ATTACHMENTS_FREE_CHAT(R.string.policy_media_links_docs,
            new LinkAttachmentProvider(),
            EventsContract.Message.CONTENT_URI,
            EventsContract.DataColumns.PROJECTION,
            "number=? AND subtype = 7",
            new IArgumentProvider(){
                @Override
                public String[] getArgs(Bundle arguments) {
                    return new String[]{arguments.getString(EXTRA_NUMBER)};
                }
            }),

    /**
     * Same selection as LINK_ATTACHMENTS_FREE_CHAT, but queried against the group chat URI.
     */
    LINK_ATTACHMENTS_GROUP_CHAT(R.string.policy_media_links_docs,
            new LinkAttachmentProvider(),
            EventsContract.GroupChat.CONTENT_URI,
            EventsContract.DataColumns.PROJECTION,
            "number=? AND subtype = 7",
            new IArgumentProvider(){
                @Override
                public String[] getArgs(Bundle arguments) {
                    return new String[]{arguments.getString(EXTRA_NUMBER)};
                }
            }),

    /**
     * With no selection and no arguments, every row of the voicemail URI is listed.
     */
    VOICEMAIL(R.string.call_voicemail_displayname,
            new VoicemailEntryTypeProvider(),
            EventsContract.VoiceMail.CONTENT_URI,
            EventsContract.DataColumns.PROJECTION,
            null,
            null),

    ;


    /**
     * Bundle key read by every argument provider. If the Bundle lacks it, the returned array holds
     * a single null.
     */
    public static final String EXTRA_NUMBER = "number";


    private final int titleId;
    private final IEntryTypeProvider provider;
    private final String where;

    private Uri uri;
    private String[] projection;
    private IArgumentProvider argsProvider;

    EventTypeFilter(int titleId, IEntryTypeProvider provider, Uri uri, String[] projection, String where,
                    IArgumentProvider argsProvider) {
        this.titleId = titleId;
        this.provider = provider;
        this.uri = uri;
        this.projection = projection;
        this.where = where;
        this.argsProvider = argsProvider;
    }

    public int getTitleId() {
        return titleId;
    }

    public IEntryTypeProvider getProvider() {
        return provider;
    }


    public String getWhere() {
        return where;
    }

    public String[] getProjection() {
        return projection;
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * Returns null when the constant has no argument provider, so queries without "?" get no
     * selection arguments.
     */
    public String[] getArgs(Bundle arguments) {
        return argsProvider != null ? argsProvider.getArgs(arguments) : null;
    }

    /**
     * Maps type 3 to the chat aggregate entry and type 4 to the group chat aggregate entry.
     * LinkedHashMap keeps insertion order, and sEventsList copies the keys in that order, so view
     * index 0 is chat and 1 is group chat.
     */
    private static class AggregatedTypeProvider implements IEntryTypeProvider {

        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<>();
        static final List<Integer> sEventsList;
        static {
            // 3 = chat, 4 = group chat
            sEventsMap.put(3, new MessageAggregateEventEntry());
            sEventsMap.put(4, new GroupChatAggregateEventEntry());
            sEventsList = new ArrayList<>(sEventsMap.keySet());
        }

        @Override
        public int getViewTypeCount() {
            return sEventsMap.size();
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        @Override
        public EventEntry getEntryByType(Integer eventType, Integer subType) {
            // The subtype is not consulted; any type other than 3 or 4 gives null.
            return sEventsMap.get(eventType);
        }
        @Override
        public int getIndexOfType(Integer eventType, Integer subType, Cursor cursor) {
            // The view index is the type's position in sEventsList, and -1 for a type that is not
            // listed.
            return sEventsList.indexOf(eventType);
        }
        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }
    }

    /**
     * Holds only type 4, so getViewTypeCount is 1. getIndexOfType returns 0 for group chat rows
     * and -1 for any other type.
     */
    private static class GCTypeProvider implements IEntryTypeProvider {

        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<>();
        static final List<Integer> sEventsList;
        static {
            sEventsMap.put(4, new GroupChatAggregateEventEntry());
            sEventsList = new ArrayList<>(sEventsMap.keySet());
        }

        @Override
        public int getViewTypeCount() {
            return sEventsMap.size();
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        @Override
        public EventEntry getEntryByType(Integer eventType, Integer subType) {
            return sEventsMap.get(eventType);
        }
        @Override
        public int getIndexOfType(Integer eventType, Integer subType, Cursor cursor) {
            return sEventsList.indexOf(eventType);
        }
        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }
    }

    /**
     * Every row, whatever its type or subtype, is shown with the same file gallery entry at view
     * index 0. The map exists only to expose that entry through getEventTypeMap.
     */
    private static class FileAttachmentsProvider implements IEntryTypeProvider {

        static final FileGalleryEventEntry sEntry = new FileGalleryEventEntry();
        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<>();

        static {
            sEventsMap.put(3, sEntry);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        @Override
        public EventEntry getEntryByType(Integer eventType, Integer subType) {
            return sEntry;
        }

        @Override
        public int getIndexOfType(Integer eventType, Integer subType, Cursor cursor) {
            return 0;
        }

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }
    }

    /**
     * Works like FileAttachmentsProvider, but every row uses the single link gallery entry.
     */
    private static class LinkAttachmentProvider implements IEntryTypeProvider {

        static final LinkGalleryEventEntry sEntry = new LinkGalleryEventEntry();
        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<>();

        static {
            sEventsMap.put(3, sEntry);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        @Override
        public EventEntry getEntryByType(Integer eventType, Integer subType) {
            return sEntry;
        }

        @Override
        public int getIndexOfType(Integer eventType, Integer subType, Cursor cursor) {
            return 0;
        }

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }
    }

    /**
     * One voicemail entry keyed by type 2. The view type count comes from the map size, so it is
     * 1, and every row gets view index 0.
     */
    private static class VoicemailEntryTypeProvider implements IEntryTypeProvider {

        static final VoicemailEventEntry sEntry = new VoicemailEventEntry();
        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<>();
        static {
            sEventsMap.put(2, sEntry);
        }

        @Override
        public int getViewTypeCount() {
            return sEventsMap.size();
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        @Override
        public EventEntry getEntryByType(Integer eventType, Integer subType) {
            return sEntry;
        }

        @Override
        public int getIndexOfType(Integer eventType, Integer subType, Cursor cursor) {
            return 0;
        }

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }
    }

    /**
     * Builds the selection arguments of a constant's query from the caller's Bundle.
     */
    private interface IArgumentProvider {
        String[] getArgs(Bundle arguments);
    }

}
