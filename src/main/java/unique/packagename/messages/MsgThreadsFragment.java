/*
 * Shows the user's chat threads, both one-to-one message threads (type 3) and group chats (type
 * 4), as a list loaded by a CursorLoader from the events provider, grouped by name with a summed
 * unread count per thread. The factory methods store the archive flag, pick mode and filter as
 * arguments; onCreateView reads them back and starts the loader, whose query comes from either the
 * search text or the filter. In NORMAL pick mode a modal multi-select action mode builds a menu
 * from the selected rows and applies archive, mute, mark-as-read, delete or email actions through
 * the events provider and the policies repository. SINGLE and MULTIPLE modes instead report picks
 * to the hosting activity, and MULTIPLE keeps its picks by row id across reloads. A contacts
 * observer and a notification-count receiver are registered and unregistered in matching lifecycle
 * callbacks.
 */
package unique.packagename.messages;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.VippieTabListFragment;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.GroupChatAggregateEventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.features.archive.ArchivedEventsActivity;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;
import unique.packagename.messages.forward.ItemSelectionChangeListener;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;
import unique.packagename.messages.search.SearchFragment;
import unique.packagename.notification.NotificationService;
import unique.packagename.ui.dialog.FloatingActionButtonIntegrator;
import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.widget.MuteDialogFragment;

