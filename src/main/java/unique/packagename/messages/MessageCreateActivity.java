/*
 * Contact picker for starting a new message thread. Intent extras choose the contact filter and
 * whether the thread is free or paid. That choice decides whether the picker returns contact ids
 * or phone numbers. The chosen contact or number opens MessagesFragmentActivity, with the paid
 * threads filter when not free, and this activity then finishes.
 */
package unique.packagename.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.messages.model.MsgThreadsFilter;

public class MessageCreateActivity extends InnerActivity implements ContactsCursorFragmentAbstract.IContactNumberChoose,
		ContactsCursorFragmentAbstract.IPhoneNumberChoose {

	private static final String EXTRA_TYPE = "type"; 
	private static final String EXTRA_CHAT_FREE = "free";

	/**
	 * The filter is passed as its ordinal, and onCreate maps it back through values(), so the enum
	 * order must stay the same on both sides.
	 */
	public static Intent newInstance(Context context, ContactsFilter filter, boolean isFree) {
		Intent intent = new Intent(context, MessageCreateActivity.class);
		intent.putExtra(EXTRA_TYPE, filter.ordinal());
		intent.putExtra(EXTRA_CHAT_FREE, isFree);
		return intent;
	}

	private ContactsFilter contactsFilter = ContactsFilter.BUDDY;

	private boolean isFree = true;

	/**
	 * Reads both extras before calling super.onCreate. Missing extras default to BUDDY and free.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		contactsFilter = ContactsFilter.values()[getIntent().getIntExtra(EXTRA_TYPE, ContactsFilter.BUDDY.ordinal())];
		isFree = getIntent().getBooleanExtra(EXTRA_CHAT_FREE, true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public String getName() {
		return getString(R.string.menu_new_msg);
	}

	/**
	 * Free threads pick a contact id and use its buddy phone. Paid threads pick a phone number
	 * directly.
	 */
	@Override
	public Fragment getFragment() {

		return isFree ? ContactsListFragment.newInstance(contactsFilter, ContactPickMode.PICK_CONTACT_ID, false)
				: ContactsListFragment.newInstance(contactsFilter, ContactPickMode.PICK_PHONE_NUMBER, false);
	}


	/**
	 * A contact without a buddy phone does nothing, and the picker stays open.
	 */
	@Override
	public void onContactChosen(long contactId, String pickedLookUpKey) {

		Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(contactId);

		SipUri buddyPhone = contact.getFirstBuddyPhone();

		if (buddyPhone != null) {
			if (isFree) {
				startActivity(MessagesFragmentActivity.newInstance(this, buddyPhone, contact));
			} else {
				startActivity(MessagesFragmentActivity.newInstance(this, buddyPhone, contact, MsgThreadsFilter.MESSAGES_PAY.ordinal()));
			}

			finish();
		}
	}


	@Override
	public void onPhoneChosen(SipUri sipUri, boolean isGsmCallAvailable, Contact contact) {
		// A number that isn't GSM-callable shows a toast and keeps the picker open. Callable
		// numbers open the thread with an external copy of the sipUri that was passed in.
		if (sipUri.isGsmCallable()) {
			SipUri gsmUri = new SipUri(sipUri);
			gsmUri.setExternal(true);
			if (isFree) {
				startActivity(MessagesFragmentActivity.newInstance(this, gsmUri, contact));
			} else {
				startActivity(MessagesFragmentActivity.newInstance(this, gsmUri, contact, MsgThreadsFilter.MESSAGES_PAY.ordinal()));
			}
			finish();
		} else {
			Toast.makeText(getContext(), R.string.contact_not_gsm_callable_alert, Toast.LENGTH_LONG).show();
		}
	}

}
