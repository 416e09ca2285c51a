/*
 * Shows a list of events loaded by a CursorLoader whose URI, projection, selection, arguments and
 * newest-first order come from an EventTypeFilter stored in the fragment arguments. The factory
 * methods put the filter's enum name, and optionally a number, into the arguments bundle.
 * onCreateView parses the filter, creates the adapter and starts loader 0, and the loader
 * callbacks hand each cursor to the adapter. For the two file-attachment filters, a search box in
 * the options menu saves its text in mQueryParams and restarts loader 0, so the rebuilt query adds
 * a LIKE match. A row click goes to the adapter, to a host activity implementing
 * OnEventChosenListener, or opens a chat screen.
 */
package unique.packagename.messages.threads;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieListFragment;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.EventsSearchQuery;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;

/**
 * Displays events selected by an event type filter
 */
public class EventsFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Argument key for the filter's enum name; onCreateView turns it back into the enum with
     * valueOf, so the stored value must exactly match a constant name.
     */
    protected static final String EXTRA_FILTER_BY_TYPE = "type";

    private EventsAdapter mListAdapter;
    private EventTypeFilter mFilterByType;
    private EventsSearchQuery mQueryParams;

    public static EventsFragment newInstance(final EventTypeFilter typeFilter) {
        EventsFragment fragment = new EventsFragment();
        Bundle containerBundle = new Bundle();
        containerBundle.putString(EXTRA_FILTER_BY_TYPE, typeFilter.name());
        fragment.setArguments(containerBundle);
        return fragment;
    }

    /**
     * The number goes into the same bundle that is later passed whole to mFilterByType.getArgs, so
     * the filter can take its selection arguments from it.
     */
    public static EventsFragment newInstance(final EventTypeFilter typeFilter, final String number) {
        EventsFragment fragment = new EventsFragment();
        Bundle containerBundle = new Bundle();
        containerBundle.putString(EXTRA_FILTER_BY_TYPE, typeFilter.name());
        containerBundle.putString("number", number);
        fragment.setArguments(containerBundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs; that is where the search box is added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        super.onCreateView(inflater, container, b);
        if (getArguments() != null) {
            // A bundle without the key falls back to RECENT; a string that names no constant makes
            // valueOf throw IllegalArgumentException.
            mFilterByType = EventTypeFilter.valueOf(getArguments().getString(EXTRA_FILTER_BY_TYPE, EventTypeFilter.RECENT.name()));
        } else {
            Toast.makeText(getActivity(), "Cannot instantiate event thread", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
        // The search text starts as null, and TextUtils.isEmpty treats null as empty, so the first
        // load uses the plain filter query.
        mQueryParams = new EventsSearchQuery(R.style.searchTextHiglight, null);
        View view = inflater.inflate(R.layout.specific_type_message_threads, container, false);
        setActionBarTitle(mFilterByType.getTitleId());
        mListAdapter = new EventsAdapter(getActivity(), mFilterByType.getProvider());
        setListAdapter(mListAdapter);
        // Loader id 0 is the same id the search listener restarts; initLoader reuses a loader that
        // already exists with this id instead of building a new one.
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onDestroy() {
        mListAdapter.destroy();
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked row's tag is cast to EventEntry.ViewHolder, and its data field is what gets
        // passed on.
        EventEntry.ViewHolder holder = (EventEntry.ViewHolder) v.getTag();
        // File-attachment filters let the adapter handle the click itself; every other filter
        // gives the event to the host activity if it implements the listener, and otherwise opens
        // it with showSingleEvent.
        switch (mFilterByType) {
            case FILE_ATTACHMENTS_FREE_CHAT:
            case FILE_ATTACHMENTS_GROUP_CHAT:
                mListAdapter.onItemClick(position, v, getActivity());
                break;
            default:
                if (getActivity() instanceof EventsFragment.OnEventChosenListener) {
                    ((OnEventChosenListener) getActivity()).onEventChosen(holder.data);
                } else {
                    showSingleEvent(holder.data);
                }
        }
    }

    protected void showSingleEvent(final EventData data) {
        Intent intent;
        // Type 3 opens MessagesFragmentActivity by the remote SIP URI and type 4 opens
        // GroupChatActivity by number; any other type returns without starting anything.
        switch (data.getType()) {
            case 3:
                intent = MessagesFragmentActivity.newInstance(getActivity(), data.getRemoteSipUri(), null);
                break;
            case 4:
                intent = GroupChatActivity.newInstance(getActivity(), data.getNumber());
                break;
            default:
                return;
        }
        // Only the two link-attachment filters add the event timestamp to the intent, under the
        // EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP key.
        switch (mFilterByType) {
            case LINK_ATTACHMENTS_FREE_CHAT:
            case LINK_ATTACHMENTS_GROUP_CHAT:
                intent.putExtra("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", data.getTimestamp());
                break;
        }

        startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Empty or null search text selects the plain filter query; any other text selects the
        // query with the extra LIKE clause.
        return TextUtils.isEmpty(mQueryParams.getTextSearchQuery()) ? buildLoaderByTypeFilter(id) : buildFilteredLoader(mQueryParams.getTextSearchQuery(), id);
    }

    @NonNull
    private Loader<Cursor> buildLoaderByTypeFilter(int id) {
        return new CursorLoader(getActivity(), mFilterByType.getUri(), mFilterByType.getProjection(), mFilterByType.getWhere(), mFilterByType.getArgs(getArguments()), "timestamp DESC");
    }

    private Loader<Cursor> buildFilteredLoader(String textToSearch, int id) {
        // Wraps the text in % wildcards so LIKE matches it anywhere in data5; for example, "pdf"
        // becomes "%pdf%".
        textToSearch = "%" + textToSearch + "%";
        // The search argument goes last because its "?" comes last in the selection, so it binds
        // after the filter's own arguments.
        String[] selectArg = addStringElement(mFilterByType.getArgs(getArguments()), textToSearch);
        return new CursorLoader(getActivity(), mFilterByType.getUri(), mFilterByType.getProjection(), mFilterByType.getWhere() + " AND ("
                + "data5" + " like ? )", selectArg, "timestamp DESC");
    }

    /**
     * Returns a new array one element longer with the element at the end; for example, {"a","b"}
     * plus "%x%" gives {"a","b","%x%"}. arr must not be null, because Arrays.asList cannot wrap a
     * null array.
     */
    public String[] addStringElement(String[] arr, String element) {
        // Create another array of size one higher than the original
        final List<String> listFromArray = Arrays.asList(arr);
        final List<String> tempList = new ArrayList<>(listFromArray);
        tempList.add(element);
        final String[] tempArray = new String[tempList.size()];

        return tempList.toArray(tempArray);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor returnCursor) {
        mListAdapter.changeCursor(returnCursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null makes the adapter let go of the cursor that the loader is about to close.
        mListAdapter.changeCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the two file-attachment filters get a search box; every other filter adds no menu
        // items here.
        if (mFilterByType == EventTypeFilter.FILE_ATTACHMENTS_GROUP_CHAT || mFilterByType == EventTypeFilter.FILE_ATTACHMENTS_FREE_CHAT) {
            inflater.inflate(R.menu.search_web, menu);
            final MenuItem searchItem = menu.findItem(R.id.action_search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            // The box starts empty and unfocused, and nothing is submitted.
            searchView.setQuery("", false);
            searchView.clearFocus();
            super.onCreateOptionsMenu(menu, inflater);
            SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String arg0) {
                    // Returning false leaves submit to SearchView's default handling; the search
                    // itself runs on every text change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each text change restarts loader 0 and replaces the previous load; clearing
                    // the text goes back to the plain filter query.
                    mQueryParams.setTextSearchQuery(newText);
                    getLoaderManager().restartLoader(0, null, EventsFragment.this);
                    return true;
                }
            };
            searchView.setOnQueryTextListener(textListener);
        }
    }


    /**
     * Host activities implement this to take over clicks for every filter except the
     * file-attachment ones.
     */
    public interface OnEventChosenListener {
        void onEventChosen(EventData data);
    }
}
