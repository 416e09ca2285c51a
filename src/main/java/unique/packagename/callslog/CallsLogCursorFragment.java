/*
 * A list tab that shows call and voicemail events from the events content provider through a
 * cursor loader. The mode set by newInstance travels through the fragment arguments into mViewType
 * in onCreate, and it becomes the loader id that onCreateLoader switches on. onActivityCreated
 * builds the adapter before starting the loader, so onLoadFinished and onLoaderReset always find
 * it in place. Rows flagged as new are reset in the provider whenever the tab is visible, either
 * when the visible hint turns on after the fragment is added or when fresh data arrives. While
 * resumed, a broadcast receiver updates the tab badge, and a contacts observer held from
 * onCreateView to onDestroyView redraws the rows.
 */
package unique.packagename.callslog;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieTabListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.CallAggregateEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.VoicemailEventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.notification.NotificationService;
import unique.packagename.util.imageloader.AppImageLoader;

public class CallsLogCursorFragment extends VippieTabListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument key for the mode; its value is used both as the loader id and as the onCreateLoader
     * switch value.
     */
    private static final String KEY_MODE = "key_mode";
    public static final String EXTRA_NUMBER = "EXTRA_NUMBER";
    public static final String EXTRA_SHOW_TAB = "EXTRA_SHOW_TAB";
    /**
     * EXTRA_SHOW_ALL and EXTRA_SHOW_MISSED equal ENTRIES_ALL and ENTRIES_MISSED, so either name
     * selects the same loader.
     */
    public static final int EXTRA_SHOW_ALL = 0;
    private static final String TAG = CallsLogCursorFragment.class.getSimpleName();
    public static final int EXTRA_SHOW_MISSED = 3;

    public static final int ENTRIES_ALL = 0;
    public static final int ENTRIES_MISSED = 3;
    public static final int ENTRIES_VOICEMAIL = 4;

    /**
     * Selection for rows still flagged as new; it is shared by the existence query and both
     * updates in markMissCallsAndVoicemailsAsOld.
     */
    private static final String NEW_EVENTS = "new=1";

    private EventsAdapter mCallLogListAdapter;
    private boolean mShowDuration;
    private boolean mShowButton;

    private String mNumber;
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 1.2F);

    private int mViewType;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * onChange is delivered on that thread.
     */
    private ContactsContentObserver contactsContentObserver = new ContactsContentObserver(new Handler());

    private BroadcastReceiver mNotificationCountReceiver = new NotificationCountBroadcastReceiver();

    public CallsLogCursorFragment() {
        // The fragment starts hidden, so rows are not marked as seen until the tab is reported
        // visible.
        setUserVisibleHint(false);
    }

    public static CallsLogCursorFragment newInstance(int mode) {
        Bundle args = new Bundle();
        args.putInt(KEY_MODE, mode);
        CallsLogCursorFragment fragment = new CallsLogCursorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewType = getArguments().getInt(KEY_MODE, EXTRA_SHOW_ALL);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.callslog, container, false);

        // With notifyForDescendants set to true, a change under any contact URI reaches the
        // observer; onDestroyView removes this registration.
        getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                true, contactsContentObserver);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        registerForContextMenu(getListView());
        getListView().setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));

        // The host activity's intent decides the display flags: with a number, durations are shown
        // and the button is hidden, and without one it is the reverse.
        mNumber = getActivity().getIntent().getStringExtra(EXTRA_NUMBER);
        if (mNumber != null) {
            mShowButton = false;
            mShowDuration = true;
        } else {
            mShowButton = true;
            mShowDuration = false;
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before initLoader, because initLoader can deliver already loaded
        // data to onLoadFinished straight away.
        mCallLogListAdapter = new EventsAdapter(getActivity(), new CallsEntryTypeProvider());
        setListAdapter(mCallLogListAdapter);
        getLoaderManager().initLoader(mViewType, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps the calls balanced and limits badge
        // updates to the resumed state.
        getActivity().registerReceiver(mNotificationCountReceiver, new IntentFilter("com.example.voipapp.notification.missCall_and_voicemails"));
        NotificationService.startServiceAndFireNotifications(getActivity());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The isAdded check is needed because the constructor sets the hint before the fragment
        // has an activity, so the query could not run yet.
        if (isAdded() && isVisibleToUser) {
            markMissCallsAndVoicemailsAsOld();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(mNotificationCountReceiver);
    }

    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) {
        mCallLogListAdapter.onItemClick(position, v, getActivity());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.d("CallsLogFragmentProvider onCreateContextMenu");
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(e);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info != null && getUserVisibleHint()) {
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.calls_log_title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int type, Bundle bundle) {
        // The all and missed modes read the date-grouped aggregate view, and voicemail mode reads
        // the plain voicemail table, each newest first. For example, ENTRIES_MISSED binds three
        // arguments: the call type, the voicemail type and the MISSED direction.
        switch(type) {
            case ENTRIES_ALL:
                return new CursorLoader(getActivity(),
                        EventsContract.Call.CONTENT_GROUP_BY_DATE_URI, EventsContract.DataColumns.AGGREGATE_PROJECTION,
                        "type in (?,?)", new String[]{
                                Integer.toString(EventsContract.Call.CONTENT_ITEM_TYPE), Integer.toString(EventsContract.VoiceMail.CONTENT_ITEM_TYPE)
                        },
                        "timestamp DESC");
            case ENTRIES_MISSED:
                return new CursorLoader(getActivity(),
                        EventsContract.Call.CONTENT_GROUP_BY_DATE_URI, EventsContract.DataColumns.AGGREGATE_PROJECTION,
                        "type in (?,?) AND direction=?", new String[]{
                                Integer.toString(EventsContract.Call.CONTENT_ITEM_TYPE), Integer.toString(EventsContract.VoiceMail.CONTENT_ITEM_TYPE), Integer.toString(EventsContract.Call.Direction.MISSED)
                        },
                        "timestamp DESC");
            case ENTRIES_VOICEMAIL:
                return new CursorLoader(getActivity(),
                        EventsContract.VoiceMail.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
                        null, null,
                        "timestamp DESC");
        }
        // Any other id yields no loader.
        return null;
    }

    /**
     * Only EXTRA_SHOW_MISSED maps to the missed filter id; every other value, including 0 and 4,
     * maps to the in/out filter id.
     */
    public int getResIdForType(int viewType) {
        int resId = R.id.call_log_filter_in_out;
        switch (viewType) {
            case EXTRA_SHOW_MISSED:
                resId = R.id.call_log_filter_missed;
                break;
        }
        return resId;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mCallLogListAdapter.changeCursor(cursor);
        // Data that loads while the tab is hidden keeps its new flags until setUserVisibleHint
        // marks them once the tab becomes visible.
        if (getUserVisibleHint()){
            markMissCallsAndVoicemailsAsOld();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor here, so it holds no cursor the loader is about to release.
        mCallLogListAdapter.changeCursor(null);
    }

    @Override
    protected int getBadgeIndex() {
        return 2;
    }

    private class NotificationCountBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The badge update is posted to the UI thread, and a missing count extra counts as 0.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBadge(intent.getIntExtra("count", 0));
                }
            });
        }
    }

    /**
     * The method first asks the combined calls-and-voicemails view for any new row and writes only
     * if one exists. The calls table then gets new=0. The voicemail table gets new=0 and dirty=1,
     * because the same ContentValues gains dirty only after the first update, so call rows are
     * never marked dirty.
     */
    private void markMissCallsAndVoicemailsAsOld() {
        Cursor cursor = getActivity().getContentResolver().query(EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI,
                new String[] {"events._id"}, NEW_EVENTS, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Log.d("markMissCallsAsSeen count:" + cursor.getCount());
                ContentValues values = new ContentValues();
                values.put("new", 0);
                getActivity().getContentResolver().update(EventsContract.Call.CONTENT_URI, values, NEW_EVENTS, null);
                values.put("dirty", 1);
                getActivity().getContentResolver().update(EventsContract.VoiceMail.CONTENT_URI, values, NEW_EVENTS, null);
            }
            // The cursor is closed whether or not it had rows.
            cursor.close();
        }
    }

    @Override
    public void onDestroyView() {
        // The contacts observer is unregistered here, pairing it with the registration in
        // onCreateView.
        getActivity().getContentResolver().unregisterContentObserver(contactsContentObserver);
        super.onDestroyView();
    }

    /**
     * Maps event types to their row renderers. Insertion order in the LinkedHashMap fixes the
     * view-type indices: call is 0 and voicemail is 1, giving a view type count of 2. An unknown
     * type gives null from getEntryByType and -1 from getIndexOfType.
     */
    private static class CallsEntryTypeProvider implements IEntryTypeProvider {

        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<Integer, EventEntry>();
        static final List<Integer> sEventsList;
        static {
            sEventsMap.put(EventsContract.Call.CONTENT_ITEM_TYPE, new CallAggregateEventEntry());
            sEventsMap.put(EventsContract.VoiceMail.CONTENT_ITEM_TYPE, new VoicemailEventEntry());
            // A snapshot of the keys in insertion order, so indexOf returns the view-type index.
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
        public EventEntry getEntryByType(Integer type, Integer eventState) {
            // eventState is ignored; the entry depends only on the type.
            return sEventsMap.get(type);
        }

        @Override
        public int getIndexOfType(Integer type, Integer eventState, Cursor c) {
            return sEventsList.indexOf(type);
        }
    }

    private class ContactsContentObserver extends ContentObserver {

        public ContactsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // This redraws the existing rows from the current cursor without restarting the
            // loader.
            mCallLogListAdapter.notifyDataSetChanged();
        }
    }
}
