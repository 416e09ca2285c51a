/*
 * Shows contacts in a list fed by cursor loaders, and either opens a contact's details or picks a
 * contact or phone number and hands it back to the hosting activity. Subclasses supply the layout,
 * the ContactsSearchQuery and the adapter; onCreate applies the filter type, pick mode and
 * type-change flag from the arguments before onCreateView and onActivityCreated wire the list. All
 * loaders share mQueryParams: loader ID 1 feeds contact rows to the adapter and ID 10 feeds it a
 * separate buddy map cursor. Item clicks branch on the pick mode and end either in a callback
 * interface on the activity, in setResult plus finish, or in a details screen.
 */
package unique.packagename.contacts.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.util.imageloader.AppImageLoader;

public abstract class ContactsCursorFragmentAbstract extends VippieFragment
                                        implements AdapterView.OnItemClickListener,
                                        LoaderManager.LoaderCallbacks<Cursor>, IFilterFragment{

    /**
     * Result extra key under which handlePhoneNumber stores the chosen SipUri when the activity
     * does not implement IPhoneNumberChoose.
     */
    public static final String KEY_URI = "uri";
    protected static final String STATE_PREVIOUSLY_SELECTED_KEY = "com.example.android.contactslist.ui.SELECTED_ITEM";
	/**
	 * The filter type and pick mode are stored as enum ordinals, so reordering ContactsFilter or
	 * ContactPickMode changes what existing arguments decode to.
	 */
	protected static final String P_FILTER_TYPE = "type";
	protected static final String P_MODE = "mode";
	protected static final String P_IS_TYPE_CHANGE_ALLOWED = "isTypeChangeAllowed";

	private static final int REQUEST_CODE_ADD_CONTACT = 0;
	private static final String TAG = "ContactsCursorFragmentA";
	
	/**
	 * Zero means no position was restored; onActivityCreated uses that to choose between
	 * changePage and initLoader.
	 */
	protected int mPreviouslySelectedSearchItem = 0;
	protected ContactsBaseCursorAdapter mAdapter;
    protected ListView mList;
    protected ContactsSearchQuery mQueryParams;
    protected ContactPickMode mPickMode = ContactPickMode.NORMAL;
    /**
     * Stays false when the fragment has no arguments, but defaults to true when arguments exist
     * without this key.
     */
    protected boolean mIsTypeChangeAllowed;
    
    protected TextView emptyView;
    private TextView filterLabel;
    
    private PhoneBookActionsHandler mPhoneBookActionsHandler;
    
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The query object must exist before the arguments are applied to it, and before a
		// subclass's onCreate builds its adapter around it.
		mQueryParams = getContactsQuery();
		if(getArguments() != null) {
			// The stored int indexes values(), so an out-of-range ordinal throws; a missing key
			// falls back to ALL.ordinal() and so to ALL.
			mQueryParams.setType(ContactsFilter.values()[getArguments().getInt(P_FILTER_TYPE, ContactsFilter.ALL.ordinal())]);
			mPickMode = ContactPickMode.values()[getArguments().getInt(P_MODE, ContactPickMode.NORMAL.ordinal())];
			mIsTypeChangeAllowed = getArguments().getBoolean(P_IS_TYPE_CHANGE_ALLOWED, true);
		}
		
		// Without this the fragment's onCreateOptionsMenu would not be called and the search view
		// would never be created.
		setHasOptionsMenu(true);
		if (savedInstanceState != null) {
	        // Restore text query
	        mQueryParams.setTextQuery(savedInstanceState.getString(SearchManager.QUERY));

	        // Restores the previously selected item position
	        mPreviouslySelectedSearchItem = savedInstanceState.getInt(STATE_PREVIOUSLY_SELECTED_KEY, 0);
	    }
	}
    
    /**
     * Builds an observer whose onChange runs on the calling thread's looper and only redraws the
     * adapter; creating it does not register it anywhere.
     */
    protected ContentObserver getContactChangeObserver(){
    	return new ContactsContentObserver(new Handler());
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mList and emptyView were found in onCreateView, which runs before this callback.
        mList.setEmptyView(emptyView);
        mList.setDivider(null);
        mList.setDividerHeight(0);
		// Image loading pauses while the list scrolls and while it flings.
		mList.setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
		if (ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER.equals(mPickMode)){
			mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
        // mAdapter must already be set, as the subclass does in its onCreate.
        mList.setAdapter(mAdapter);

        
    	mList.setOnItemClickListener(this);

        // A saved position of 0, or none saved, starts the contacts loader here; any other saved
        // position reuses an existing contacts loader or creates one.
        if (mPreviouslySelectedSearchItem == 0) {
        	changePage(mQueryParams.getType());
        } else {
        	getLoaderManager().initLoader(1, null, this);
        }
    }
    
    @SuppressLint("WrongConstant")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The subclass layout must contain the empty_list, contacts_filter_label and list views
        // looked up below.
        final View v = inflater.inflate(getLayoutId(), container, false);
        emptyView = (TextView) v.findViewById(R.id.empty_list);
        filterLabel = (TextView) v.findViewById(R.id.contacts_filter_label);
        mList = (ListView) v.findViewById(R.id.list);
        setupFilterLabel();
        // Loader for the buddy map
        getLoaderManager().restartLoader(10, null, this);
        return v;
    }
    
    private void setupFilterLabel() {
    	// The label appears only when picking a contact ID with the ALL filter; in every other
    	// case it keeps the layout's own visibility.
    	if (mPickMode == ContactPickMode.PICK_CONTACT_ID && mQueryParams.getType() == ContactsFilter.ALL) {
    		filterLabel.setText(getString(R.string.filter_all_contacts));
    		filterLabel.setVisibility(View.VISIBLE);
    	}
	}

	/**
     * Changes the loader query parameters based on the provided
     * filter type.
     * @param filter The selected filter type.
     */
    protected void changePage(ContactsFilter filter) {
        // Store the selected filter type
        mQueryParams.setType(filter);

        // ALL and FAVORITE both clear the group; any other filter leaves the current group on the
        // query.
        switch (filter) {
        case ALL:
        	mQueryParams.changeGroupTo(null);
            break;
        case FAVORITE:
        	mQueryParams.changeGroupTo(null);
            break;
        }

        // Loader for the contacts list
        getLoaderManager().restartLoader(1, null, this);
    }

    /**
     * Called before the activity is temporarily destroyed. Saves the instance
     * state so that it can be restored in onCreate(Bundle).
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when the text query is empty, so after recreation onCreate leaves
        // mPreviouslySelectedSearchItem at 0 and the loader is restarted through changePage.
        if (!TextUtils.isEmpty(mQueryParams.getTextQuery())) {
            // Saves the current search string
            outState.putString(SearchManager.QUERY, mQueryParams.getTextQuery());

            // Saves the currently selected contact
            if (isAdded()) {
            	// When no single item is checked this is ListView.INVALID_POSITION (-1). For a
            	// query of "ann" with nothing checked, -1 is saved, so onActivityCreated later
            	// takes the initLoader branch rather than changePage.
            	outState.putInt(STATE_PREVIOUSLY_SELECTED_KEY, mList.getCheckedItemPosition());
            }
        }
    }
    
    /**
     * Supplies the layout inflated in onCreateView.
     */
    protected abstract int getLayoutId();

    /**
     * Called once in onCreate; the result becomes the shared mQueryParams.
     */
    protected abstract ContactsSearchQuery getContactsQuery();
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
    	// Unknown IDs are logged, and null is returned for them.
    	Loader<Cursor> cursorLoader = null;
    	if (id == 1) {
			cursorLoader = mQueryParams.getCursorLoader(getActivity());
		} else if (id == 10) {
			cursorLoader = mQueryParams.getBuddyMapCursorLoader(getActivity());
		} else {
			Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");	
		}
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Loader 1 replaces the row cursor. Loader 10's cursor goes to the adapter through a
        // separate method and does not replace the rows.
        if (loader.getId() == 1) {
            mAdapter.changeCursor(data);
        } else if (loader.getId() == 10) {
        	mAdapter.swapBuddyMapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it. 
    	if (loader.getId() == 1) {
    		// Only the contact cursor is dropped; the buddy map cursor is left with the adapter.
    		mAdapter.changeCursor(null);
    	} 
    	    	
    }

    @Override
	public String getName(Context context) {
		return context.getString(R.string.contacts_title);
	}

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu resource must define both action_search and action_create_group_chat; a missing
		// item would make findItem return null.
		inflater.inflate(R.menu.search_contact, menu);
		final MenuItem searchItem = menu.findItem(R.id.action_search);
		MenuItem createGroupChatMenu = menu.findItem(R.id.action_create_group_chat);
		createGroupChatMenu.setVisible(false);
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		customizeSearchView(searchView);
		searchView.setQueryHint(getString(R.string.contacts_search_hint));
		searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Every keystroke calls filter, which the subclass implements. Submit returns false, so
		// the search view's default submit handling still runs.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String query) {
				filter(query);
				return true;
			}
		});
		// A restored non-empty query opens the search view again.
		if(!TextUtils.isEmpty(mQueryParams.getTextQuery())){
			MenuItemCompat.expandActionView(searchItem);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void customizeSearchView(final SearchView searchView){
		// Relies on the support library's internal search_src_text and search_plate view IDs
		// inside SearchView.
		SearchView.SearchAutoComplete searchAutoComplete
			= (SearchView.SearchAutoComplete)searchView.
				findViewById(R.id.search_src_text);
		searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_text_hint));
		searchAutoComplete.setTextColor(getResources().getColor(R.color.search_text));
		searchView.findViewById(R.id.search_plate)
			.setBackgroundResource(R.drawable.textfield_default_holo_dark);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	// The adapter item is a Cursor positioned on the clicked row. Column 0 is read as the
    	// contact ID and column 6 as the lookup key, so the query's projection must keep that
    	// order.
    	final Cursor c = (Cursor) parent.getItemAtPosition(position);
    	//phone book entries
    	switch (mPickMode) {
		case PICK_PHONE_NUMBER:
		case PICK_PHONE_NUMBER_FOR_TELL:
		case PICK_PHONE_NUMBER_FOR_TELL_SMS:
			// All three phone-number pick modes share the same lookup, which may open a chooser
			// dialog.
			handleContactPick(c.getLong(0));
		break;
		case PICK_CONTACT_ID:
			long contactId = c.getLong(0);
			String lookupKey = c.getString(6);
			// An activity implementing IContactNumberChoose gets a callback and stays open; any
			// other activity receives the ID and key as a result and is finished.
			if (getActivity() instanceof IContactNumberChoose) {
				((IContactNumberChoose)getActivity()).onContactChosen(contactId, lookupKey);
			} else {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("contact_id", contactId);
				returnIntent.putExtra("contact_lookup_key", lookupKey);
				getActivity().setResult(Activity.RESULT_OK, returnIntent);
				getActivity().finish();
			}
			break;
		case PICK_CONTACT:
			handlePickContact(c);
			break;
		// Clicks in share mode do nothing here.
		case PICK_PHONE_NUMBER_FOR_SHARE:
			break;
		default:
			// NORMAL, and any mode not listed above, opens the contact details screen.
			contactDetails(c.getLong(0), c.getString(6));
		}
	}
	
	/**
	 * Returns the same two extras as the PICK_CONTACT_ID fallback, but always finishes the
	 * activity, whatever interfaces it implements.
	 */
	private void handlePickContact(Cursor c) {
		Intent returnIntent = new Intent();
		long contactId = c.getLong(0);
		String lookupKey = c.getString(6);
		returnIntent.putExtra("contact_id", contactId);
		returnIntent.putExtra("contact_lookup_key", lookupKey);
		getActivity().setResult(Activity.RESULT_OK, returnIntent);
		getActivity().finish();
	}

	private void contactDetails(long contactId, String lookupKey) {
		final Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
    	intent.putExtra("EXTRA_CONTACT_ID", contactId);
    	intent.putExtra("EXTRA_LOOKUP_KEY", lookupKey);
    	startActivity(intent);
	}
	
	private void handleContactPick(long contactId) {
		Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);
		// More than one phone asks the user to choose, and exactly one is used directly. A contact
		// with no phones is ignored.
		if(contact.getPhones().size()>1) {
			selectAndHandlePhoneNumber(getActivity(), contact);
		} else if (!contact.getPhones().isEmpty()) {
			handlePhoneNumber(contact.getPhones().iterator().next(), contact);
		}
	}
	
	/**
	 * Labels follow the iteration order of getPhones, while the click index is looked up in
	 * getPhoneList, so both must list the phones in the same order; tapping the second label
	 * selects getPhoneList().get(1).
	 */
	private void selectAndHandlePhoneNumber(Context context, final Contact contact) {
		List<String> phones = new ArrayList<String>();
		for (Phone p : contact.getPhones()) {
			phones.add(p.getTypeLabel(context) + " " + p.getNumber());
		}
		
        VippieApplication.showContactNumbersDialog(context, contact.getDisplayName(), 
        		phones.toArray(new String[phones.size()]), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				handlePhoneNumber(contact.getPhoneList().get(item), contact);					
				dialog.dismiss();
			}
		});
	}

    /**
     * contact may be null, as when a subclass passes a typed number. The callback path always
     * reports isRawPhone as false.
     */
    protected void handlePhoneNumber(SipUri phoneNumber, Contact contact) {
		if (getActivity() instanceof IPhoneNumberChoose) {
			((IPhoneNumberChoose)getActivity()).onPhoneChosen(phoneNumber, false, contact);
		} else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(KEY_URI, phoneNumber);
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
			getActivity().finish();
		}
	}
    
    /**
     * Lets the host activity receive a chosen number without being finished.
     */
    public static interface IPhoneNumberChoose {
    	
    	void onPhoneChosen(SipUri number, boolean isRawPhone, Contact contact);


    }
    
    /**
     * Lets the host activity receive a chosen contact ID and lookup key without being finished.
     */
    public static interface IContactNumberChoose {
    	
    	void onContactChosen(long contactId, String lookupKey);

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK is handled. REQUEST_CONTACT_ADD goes to the phone book handler when one is set;
		// every other request code, including REQUEST_CODE_ADD_CONTACT, passes data back as this
		// activity's result and finishes it.
		if (resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case PhoneBookActionsHandler.REQUEST_CONTACT_ADD:
				if (mPhoneBookActionsHandler!=null) {
					mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
				}
				break;
			default:
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
				break;
			}
		}
    }

    @Override
    public void onStop() {
    	super.onStop();
    }

    @Override
    public void onDestroy() {
    	
    	super.onDestroy();
    }
    
    /**
     * Content changes only redraw the current rows through notifyDataSetChanged; no loader is
     * restarted.
     */
    private class ContactsContentObserver extends ContentObserver {

		public ContactsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			mAdapter.notifyDataSetChanged();
		}
		
	}
}
