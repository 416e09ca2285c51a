/*
 * Runs one search text against messages and contacts and shows the hits in an expandable list
 * split into message threads, contacts, starred messages and other messages. Each section has its
 * own adapter inside a SectionMultiAdapter and its own cursor loader whose id equals the section
 * type, so onLoadFinished routes each cursor by loader id. A fifth loader, id 10, feeds a buddy
 * map cursor to the contacts adapter. updateQueries pushes new text into both query objects and
 * restarts the section loaders. Child clicks open a one-to-one chat, a group chat or a contact's
 * conversation.
 */
package unique.packagename.messages.search;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorAdapter;
import unique.packagename.contacts.view.ContactsSearchQuery;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatAggregateEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

public class SearchFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = SearchFragment.class.getSimpleName();

    /**
     * Section types double as loader ids and as SectionMultiAdapter keys, and that adapter also
     * treats them as group positions. They must therefore stay 0 to 3 with no gaps, and the
     * on-screen group order follows these values.
     */
    public static final int TYPE_MESSAGE_THREADS = 0;
    public static final int TYPE_CONTACTS = 1;
    public static final int TYPE_STARRED_MESSAGES = 2;
    public static final int TYPE_MESSAGES = 3;

    private ExpandableListView mListView;

    private ContactsSearchQuery mContactsQuery;
    private unique.packagename.messages.EventsSearchQuery mEventsQuery;

    private SectionMultiAdapter mAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_fragment, container, false);

        mListView = (ExpandableListView) view.findViewById(R.id.search_results_list);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both query objects must exist before any loader starts, since onCreateLoader reads the
        // events text and the contacts loaders come from mContactsQuery.
        mContactsQuery = new ContactsSearchQuery(getActivity());
        mContactsQuery.setType(ContactsFilter.ALL);
        mEventsQuery = new EventsSearchQuery(R.style.searchTextHiglight, null);


        // The three event sections share this provider, which maps event types 3 and 4 to their
        // row entries.
        final EntryTypeProvider entryTypeProvider = new EntryTypeProvider();

        mAdapter = new SectionMultiAdapter();
        mAdapter.addAdapter(
                new HeaderData(TYPE_MESSAGE_THREADS, R.string.search_message_header_thread_messages),
                new EventsAdapter(getActivity(), entryTypeProvider, mEventsQuery));

        mAdapter.addAdapter(
                new HeaderData(TYPE_MESSAGES, R.string.search_message_header_messages),
                new EventsAdapter(getActivity(), entryTypeProvider, mEventsQuery));

        mAdapter.addAdapter(
                new HeaderData(TYPE_STARRED_MESSAGES, R.string.search_message_header_starred_messages),
                new EventsAdapter(getActivity(), entryTypeProvider, mEventsQuery));

        // Contacts view type follows the highest event view type
        Set<Integer> ids = entryTypeProvider.getEventTypeKeySet();
        // The event type keys are 3 and 4, so every contact row reports child view type 5, a value
        // above both keys.
        mAdapter.addAdapter(
                new HeaderData(TYPE_CONTACTS, R.string.search_message_header_contact),
                new ContactsCursorAdapter(getActivity(), mContactsQuery, ContactPickMode.PICK_CONTACT_ID, R.layout.contacts_search_list_row),
                Collections.max(ids) + 1);

        // All sections are registered before the list gets the adapter and before any loader
        // starts, because onLoadFinished looks them up in mAdapter.
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
        mListView.setOnChildClickListener(getOnChildClickListener());

        // Loader 10 loads the buddy map for the contacts adapter and has no section of its own.
        getLoaderManager().initLoader(10, null, this);
        getLoaderManager().initLoader(TYPE_MESSAGE_THREADS, null, this);
        getLoaderManager().initLoader(TYPE_CONTACTS, null, this);
        getLoaderManager().initLoader(TYPE_STARRED_MESSAGES, null, this);
        getLoaderManager().initLoader(TYPE_MESSAGES, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        final String STARRED_PART_QUERY = "star = 1";
        final String NON_STARTED_PART_QUERY = "star = 0";
        final String ARCHIVED_PART_QUERY = "th_archive is not 1";

        // The text is wrapped for a substring LIKE match and bound as a parameter, so searching hi
        // binds %hi%.
        final String textToSearch = "%" + mEventsQuery.getTextSearchQuery() + "%";
        // Ids other than the four section types and 10 match no case, and null is returned.
        switch (id) {
            case TYPE_CONTACTS:
                loader = mContactsQuery.getCursorLoader(getActivity());
                break;
            case 10:
                loader = mContactsQuery.getBuddyMapCursorLoader(getActivity());
                break;
            // type in (3,4) limits rows to the two event types EntryTypeProvider can render, and
            // archived threads are excluded. Threads match on th_name in the grouped-by-name view,
            // while the other two message sections match column data1 in the joined view.
            case TYPE_MESSAGE_THREADS:
                loader = new CursorLoader(getActivity(),
                        EventsContract.Message.CONTENT_GROUP_BY_NAME_URI,
                        EventsContract.DataColumns.JOINED_PROJECTION,
                        String.format("type in (3,4) AND %s AND th_name like ?",
                                ARCHIVED_PART_QUERY),
                        new String[]{textToSearch},
                        "timestamp DESC"
                );
                break;
            case TYPE_STARRED_MESSAGES:
                loader = new CursorLoader(getActivity(),
                        EventsContract.Message.CONTENT_JOIN_URI,
                        EventsContract.DataColumns.JOINED_PROJECTION,
                        String.format("type in (3,4) AND %s AND data1 like ? AND %s",
                                ARCHIVED_PART_QUERY,
                                STARRED_PART_QUERY),
                        new String[]{textToSearch},
                        "timestamp DESC"
                );
                break;
            // Starred rows belong to the starred section, so this section keeps only rows with
            // star = 0.
            case TYPE_MESSAGES:
                loader = new CursorLoader(getActivity(),
                        EventsContract.Message.CONTENT_JOIN_URI,
                        EventsContract.DataColumns.JOINED_PROJECTION,
                        String.format("type in (3,4) AND %s AND data1 like ? AND %s AND %s",
                                ARCHIVED_PART_QUERY,
                                NON_STARTED_PART_QUERY,
                                ARCHIVED_PART_QUERY),
                        new String[]{textToSearch},
                        "timestamp DESC"
                );
                break;
        }
        return loader;
    }

    /**
     * Only the four section loaders restart; the buddy map loader keeps its current cursor.
     */
    public void updateQueries(String newText) {
        mContactsQuery.setTextQuery(newText);
        mEventsQuery.setTextSearchQuery(newText);


        getLoaderManager().restartLoader(TYPE_MESSAGE_THREADS, null, this);
        getLoaderManager().restartLoader(TYPE_CONTACTS, null, this);
        getLoaderManager().restartLoader(TYPE_STARRED_MESSAGES, null, this);
        getLoaderManager().restartLoader(TYPE_MESSAGES, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The buddy map goes straight to the contacts adapter, because changeCursor keys by
        // section type and has no entry for 10.
        if (loader.getId() == 10) {
            ((ContactsCursorAdapter) mAdapter.getAdapter(TYPE_CONTACTS)).swapBuddyMapCursor(data);
        } else {
            mAdapter.changeCursor(loader.getId(), data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // For loader 10 no adapter is registered under that id, so changeCursor does nothing and
        // the buddy map cursor stays in the contacts adapter.
        mAdapter.changeCursor(loader.getId(), null);
    }

    @Override
    public String getName(Context context) {
        return null;
    }


    private ExpandableListView.OnChildClickListener getOnChildClickListener() {
        return new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                        long id) {

                // Group positions equal section types in SectionMultiAdapter, so this header tells
                // which section was clicked.
                HeaderData group = mAdapter.getGroup(groupPosition);
                switch (group.getType()) {
                    case TYPE_CONTACTS:
                        handleContactPick(id);
                        break;
                    case TYPE_STARRED_MESSAGES:
                    case TYPE_MESSAGE_THREADS:
                    case TYPE_MESSAGES:
                        // Event rows are expected to carry their EventEntry.ViewHolder as the view
                        // tag, which supplies the clicked row's data and contact.
                        EventEntry.ViewHolder holder = (EventEntry.ViewHolder) v.getTag();
                        showMessagesThread(holder.data, holder.contact);
                        break;
                }
                // Returning false leaves the click unconsumed, so the list's default child click
                // handling still runs.
                return false;
            }
        };
    }

    /**
     * Start messages history view.
     */
    private void showMessagesThread(EventData data, Contact contact) {
        // Type 3 opens a one-to-one chat by the remote SIP URI, and type 4 opens a group chat by
        // its number. Any other type does nothing.
        switch (data.getType()) {
            case 3:
                startActivity(MessagesFragmentActivity.newInstance(getActivity(), data.getRemoteSipUri(), contact));
                break;
            case 4:
                startActivity(GroupChatActivity.newInstance(getActivity(), data.getNumber()));
                break;
        }
    }


    private void handleContactPick(long id) {
        final Contact contact;

        // The child id comes from the contacts adapter's getItemId and is looked up here as a
        // contact id.
        contact = ContactsDAOProvider.getProvider().fetchByContactId(Long.valueOf(id));

        // A contact with a Vippie id opens a chat on its first buddy phone. Otherwise one chat is
        // started for each phone marked external, using a clone flagged external. A phone whose
        // clone fails is logged and skipped.
        if (contact.hasVippieId()) {
            Phone phone = contact.getFirstBuddyPhone();
            startActivity(MessagesFragmentActivity.newInstance(getActivity(), phone, contact));
        } else {
            for (Phone phone : contact.getPhones()) {
                if (phone.isExternal()) {
                    try {
                        Phone clonedPhone = (Phone) phone.clone();
                        clonedPhone.setExternal(true);
                        startActivity(MessagesFragmentActivity.newInstance(getActivity(), clonedPhone, contact));
                    } catch (CloneNotSupportedException e) {
                        Log.e(TAG, "Cannot clone object", e);
                    }
                }
            }
        }
    }

    /**
     * The static map is shared by every instance. Its insertion order, 3 then 4, fixes the
     * indexes, so getIndexOfType gives 0 for type 3, 1 for type 4 and -1 for any other type.
     */
    private static class EntryTypeProvider implements IEntryTypeProvider {
        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<>();
        static final List<Integer> sEventsList;

        static {
            sEventsMap.put(3, new MessageAggregateEventEntry());
            sEventsMap.put(4, new GroupChatAggregateEventEntry());
            sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
        }

        Set<Integer> getEventTypeKeySet() {
            return sEventsMap.keySet();
        }

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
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
        public EventEntry getEntryByType(Integer eventType, Integer eventSubType) {
            // The subtype is ignored, and an unmapped type returns null.
            return sEventsMap.get(eventType);
        }

        @Override
        public int getIndexOfType(Integer eventType, Integer eventSubType, Cursor cursor) {
            return sEventsList.indexOf(eventType);
        }

    }

}
