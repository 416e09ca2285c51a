/*
 * Concrete contacts list built on the base fragment, using ContactsCursorAdapter with one row
 * layout. The static factories pack the filter, pick mode and type-change flag into arguments. In
 * multi-select mode a set of selected contact IDs is shared with the adapter, toggled on each
 * click and re-applied as list checks after each contacts load. Search text restarts loader 1, and
 * in phone-number pick mode a list footer offers to use the typed text itself as a number.
 */
package unique.packagename.contacts.view;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.messages.forward.ItemSelectionChangeListener;
import unique.packagename.registration.PhoneNumberUtil;

public class ContactsListFragment extends ContactsCursorFragmentAbstract{

    private ListFragmentFooter mFooterView;

    /**
     * In multi-select mode the adapter holds this same set, so toggling it here changes what the
     * rows draw. It survives query reloads but is not written to the saved instance state.
     */
    private Set<Long> mCheckedItems = new HashSet<Long>();

	/**
	 * Stores the enums as ordinals, which the base onCreate turns back into values.
	 */
	public static ContactsListFragment newInstance(ContactsFilter filterType, 
			ContactPickMode contactPickMode, boolean typeChangeAllowed) {
		ContactsListFragment f = new ContactsListFragment();
        Bundle args = new Bundle();
        args.putInt(P_FILTER_TYPE, filterType.ordinal());
        args.putInt(P_MODE, contactPickMode.ordinal());
        args.putBoolean(P_IS_TYPE_CHANGE_ALLOWED, typeChangeAllowed);
        f.setArguments(args);
        return f;
	}
	
	public static ContactsListFragment newInstance(ContactsFilter filterType) {
		return newInstance(filterType, ContactPickMode.NORMAL, true);
	}
	
	public static ContactsListFragment newInstance(ContactPickMode contactPickMode) {
		return newInstance(ContactsFilter.ALL, contactPickMode, true);
	}

	@Override
	protected ContactsSearchQuery getContactsQuery() {
        return new ContactsSearchQuery(getActivity());
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created after super.onCreate so that mQueryParams and mPickMode are already set from the
		// arguments.
		mAdapter = new ContactsCursorAdapter(getContext(), mQueryParams, mPickMode, R.layout.contacts_list_row);

		if (mPickMode == ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER){
			((ContactsCursorAdapter)mAdapter).setCheckedItems(mCheckedItems);
		}
		
	}
	
	
	
    private void handleFooterForPhoneNumbers(String query){
    	// The footer needs at least three characters that PhoneNumberUtil accepts; "12" removes
    	// any footer, while a longer accepted number shows or updates it.
    	if (query != null && query.length()>=3 && 
    			PhoneNumberUtil.isPhoneNumber(query)){
			// Only one footer ever exists; later matching queries just change its text.
			if(mFooterView==null){
				mFooterView = new ListFragmentFooter(getContext());
				mFooterView.changeText(query);
				mFooterView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Uses the footer's current text as both parts of an external SipUri and
						// returns it with no contact.
						SipUri sipuri = new SipUri(mFooterView.getText(), "", mFooterView.getText(), "");
						sipuri.setExternal(true);
						handlePhoneNumber(sipuri, null);
					}
				});
				mList.addFooterView(mFooterView);
			} else {
				mFooterView.changeText(query);
			}
		} else {
			// Clearing the field makes the next matching query add a new footer.
			if (mFooterView!=null) {
				mList.removeFooterView(mFooterView);
				mFooterView = null;
			}

		}
    }

	
	@Override
	protected int getLayoutId() {
        return R.layout.contact_list_fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
    	setupActivityTitle();
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (mPickMode == ContactPickMode.NORMAL) {
			// The context menu is attached only in NORMAL mode.
			registerForContextMenu(mList);
		}
	}

    @Override
	public void onResume() {
		super.onResume();
		// Each resume clears the text query, reloads the list and removes any number footer.
		filter(null);
	}

    public void resetCurrentExpandedRow() {
    	if (mAdapter != null) {
    		((ContactsCursorAdapter) mAdapter).resetCurrentExpandedRow();
    	}
    }
    
	public void refreshData() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
    	}
		
	}
	
    private void setupActivityTitle() {
		switch (mPickMode) {
		case PICK_PHONE_NUMBER_FOR_SHARE:
			setActionBarTitle(R.string.vippie_share);
			break;
		case PICK_PHONE_NUMBER_FOR_TELL:
			setActionBarTitle(R.string.tell_who_invites_you);
			break;
		case PICK_PHONE_NUMBER_FOR_TELL_SMS:
			setActionBarTitle(R.string.more_tell_friends);
			break;
		default:
			setActionBarTitle(R.string.contacts_title);
		}
	}
    
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if (mPickMode == ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER) {
			// The row ID is treated as a contact ID, since getCheckedContacts fetches by it; a
			// second click on the same row removes it.
			if (mCheckedItems.contains(id)) {
				mCheckedItems.remove(id);
			} else {
				mCheckedItems.add(id);
			}
			if (getActivity() instanceof ItemSelectionChangeListener) {
				((ItemSelectionChangeListener)getActivity()).onItemSelectionStateChange();
			}
			// Redraws the rows so their checked state follows the set.
			mAdapter.notifyDataSetChanged();			
		} else {
			super.onItemClick(parent, v, position, id);
		}
	}
	/**
	 * Counts every selected ID, including rows that the current search hides.
	 */
	public int getCheckedCount(){
		// Counts the selected contact ids, including those hidden by the current search.
		return mCheckedItems.size();
	}

	/**
	 * One fetch per selected ID; the order follows the HashSet and is unspecified.
	 */
	public List<Contact> getCheckedContacts() {
		List<Contact> contacts = new ArrayList<Contact>();
		for (long id : mCheckedItems) {
			contacts.add(ContactsDAOProvider.getProvider().fetchByContactId(id));
		}
		return contacts;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		// Each load rebuilds the list, so checks are re-applied by scanning every adapter row for
		// a selected ID.
		if (mPickMode == ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER && !mCheckedItems.isEmpty()){
			for (int i=0;i<mAdapter.getCount();i++){
				if (mCheckedItems.contains(Long.valueOf(mAdapter.getItemId(i)))){
					mList.setItemChecked(i, true);
				}
			}
		}
	}

	@Override
	public void filter(String text) {
		// Does nothing while the fragment is not added, because the loader manager and footer need
		// a host.
		if(isAdded()) {
			// An empty string is stored as null, so empty and absent queries behave the same.
			mQueryParams.setTextQuery(!TextUtils.isEmpty(text) ? text : null);
			// Reload the contacts list with the new query
			getLoaderManager().restartLoader(1, null, this);
			postQueryToFooter(text);
		}
	}

	private void postQueryToFooter(String query) {
		// Only PICK_PHONE_NUMBER offers the typed-number footer.
		switch (mPickMode) {
        case PICK_PHONE_NUMBER:
        	handleFooterForPhoneNumbers(query);
		break;

		default:
		break;
		}
	}


}
