/*
 * Shows a grid of chat media for one number, loaded by a CursorLoader from either the group chat
 * or the message content URI. The chat type passed in the arguments picks the URI, and rows are
 * filtered to subtypes 2, 3 and 4 and sorted by timestamp. Each finished cursor is swapped into an
 * EventsAdapter whose entry and view types come from the nested MediaTypeProvider. In the
 * multi-choice modal mode, checked rows are turned into EventData through event factories, then
 * either marked deleted or handed to the forwarding activity. Build instances with newInstance,
 * because onCreateView reads the number and chat type from the arguments.
 */
package unique.packagename.features.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.MediaGalleryEventEntry;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class MediaGalleryFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String EXTRA_NUMBER = "number";
    /**
     * The placeholder is bound to mNumber. Both selections have the same text, so the two loaders
     * differ only by content URI.
     */
    private static final String SELECTIONS_GROUP_CHAT = "number=? AND subtype in (2,3,4)";
    private static final String SELECTIONS_FREE_CHAT = "number=? AND subtype in (2,3,4)";
    /**
     * Loader ids passed to initLoader and switched on in onCreateLoader.
     */
    private static final int GROUP_CHAT = 0;
    private static final int FREE_CHAT = 1;


    GridView mGalleryView;
    TextView mEmptyMessage;
    private EventsAdapter mListAdapter;
    private String mNumber;
    private PolicyOptionsChatFragment.ChatType chatType;

    /**
     * Stores the number under EXTRA_NUMBER and the chat type under "chattype". onCreateView reads
     * them back with the same keys, so a key changed on one side must also change on the other.
     */
    public static MediaGalleryFragment newInstance(String number, PolicyOptionsChatFragment.ChatType chatType) {
        MediaGalleryFragment infoFragment = new MediaGalleryFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_NUMBER, number);
        args.putSerializable("chattype", chatType);
        infoFragment.setArguments(args);
        return infoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_fragment, null);

        mNumber = getArguments().getString(EXTRA_NUMBER);
        // Any value other than FREE_CHAT, including null when the argument is absent, sends the
        // code below to the group chat loader.
        chatType = (PolicyOptionsChatFragment.ChatType) getArguments().getSerializable("chattype");
        mEmptyMessage = (TextView) view.findViewById(R.id.gallery_message);
        mGalleryView = (GridView) view.findViewById(R.id.gridview);


        // The gallery_message text takes the grid's place whenever the adapter reports no items.
        mGalleryView.setEmptyView(mEmptyMessage);
        mListAdapter = new EventsAdapter(getActivity(), new MediaTypeProvider());

        mGalleryView.setAdapter(mListAdapter);

        mGalleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
           // Clicks are delegated to the adapter, which gets the position, the clicked view and
           // the hosting activity.
           mListAdapter.onItemClick(position,view,getActivity());
          }
        });

        setHasOptionsMenu(true);
        // Pauses image loading while scrolling and flinging. setupListView later installs an
        // identical listener that replaces this one.
        mGalleryView.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
        // initLoader reuses a loader that already has the same id, so a recreated view gets the
        // existing results instead of a new query.
        if (chatType == PolicyOptionsChatFragment.ChatType.FREE_CHAT) {

            getLoaderManager().initLoader(FREE_CHAT, null, this);
        } else {
            getLoaderManager().initLoader(GROUP_CHAT, null, this);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has returned, so mGalleryView is already assigned here.
        setupListView();
    }

    protected void setupListView() {
        registerForContextMenu(mGalleryView);
        mGalleryView.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
        // In multiple-modal mode the first check starts an action mode driven by the listener
        // below.
        mGalleryView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        mGalleryView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                // The selection is recomputed on every invalidate. For example, with three checked
                // rows that have factories, the title is formatted with "3" and the media_gallery
                // menu is shown. With none, the menu is cleared and false is returned.
                boolean result = true;
                menu.clear();
                List<EventData> events = getSelectedEvents();
                if (events.size() > 0) {
                    actionMode.setTitle(getString(R.string.gallery_selected, String.valueOf(events.size())));
                    getActivity().getMenuInflater().inflate(R.menu.media_gallery, menu);
                    getActivity().invalidateOptionsMenu();
                    //tell activity to show optionals menu items
                } else {

                    menu.clear();
                    result = false;
                }

                return result;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                // The action mode is closed only for handled items, so an unknown menu id leaves
                // the selection open.
                boolean handled = handleAttachmentsByMenuItemId(menuItem, getSelectedEvents());
                if (handled) {
                    actionMode.finish();
                }
                return handled;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long id, boolean checked) {
                // Redraws cells so they show the new check state. Invalidating then re-runs
                // onPrepareActionMode to refresh the count and menu.
                mListAdapter.notifyDataSetChanged();
                actionMode.invalidate();
            }
        });
    }

    /**
     * Builds EventData for each checked position from a copy of the grid's checked-position array.
     * That array can hold entries whose value is false, which are skipped. Columns 6 and 7 of the
     * adapter's cursor choose the factory. Rows without a factory are dropped, so the list can be
     * shorter than the checked count.
     */
    private ArrayList<EventData> getSelectedEvents() {
        ArrayList<EventData> events = new ArrayList<EventData>();
        SparseBooleanArray itemPoss = mGalleryView.getCheckedItemPositions().clone();
        for (int i = 0; i < itemPoss.size(); i++) {
            if (itemPoss.valueAt(i)) {
                Cursor cursor = (Cursor) mListAdapter.getItem(itemPoss.keyAt(i));
                IEventFactory factory = EventFactoryProvider.getFactoryByType(
                        cursor.getInt(6),
                        cursor.getInt(7));
                if (factory != null) {
                    events.add(factory.newData(cursor));
                }

            }
        }
        return events;
    }

    /**
     * Returns true only for delete and forward; any other id yields false.
     */
    private boolean handleAttachmentsByMenuItemId(MenuItem item, ArrayList<EventData> data) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.media_gallery_delete:
                deleteCheckedAttachments(data);
                break;
            case R.id.media_gallery_forward:
                startActivity(ForwardMessagesActivity.newInstance(getActivity(), data));
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Each event is flagged deleted and persisted one at a time through saveAndFinishProcessing
     * with the fragment's context.
     */
    private void deleteCheckedAttachments(ArrayList<EventData> dataArrayList) {
        for (EventData data : dataArrayList) {
            data.setDeleted(true);
            data.saveAndFinishProcessing(getContext());
        }
    }


    @Override
    public String getName(Context context) {
        return getString(R.string.policy_media_links_docs);
    }


    /**
     * Both cases use DataColumns.PROJECTION and sort by "timestamp" with no direction, which SQL
     * treats as ascending. An id that matches neither constant returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
        CursorLoader loader = null;
        switch (id) {

            case GROUP_CHAT:
                loader = new CursorLoader(
                        getActivity(),
                        EventsContract.GroupChat.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION,
                        SELECTIONS_GROUP_CHAT,
                        new String[]{mNumber},
                        "timestamp");
                break;
            case FREE_CHAT:
                loader = new CursorLoader(
                        getActivity(),
                        EventsContract.Message.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION,
                        SELECTIONS_FREE_CHAT,
                        new String[]{mNumber},
                        "timestamp");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor returnCursor) {
        // The adapter takes each new cursor the loader delivers.
        mListAdapter.changeCursor(returnCursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        // Drops the adapter's cursor when the loader's data is no longer valid.
        mListAdapter.changeCursor(null);
    }


    /**
     * Declares a single entry type, key 2, so getViewTypeCount returns 1. getEntryByType returns a
     * new MediaGalleryEventEntry for every type and subtype. getIndexOfType looks the type up in
     * sEventsList: type 2 gives 0 and any other type gives -1.
     */
    private static class MediaTypeProvider implements IEntryTypeProvider {
        static final LinkedHashMap<Integer, EventEntry> sEventsMap;
        final static List<Integer> sEventsList;

        static {
            sEventsMap = new LinkedHashMap<Integer, EventEntry>();
            sEventsMap.put(2, new MediaGalleryEventEntry());
            // A snapshot of the map keys in insertion order, so a key's list index serves as its
            // view-type index.
            sEventsList = new ArrayList<Integer>(sEventsMap.keySet());
        }

        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }

        public int getViewTypeCount() {
            return sEventsMap.size();
        }

        public ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        public EventEntry getEntryByType(Integer type, Integer subtype) {
            return new MediaGalleryEventEntry();
        }

        @Override
        public int getIndexOfType(Integer type, Integer subtype, Cursor cursor) {
            return sEventsList.indexOf(type);
        }

    }
}
