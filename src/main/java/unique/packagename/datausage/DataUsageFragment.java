/*
 * Shows message data usage in one of two modes, read from the KEY_MODE argument: a list of grouped
 * message events and a one-line total, either a message count or a sum of transferred bytes.
 * refresh() stamps the action bar subtitle with the current time and restarts two loaders: the
 * list query and the aggregate query for the mode. onLoadFinished routes each cursor by loader id,
 * sending the list to the EventsAdapter and the single aggregate row to setValueString, which
 * formats it for the mode. Two nested providers tell the adapter which EventEntry renders each
 * event type, each built with the matching mode. onCreate must read the mode before onViewCreated
 * picks a provider and triggers the first load.
 */
package unique.packagename.datausage;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatDataUsageEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.MessageDataUsageEventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.StorageUtils;

public class DataUsageFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * These values are also passed to the entry constructors below, so row rendering and the
     * summary agree on the mode.
     */
    public static final int MODE_MESSAGES_COUNT = 0;
    public static final int MODE_MESSAGES_TRANSFERRED_BYTES = 1;

    public static final String KEY_MODE = "KEY_MODE";

    /**
     * Loader ids; onLoadFinished and onLoaderReset tell results apart by these.
     */
    private static final int CURSOR_MESSAGES = 0;
    private static final int CURSOR_COUNT = 1;
    private static final int CURSOR_TRANSFERRED_BYTES = 2;

    /**
     * SQL column aliases. The projections in onCreateLoader and the getColumnIndex lookups in
     * onLoadFinished must use the same string.
     */
    private static final String TRANSFERRED_BYTES = "transferredBytes";
    private static final String COUNT = "count";

    private EventsAdapter mAdapter;
    private TextView mValueText;
    private TextView mEmptyMessage;
    /**
     * Default used only until onCreate reads the argument.
     */
    private int mMode = MODE_MESSAGES_COUNT;

    /**
     * The mode is stored in the arguments Bundle, which the framework restores with the fragment,
     * so a recreated page keeps its mode.
     */
    public static DataUsageFragment newInstance(int mode) {
        DataUsageFragment dataUsageFragment = new DataUsageFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt(KEY_MODE, mode);
        dataUsageFragment.setArguments(bundle);
        return dataUsageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This requires creation through newInstance, since getArguments() is null for a fragment
        // without arguments. A Bundle lacking the key yields 0, which is MODE_MESSAGES_COUNT.
        mMode = getArguments().getInt(KEY_MODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.data_usage_fragment, null);
        mValueText = (TextView) view.findViewById(R.id.data_usage_count);
        mEmptyMessage = (TextView) view.findViewById(R.id.gallery_message);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any mode other than the count mode gets the size provider.
        if (mMode == MODE_MESSAGES_COUNT) {
            mAdapter = new EventsAdapter(getContext(), new EntryTypeProviderCount());
        } else {
            mAdapter = new EventsAdapter(getContext(), new EntryTypeProviderSize());
        }
        setListAdapter(mAdapter);
        // The first load starts here because onLoadFinished writes into mAdapter and mValueText,
        // which exist only from this point.
        refresh();
    }


    /**
     * Records when the reload was requested, not when the queries finish. The host activity must
     * be a VippieActionBarActivity.
     */
    protected void setLastUpdatedTime() {
        ((VippieActionBarActivity) getActivity()).getSupportActionBar().setSubtitle(DateAndTimeFormater.formatDateAsDateAndTimeSingleLine(getActivity(), new Date(System.currentTimeMillis())));

    }

    /**
     * For example, in count mode 42 becomes "42" and is inserted into data_usage_total_messages.
     * In size mode the number goes through StorageUtils.humanReadableByteCount(number, true)
     * first. Any other mode sets an empty string.
     */
    protected void setValueString(long number) {
        String valueString = "";
        switch (mMode) {
            case MODE_MESSAGES_COUNT:
                valueString = Long.toString(number);
                valueString = getString(R.string.data_usage_total_messages, valueString);
                break;
            case MODE_MESSAGES_TRANSFERRED_BYTES:
                valueString = getString(R.string.data_usage_total_size, StorageUtils.humanReadableByteCount(number, true));
                break;
        }
        mValueText.setText(valueString);

    }

    @Override
    public String getName(Context context) {
        return null;
    }

    protected void refresh() {
        setLastUpdatedTime();
        // restartLoader drops any existing loader with this id and queries again, unlike
        // initLoader, which would reuse old results. Only the one aggregate loader for the current
        // mode is started.
        getLoaderManager().restartLoader(CURSOR_MESSAGES, null, this);
        switch (mMode) {
            case MODE_MESSAGES_COUNT:
                getLoaderManager().restartLoader(CURSOR_COUNT, null, this);
                break;
            case MODE_MESSAGES_TRANSFERRED_BYTES:
                getLoaderManager().restartLoader(CURSOR_TRANSFERRED_BYTES, null, this);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        switch (id) {
            case CURSOR_MESSAGES:
                // The list groups messages by name, newest first. All three queries use the same
                // type filter, so the list and the totals cover the same rows.
                cursorLoader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI,
                        EventsContract.DataColumns.AGGREGATE_PROJECTION,
                        "type in (3,4)", null, "timestamp DESC");
                break;
            case CURSOR_COUNT:
                // A single row with one column aliased as COUNT.
                cursorLoader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI,
                        new String[]{"count(*) as " + COUNT},
                        "type in (3,4)", null,
                        null);
                break;
            case CURSOR_TRANSFERRED_BYTES:
                // SQL sum() gives NULL, not 0, when no row matches the filter.
                cursorLoader = new CursorLoader(getActivity(), EventsContract.Message.CONTENT_URI,
                        new String[]{"sum(transferredBytes) as " + TRANSFERRED_BYTES},
                        "type in (3,4)", null,
                        null);

                break;
        }
        // An unknown id returns null.
        return cursorLoader;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case CURSOR_MESSAGES:
                // The list cursor goes straight to the adapter.
                mAdapter.changeCursor(data);
                break;
            case CURSOR_COUNT:
                // moveToFirst is false for an empty cursor, and getColumnIndex gives -1 if the
                // alias is absent. In either case the total text is left as it was.
                if (data.moveToFirst()) {
                    int indexOfCount = data.getColumnIndex(COUNT);
                    if (indexOfCount > -1) {
                        long count = data.getLong(indexOfCount);
                        setValueString(count);
                    }
                }
                break;
            case CURSOR_TRANSFERRED_BYTES:
                // The same guard as the count branch, reading the TRANSFERRED_BYTES alias.
                if (data.moveToFirst()) {
                    int indexOfSize = data.getColumnIndex(TRANSFERRED_BYTES);
                    if (indexOfSize > -1) {
                        long size = data.getLong(indexOfSize);
                        setValueString(size);
                    }
                }
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the list cursor is held by a view. The aggregate results were already copied into
        // the text, so there is nothing to release for them.
        switch (loader.getId()) {
            case CURSOR_MESSAGES:
                mAdapter.changeCursor(null);
                break;

        }

    }


    /**
     * Count-mode provider. The LinkedHashMap keeps insertion order, so the message type gets
     * view-type index 0 and group chat gets index 1. sEventsList copies that key order so
     * getIndexOfType returns a stable index in 0..getViewTypeCount()-1. Both collections are
     * static and shared by every instance, with entries built once when the class loads.
     */
    private static class EntryTypeProviderCount implements IEntryTypeProvider {

        static final LinkedHashMap<Integer, EventEntry> sEventsMap;
        static final List<Integer> sEventsList;

        static {
            sEventsMap = new LinkedHashMap<>();
            sEventsMap.put(EventsContract.Message.CONTENT_ITEM_TYPE, new MessageDataUsageEventEntry(MODE_MESSAGES_COUNT));
            sEventsMap.put(EventsContract.GroupChat.CONTENT_ITEM_TYPE, new GroupChatDataUsageEventEntry(MODE_MESSAGES_COUNT));
            sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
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
        public EventEntry getEntryByType(Integer type, Integer subType) {
            // A type not in the map gives null here and -1 from getIndexOfType. The subtype and
            // cursor arguments are ignored.
            EventEntry result = sEventsMap.get(type);
            return result;

        }

        @Override
        public int getIndexOfType(Integer type, Integer subtype, Cursor cd) {
            return sEventsList.indexOf(type);
        }

    }

    /**
     * Identical in structure to EntryTypeProviderCount. The only difference is that its entries
     * are built with MODE_MESSAGES_TRANSFERRED_BYTES, so rows show sizes instead of counts.
     */
    private static class EntryTypeProviderSize implements IEntryTypeProvider {

        static final LinkedHashMap<Integer, EventEntry> sEventsMap;
        static final List<Integer> sEventsList;

        static {
            sEventsMap = new LinkedHashMap<>();
            sEventsMap.put(EventsContract.Message.CONTENT_ITEM_TYPE, new MessageDataUsageEventEntry(MODE_MESSAGES_TRANSFERRED_BYTES));
            sEventsMap.put(EventsContract.GroupChat.CONTENT_ITEM_TYPE, new GroupChatDataUsageEventEntry(MODE_MESSAGES_TRANSFERRED_BYTES));

            sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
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
        public EventEntry getEntryByType(Integer type, Integer subType) {
            EventEntry result = sEventsMap.get(type);
            return result;

        }

        @Override
        public int getIndexOfType(Integer type, Integer subtype, Cursor cd) {
            // The same key order as the map: the message type is 0, group chat is 1, and anything
            // else is -1.
            return sEventsList.indexOf(type);
        }

    }
}