public class MsgThreadsFragment extends VippieTabListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Codes passed to startNewMessageComposeActivity: 0 opens group chat creation, 1 opens compose
     * limited to buddy contacts, and any other value opens compose over all contacts.
     */
    public static final int CHAT_TYPE_GROUP = 0;
    public static final int CHAT_TYPE_FREE = 1;
    public static final int CHAT_TYPE_SMS = 2;

    public static final int distancetoHide = 1000;

    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    private static final String P_IS_ARCHIVED = "is_archived";
    private static final String P_PICK_MODE = "pick_mode";
    private static final String P_FILTER_MODE = "filter_mode";
    /**
     * A copy, so that the static block below can rewrite one column name without changing the
     * shared joined projection array.
     */
    private static final String[] PROJECTION = Arrays.copyOf(EventsContract.DataColumns.JOINED_PROJECTION, EventsContract.DataColumns.JOINED_PROJECTION.length);

    protected FloatingActionButtonIntegrator mFbi;
    private boolean isArchiveMode = false;
    private MsgThreadsPickMode mPickMode = MsgThreadsPickMode.NORMAL;
    private MsgThreadsFilter mFilterType = MsgThreadsFilter.ALL;
    private BroadcastReceiver mNotificationCountReceiver = new NotificationCountBroadcastReceiver();
    /**
     * Picks made in MULTIPLE mode, keyed by adapter row id rather than position, so they still
     * match the right rows after the cursor reloads.
     */
    private Map<Long, EventData> mCheckedItems = new HashMap<>();
    /**
     * Shared with the adapter; its text query decides in onCreateLoader whether the search query
     * or the filter query is built.
     */
    private EventsSearchQuery mQueryParams;
    private SearchFragment mSearchFragment;
    /**
     * Static, so it reflects whichever instance last passed through onResume or onPause; read
     * through isRunning.
     */
    private static boolean sRunning;
    /**
     * UNMUTE and MUTE double as the bits 1 and 2 in buildContextMenu, and EMAIL_CHAT's value 7 is
     * used there as the all-bits start value.
     */
    private static final int MENU_ITEM_UNMUTE = 1;
    private static final int MENU_ITEM_MUTE = 2;
    private static final int MENU_ITEM_MARK_AS_READ = 3;
    private static final int MENU_ITEM_DELETE = 4;
    private static final int MENU_ITEM_ARCHIVE = 5;
    private static final int MENU_ITEM_UNARCHIVE = 6;
    private static final int MENU_ITEM_EMAIL_CHAT = 7;
    private EventsAdapter mListAdapter;
    private TextView mMessage;

    static {
        //count for every chat its unread messages
        for (int i = 0; i < PROJECTION.length; i++) {
            if ("new".equals(PROJECTION[i])) {
                // Because the loader URI groups rows by name, the aggregate makes each thread row
                // carry its total of unread events; a thread with three unread messages shows 3
                // instead of a single row's flag.
                PROJECTION[i] = "sum(new)";
            }
        }
    }

    /**
     * Enums are stored as ordinals and turned back with values()[ordinal] in onCreateView, so the
     * enum order must stay the same between writing and reading the bundle.
     */
    public static MsgThreadsFragment newInstance(MsgThreadsFilter filterType, MsgThreadsPickMode pickMode, boolean isArchived) {
        MsgThreadsFragment f = new MsgThreadsFragment();

        Bundle args = new Bundle();
        args.putBoolean(P_IS_ARCHIVED, isArchived);
        args.putInt(P_PICK_MODE, pickMode.ordinal());
        args.putInt(P_FILTER_MODE, filterType.ordinal());
        f.setArguments(args);

        return f;
    }

    /**
     * Normal browsing of live (not archived) threads under the given filter.
     */
    public static MsgThreadsFragment newInstance(MsgThreadsFilter filterType) {
        return newInstance(filterType, MsgThreadsPickMode.NORMAL, false);
    }

    /**
     * Normal browsing of all thread types, either the archived ones or the live ones.
     */
    public static MsgThreadsFragment newInstance(boolean isArchived) {
        return newInstance(MsgThreadsFilter.ALL, MsgThreadsPickMode.NORMAL, isArchived);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /** Inflating the layout for this fragment **/
        View view = inflater.inflate(R.layout.messages_threads, container, false);

        /** Creating a new instance of custom adapter and passing it to list adapter **/
        mQueryParams = new EventsSearchQuery(R.style.searchTextHiglight, null);
        // The entry type provider maps types 3 and 4 to their row views; the query params let the
        // adapter highlight search matches.
        mListAdapter = new EventsAdapter(getActivity(), new EntryTypeProvider(), mQueryParams);
        setListAdapter(mListAdapter);

        // Without arguments the field defaults stay in force: not archived, NORMAL pick mode, ALL
        // filter.
        if (getArguments()!=null) {
            isArchiveMode = getArguments().getBoolean(P_IS_ARCHIVED, false);
            mPickMode = MsgThreadsPickMode.values()[getArguments().getInt(P_PICK_MODE, MsgThreadsPickMode.NORMAL.ordinal())];
            mFilterType = MsgThreadsFilter.values()[getArguments().getInt(P_FILTER_MODE, MsgThreadsFilter.ALL.ordinal())];
        }

        // The filter's ordinal serves as the loader id, and buildLoaderByTypeFilter turns that id
        // back into the filter, so the arguments must be read before this call.
        getLoaderManager().initLoader(mFilterType.ordinal(), null, this);

        /** sets the contactContentObserver **/
        contactsContentObserver = new ContactsContentObserver(new Handler());

        /** The observer refreshes the list when contact data changes **/
        getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsContentObserver);

        return view;
    }

    @Override
    protected int getBadgeIndex() {
        return 1;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mMessage = (TextView) view.findViewById(android.R.id.empty);
        mMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The filter is read from the arguments again at click time; only MESSAGES_FREE
                // opens the free compose screen, and every other filter opens the compose screen
                // over all contacts.
                switch (MsgThreadsFilter.get(getArguments().getInt(P_FILTER_MODE))) {
                    case MESSAGES_FREE:
                        startNewMessageComposeActivity(CHAT_TYPE_FREE);
                        break;

                    default:
                        startNewMessageComposeActivity(CHAT_TYPE_SMS);
                        break;
                }

            }
        });


        // Must run after mMessage is assigned, because setupListView makes it the list's empty
        // view.
        setupListView();

        super.onViewCreated(view, savedInstanceState);
    }


    private void setupListView() {
        getListView().setEmptyView(mMessage);
        getListView().setSelector(R.drawable.messages_row_bg_selector);
        // NORMAL gets modal multi-choice with an action mode, MULTIPLE gets plain check marks
        // handled in onListItemClick, and SINGLE keeps the list's default choice mode.
        if (mPickMode == MsgThreadsPickMode.NORMAL) {

            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            getListView().setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // The menu is rebuilt from scratch on every prepare, because
                    // onItemCheckedStateChanged invalidates the mode each time a row is checked or
                    // unchecked.
                    menu.clear();
                    List<EventData> events = getSelectedEvents();
                    boolean result;

                    // With nothing selected the menu is left empty; buildContextMenu must not run
                    // then, since it reads the first selected event.
                    if (events.size() > 0) {
                        mode.setTitle(String.valueOf(events.size()));
                        buildContextMenu(menu, events);
                        result = true;
                    } else {
                        result = false;
                    }

                    return result;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    // handleContextMenuWrapped returns true for any item, so the action mode
                    // closes after every click.
                    boolean handled = handleContextMenuWrapped(item, getSelectedEvents());
                    if (handled) {
                        mode.finish();
                    }
                    return handled;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    mode.invalidate();
                }

            });
        } else if (mPickMode == MsgThreadsPickMode.MULTIPLE) {
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        if (mPickMode == MsgThreadsPickMode.NORMAL) {
            // Only NORMAL mode registers the list for a context menu.
            registerForContextMenu(getListView());
        }
    }

    /**
     * Count of chats selected
     * @return count of chats selected
     */
    public int getCheckedCount() {
        // Counts the list view's own check marks, which exist in both NORMAL and MULTIPLE modes.
        return getListView().getCheckedItemCount();
    }



    /**
     * Chats picked in multiple pick mode
     *
     * @return picked chats
     */
    public Collection<EventData> getCheckedEvents() {
        // A view over the map's values, so later picks and unpicks show through it.
        return mCheckedItems.values();
    }



    /**
     * Handle a context menu action for a single chat
     * @param item selected menu item
     * @param data chat to apply the action to
     * @return true if the action was handled
     */
    private boolean handleMsgByMenuItemId(MenuItem item, EventData data) {
        boolean handled;

        // Handles only actions that are applied to one chat at a time; MUTE and MARK_AS_READ are
        // caught earlier in handleContextMenuWrapped and fall to the default here.
        switch (item.getItemId()) {
            case MENU_ITEM_ARCHIVE:
                archiveChat(data, true);
                handled = true;
                break;
            case MENU_ITEM_UNARCHIVE:
                archiveChat(data, false);
                handled = true;
                break;
            case MENU_ITEM_UNMUTE:
                unmuteChat(data);
                handled = true;
                break;
            case MENU_ITEM_DELETE:
                deleteChat(data);
                handled = true;
                break;
            case MENU_ITEM_EMAIL_CHAT:
                emailChat(data);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    private void startNewMessageComposeActivity(int messageType) {
        Intent intent;

        switch (messageType) {
            case CHAT_TYPE_GROUP:
                intent = new Intent(getContext(), GroupChatCreateActivity.class);
                break;

            case CHAT_TYPE_FREE:
                intent = MessageCreateActivity.newInstance(getContext(), ContactsFilter.BUDDY, true);
                break;

            default:
                intent = MessageCreateActivity.newInstance(getContext(), ContactsFilter.ALL, false);
                break;
        }
        startActivity(intent);
    }

    /**
     * The mute periods 0, 1 and 2 mean now plus 8 hours, plus 7 days and plus 1 year; any other
     * period leaves the date at now. Example: period 1 chosen at noon on a Monday gives noon the
     * next Monday. Every selected chat gets the same date, period id and notification flag; the
     * negative button changes nothing.
     */
    public void onClickMute(final List<EventData> events) {
        final MuteDialogFragment mMuteDialog = new MuteDialogFragment();
        mMuteDialog.setOnMuteDialogClickListener(new MuteDialogFragment.OnMuteDialogClickListener() {
            @Override
            public void onButtonClick(int id) {
                // The base time is taken when the button is clicked, not when the dialog opens.
                Date date = Calendar.getInstance().getTime();
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        switch (mMuteDialog.getSelectedPeriod()) {
                            case 0:
                                date = DateAndTimeFormater.appendDateHours(date, 8);
                                break;
                            case 1:
                                date = DateAndTimeFormater.appendDateDays(date, 7);
                                break;
                            case 2:
                                date = DateAndTimeFormater.appendDateYears(date, 1);
                                break;
                        }
                        for (EventData eventData : events) {
                            muteChat(eventData, mMuteDialog.getSelectedPeriod(), date, mMuteDialog.isShowNotifications());
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        });
        mMuteDialog.show(getChildFragmentManager(), "MUTE_DIALOG_TAG");
    }

    /**
     * Mute chat to specified day
     * @param eventData
     * @param muteId
     * @param date
     */
    private void muteChat(EventData eventData, int muteId, Date date, boolean showNotifications) {
        // Each chat's policy is fetched, changed and saved on its own.
        Policy policy = getPolicy(eventData);
        policy.setMutePeriodId(muteId);
        policy.setMuteDate(date);
        policy.setShowNotifications(showNotifications);
        policy.save();
    }

    /**
     * Mute only opens the dialog, and the muting happens later in its callback, after this method
     * has returned true and the action mode has closed.
     */
    private boolean handleContextMenuWrapped(MenuItem item, ArrayList<EventData> dataList) {
        switch (item.getItemId()) {
            case MENU_ITEM_MUTE:
                onClickMute(dataList);
                break;
            case MENU_ITEM_MARK_AS_READ:
                markAsRead(dataList);
                break;
            default:
                // Every selected event goes through the per-chat handler, and its result is
                // ignored.
                for (EventData data : dataList) {
                    handleMsgByMenuItemId(item, data);
                }
        }
        return true;
    }

    private void markAsRead(ArrayList<EventData> dataList) {
        // The thread numbers become the selection arguments for the update below.
        String[] numbersList = new String[dataList.size()];
        for (int i = 0; i < dataList.size(); i++) {
            numbersList[i] = dataList.get(i).getNumber();
        }
        markMessagesAsRead(numbersList);
    }

    private void markMessagesAsRead(String[] numbersList) {
        ContentValues values = new ContentValues();
        values.put("new", 0);
        values.put("state", 1);
        values.put("dirty", 1);

        // One placeholder per number, so the numbers are bound as arguments: two numbers give
        // "number in (?,?) AND direction=1 AND new=1".
        Character[] questionMarkArray = new Character[numbersList.length];
        Arrays.fill(questionMarkArray, '?');
        String questionMarkSeparatedWithComma = TextUtils.join(",", questionMarkArray);

        // Only rows whose direction is 1 and whose new flag is 1 are updated, so rows that are
        // already read keep their state and dirty values.
        String whereClause = "number in (" + questionMarkSeparatedWithComma + ") AND " +
                "direction=1 AND " +
                "new=1";
        getActivity().getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, values, whereClause, numbersList);
    }

    private void unmuteChat(EventData eventData) {
        Policy policy = getPolicy(eventData);
        // Clears the mute settings and saves the policy in the same way muteChat stores them.
        policy.resetMute();
        policy.save();
    }

    private void emailChat(EventData eventData) {
        // Builds an email intent from the chat's remote SIP URI and type.
        startActivity(EmailChatUtil.getEmailForwardIntent(getActivity(), eventData.getRemoteSipUri(), eventData.getType(), true));
    }

    /**
     * Build contextual menu
     * @param menu Menu to build with corresponding items
     */
    private void buildContextMenu(Menu menu, List<EventData> events) {
        MenuItem item;
        // Archived lists offer unarchive and live lists offer archive; both are shown as an
        // always-visible action.
        if (isArchiveMode) {
            menu.add(Menu.NONE, MENU_ITEM_UNARCHIVE, Menu.NONE, R.string.unarchive_chat);
            item = menu.findItem(MENU_ITEM_UNARCHIVE).setIcon(R.drawable.ic_remove);
        } else {
            menu.add(Menu.NONE, MENU_ITEM_ARCHIVE, Menu.NONE, R.string.archive_chat);
            item = menu.findItem(MENU_ITEM_ARCHIVE).setIcon(R.drawable.ic_save);
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The start value is 7 (binary 111), and each chat's value is ANDed in. Per chat, muted
        // gives 1, unmuted 2, and an unread chat adds 4: muted+new 5, unmuted+new 6.
        // Bits 1 and 2 survive only if all chats share a mute state; bit 4 only if all are new.
        int menuAllItems = MENU_ITEM_EMAIL_CHAT;
        // Only the first event's policy decides later whether Mute or Unmute is shown.
        Policy policy = getPolicy(events.get(0));
        for (EventData data : events) {
            int tMenuBytes = 0;
            Policy policyy = getPolicy(data);
            if (policyy.isMuteEnabledAndValidate()) {
                tMenuBytes = tMenuBytes + MENU_ITEM_UNMUTE;
            } else {
                tMenuBytes = tMenuBytes + MENU_ITEM_MUTE;
            }
            if (data.isNew()) {
                tMenuBytes = tMenuBytes + 4;
            }
            // Example: one muted, read chat (1) and one unmuted, unread chat (6) give 7 & 1 & 6 =
            // 0, so neither a mute entry nor mark-as-read is added; two unread muted chats give 7
            // & 5 & 5 = 5.
            menuAllItems &= tMenuBytes;
        }

        // Mask 3 covers the mute state and mask 4 the unread state. Which mute variant appears,
        // and whether mark-as-read shows, is then decided from the first selected event only.
        if (needAction(menuAllItems, 3)) {
            addMuteAction(menu, policy);
        }

        if (needAction(menuAllItems, 4)) {
            addMarkAsReadAction(menu, events.get(0));
        }

        // Email and delete are added for every selection, whatever the mute and unread states.
        menu.add(Menu.NONE, MENU_ITEM_EMAIL_CHAT, Menu.NONE, R.string.send_chat_by_emai);
        menu.findItem(MENU_ITEM_EMAIL_CHAT).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(Menu.NONE, MENU_ITEM_DELETE, Menu.NONE, R.string.delete_chat);
        menu.findItem(MENU_ITEM_DELETE).setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void addMarkAsReadAction(Menu menu, EventData eventData) {
        // Uses the first event's unread count, which comes from the summed column, so a thread
        // with zero unread events gets no entry.
        if (eventData.getNewInt() > 0) {
            menu.add(Menu.NONE, MENU_ITEM_MARK_AS_READ, Menu.NONE, R.string.mark_as_read);
        }
    }

    private void addMuteAction(Menu menu, Policy policy) {
        if (policy.isMuteEnabledAndValidate()) {
            menu.add(Menu.NONE, MENU_ITEM_UNMUTE, Menu.NONE, R.string.contact_info_custom_unmute);
            MenuItem item = menu.findItem(MENU_ITEM_UNMUTE).setIcon(R.drawable.ic_mute_off);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(Menu.NONE, MENU_ITEM_MUTE, Menu.NONE, R.string.contact_info_custom_mute);
            MenuItem item = menu.findItem(MENU_ITEM_MUTE).setIcon(R.drawable.ic_mute);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * True when any bit of the mask is still set after all selected chats were ANDed in.
     */
    private boolean needAction(int menuBits, int actionMask){
        return (menuBits & actionMask) != 0;
    }

    /**
     * A new repository is made on each call; buildContextMenu calls this once for the first event
     * and again for every selected event.
     */
    private Policy getPolicy(EventData data) {
        Policy.FetchValues fetchValues = getPolicyFetchValues(data);
        PoliciesRepository policiesRepository = new PoliciesRepository();
        return policiesRepository.fetch(fetchValues);
    }

    /**
     * Get the values used to look up the chat's policy
     * @param data Chat to look up
     * @return Fetch values for the chat's policy
     */
    public Policy.FetchValues getPolicyFetchValues(EventData data) {
        // Group chats (type 4) are looked up with the number and 1, and every other type with the
        // number and 0.
        return data.getType() == 4 ? new Policy.FetchValues(data.getNumber(), 1) : new Policy.FetchValues(data.getNumber(), 0);
    }

    private ArrayList<EventData> getSelectedEvents() {
        ArrayList<EventData> events = new ArrayList<EventData>();
        // Unchecked positions can remain in the array with the value false, so only entries whose
        // value is true are turned into events.
        SparseBooleanArray itemPoss = getListView().getCheckedItemPositions().clone();
        for (int i = 0; i < itemPoss.size(); i++) {
            if (itemPoss.valueAt(i)) {
                Cursor cursor = (Cursor)getListAdapter().getItem(itemPoss.keyAt(i));
                events.add(new EventData(cursor));
            }
        }
        return events;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is active only while the fragment is resumed, and it is unregistered in
        // onPause.
        getActivity().registerReceiver(mNotificationCountReceiver, new IntentFilter("com.norvilia.yungo.notification.message"));
        NotificationService.startServiceAndFireNotifications(getActivity());

        sRunning = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mNotificationCountReceiver);
        sRunning = false;
    }

    public static boolean isRunning() {
        return sRunning;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so the observer lives as long as the view.
        getActivity().getContentResolver().unregisterContentObserver(contactsContentObserver);
    }

    @Override
    public void onDestroy() {
        Log.d("MsgThreadsFragment onDestroy");
        // Releases the adapter's resources before the base class tears the fragment down.
        mListAdapter.destroy();
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // NORMAL opens the thread from the row's view holder, SINGLE hands a fresh EventData to a
        // listening activity, and MULTIPLE toggles the row's id in mCheckedItems and then tells a
        // listening activity.
        switch (mPickMode) {
            case NORMAL:
                EventEntry.ViewHolder holder = (EventEntry.ViewHolder)v.getTag();
                showMessagesThread(holder.data, holder.contact);
                break;
            case SINGLE:
                if (getActivity() instanceof OnMsgThreadChosenListener) {
                    Cursor cursor = (Cursor)getListAdapter().getItem(position);
                    ((OnMsgThreadChosenListener)getActivity()).onThreadChosen(new EventData(cursor));
                }
                break;
            case MULTIPLE:
                // A second tap on a picked row removes it, so each id is stored at most once.
                if (mCheckedItems.containsKey(id)) {
                    mCheckedItems.remove(id);
                } else {
                    Cursor cursor = (Cursor)getListAdapter().getItem(position);
                    mCheckedItems.put(id, new EventData(cursor));
                }
                if (getActivity() instanceof ItemSelectionChangeListener) {
                    ((ItemSelectionChangeListener)getActivity()).onItemSelectionStateChange();
                }
                break;
        }

    }

    private void customizeSearchView(SearchView searchView) {
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_text_hint));
        searchAutoComplete.setTextColor(getResources().getColor(R.color.search_text));

        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.textfield_default_holo_dark);
    }

    private void initSearchFragment() {
        if (mSearchFragment == null) {
            mSearchFragment = new SearchFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.search_fragment_container, mSearchFragment).hide(mSearchFragment).commit();
        }
    }


    private void archiveAll() {
        String where = "th_type in (3,4)";

        ContentValues values = new ContentValues();
        values.put("th_archive", 1);
        values.put("th_sync", 1);

        getActivity().getContentResolver().update(ThreadsContract.DataColumns.CONTENT_URI, values, where, null);
    }


    private void deleteAll() {
        String where = "type in (3,4)";

        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("sync", 1);

        getActivity().getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, values, where, null);
    }


    private void showArchived() {
        Intent intent = new Intent(getContext(), ArchivedEventsActivity.class);
        startActivity(intent);
    }

    private void archiveChat(EventData data, boolean isArchived) {
        // The archive flag lives on the thread, and saving the event writes it back.
        data.getThread().setArchived(isArchived);
        data.saveAndFinishProcessing(getContext());
    }


    private void deleteChat(EventData data) {
        // Deletion is a flag, not a row removal: deleted and sync are set on every row with the
        // chat's number, in the message table for type 3 and in the group chat table for type 4;
        // other types are left as they are.
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("sync", 1);

        if (data.getType() == 3) {
            getActivity().getContentResolver().update(EventsContract.Message.CONTENT_URI, values, "number=?", new String[]{data.getNumber()});
        } else if (data.getType() == 4) {
            getActivity().getContentResolver().update(EventsContract.GroupChat.CONTENT_URI, values, "number=?", new String[]{data.getNumber()});
        }
    }

    protected void showMessagesThread(EventData data, Contact contact) {
        // Type 3 opens the message thread with the current filter; type 4 opens the group chat
        // unless it is a new-group notification without a conference id, which is reset and saved
        // instead; other types do nothing.
        switch (data.getType()) {
            case 3:
                startActivity(MessagesFragmentActivity.newInstance(getActivity(), data.getRemoteSipUri(), contact, getArguments().getInt(P_FILTER_MODE)));
                break;
            case 4:
                if (data.getSubtype() == EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype() && TextUtils.isEmpty(data.getConfId())) {
                    data.resetProcessAndSave(getActivity());
                } else {
                    startActivity(GroupChatActivity.newInstance(getActivity(), data.getNumber()));
                }
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An empty search text builds the filter query from the loader id; any text builds the
        // search query and ignores the filter.
        return TextUtils.isEmpty(mQueryParams.getTextSearchQuery()) ? buildLoaderByTypeFilter(id) : buildFilteredLoader(mQueryParams.getTextSearchQuery());
    }

    private Loader<Cursor> buildFilteredLoader(String textToSearch) {
        // Wrapping the text in % makes LIKE match it anywhere: "ann" becomes "%ann%", which
        // matches "Joanna". The same value is bound to both placeholders.
        textToSearch = "%" + textToSearch + "%";

        // "is not 1" rather than "= 0", so rows whose th_archive is NULL also count as not
        // archived.
        String archivedPartQuery = "th_archive" + (isArchiveMode ? " = 1" : " is not 1");

        String whereQuery = "type in (3,4) AND " +
                archivedPartQuery + " AND " +
                "(data1 like ? OR th_name like ?)";
        return new CursorLoader(getActivity(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI, PROJECTION, whereQuery, new String[]{textToSearch, textToSearch}, "timestamp DESC");
    }

    @NonNull
    private Loader<Cursor> buildLoaderByTypeFilter(int id) {
        String archivedPartQuery = "th_archive" + (isArchiveMode ? " = 1" : " is not 1");
        final String freePartQuery = "pay = 0";
        final String payPartQuery = "pay = 1";
        final String allTypePartQuery = "type in (3,4)";
        final String gcTypePartQuery = "type = 4";
        final String msgTypePartQuery = "type = 3";

        String rawQuery;
        // RECENT and FREE share one query; any filter not listed, such as ALL, falls to the
        // default. Example: MESSAGES_PAY with archive mode off gives "type = 3 AND th_archive is
        // not 1 AND pay = 1".
        MsgThreadsFilter filter = MsgThreadsFilter.values()[id];
        switch (filter) {
            case RECENT:
            case FREE:
                rawQuery = allTypePartQuery + " AND " + archivedPartQuery + " AND " + freePartQuery;
                break;

            case PAY:
                rawQuery = allTypePartQuery + " AND " + archivedPartQuery + " AND " + payPartQuery;
                break;

            case MESSAGES_ALL:
                rawQuery = msgTypePartQuery + " AND " + archivedPartQuery;
                break;

            case MESSAGES_PAY:
                rawQuery = msgTypePartQuery + " AND " + archivedPartQuery + " AND " + payPartQuery;
                break;
            case MESSAGES_FREE:
                rawQuery = msgTypePartQuery + " AND " + archivedPartQuery + " AND " + freePartQuery;
                break;
            case GROUP_CHAT:
                rawQuery = gcTypePartQuery + " AND " + archivedPartQuery;
                break;
            default:
                rawQuery = allTypePartQuery + " AND " + archivedPartQuery;
                break;
        }

        // Uses the same grouped URI, summed projection and newest-first order as the search query,
        // so both kinds of load produce the same rows for the adapter.
        return new CursorLoader(getActivity(), EventsContract.Message.CONTENT_GROUP_BY_NAME_URI, PROJECTION, rawQuery, null, "timestamp DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor returnCursor) {
        mListAdapter.changeCursor(returnCursor);

        // Positions change when the cursor reloads, so the picked ids are matched again against
        // every row and their check marks are put back.
        if (mPickMode == MsgThreadsPickMode.MULTIPLE && !mCheckedItems.isEmpty()) {
            for (int i = 0; i < mListAdapter.getCount(); i++) {
                if (mCheckedItems.containsKey(mListAdapter.getItemId(i))) {
                    getListView().setItemChecked(i, true);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader is reset.
        mListAdapter.changeCursor(null);
    }

    private ContactsContentObserver contactsContentObserver;



    /** used to keep conversations in sync with contacts data: we register an Observer on contact data and when it changes
     * it refreshes the list **/
    private class ContactsContentObserver extends ContentObserver {

        ContactsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Rebinds the visible rows so that changed contact data shows up without a new query.
            mListAdapter.notifyDataSetChanged();
        }
    }

    private void syncEventsRequest() {

        getActivity().startService(new Intent(getActivity(), EventsSyncService.class));
    }

    /**
     * Maps type 3 to the message row entry and type 4 to the group chat row entry. The key list
     * keeps insertion order, so the view type indexes are 0 and 1. Subtype and cursor are ignored;
     * an unknown type yields null and index -1.
     */
    private static class EntryTypeProvider implements IEntryTypeProvider {

        static final LinkedHashMap<Integer, EventEntry> sEventsMap = new LinkedHashMap<>();
        static final List<Integer> sEventsList;

        static {
            sEventsMap.put(3, new MessageAggregateEventEntry());
            sEventsMap.put(4, new GroupChatAggregateEventEntry());
            sEventsList = new ArrayList<>(sEventsMap.keySet());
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
        public EventEntry getEntryByType(Integer Type, Integer subType) {
            return sEventsMap.get(Type);
        }

        @Override
        public int getIndexOfType(Integer Type, Integer subType, Cursor cursor) {
            return sEventsList.indexOf(Type);
        }
    }

    private class NotificationCountBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The badge is changed on the UI thread, and a missing count extra counts as 0.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBadge(intent.getIntExtra("count", 0));
                }
            });
        }
    }

    /**
     * Implemented by hosting activities that pick a single thread in SINGLE mode.
     */
    public interface OnMsgThreadChosenListener {
        void onThreadChosen(EventData data);
    }

}
