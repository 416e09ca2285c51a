/*
 * Lets the user pick a buddy contact to block. The hosted fragment lists buddy contacts and
 * reports the chosen contact id. On a choice, a background thread loads the contact and sends a
 * block request for its first buddy login. An OK reply marks that phone blocked locally through a
 * batch operation. The activity then finishes whatever the outcome, and the resumed block list
 * reloads.
 */
package unique.packagename.block;

import android.support.v4.app.Fragment;

import com.jalvatra.contacts.Contact;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.http.BlockHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class PickerContactForBlockActivity extends InnerActivity implements ContactsCursorFragmentAbstract.IContactNumberChoose {

	@Override
	public Fragment getFragment() {
		return ContactsListFragment.newInstance(ContactsFilter.BUDDY, ContactPickMode.PICK_CONTACT_ID, false);
	}

	@Override
	public void onContactChosen(final long contactId, String lookUpKey) {
		// Database lookup and the HTTP request run off the UI thread.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Contact contact = ContactsDAOProvider.getProvider().fetchByContactId(Long.valueOf(contactId));
				HttpActionResponse response = HttpRequestTask.execute(getContext(), new BlockHttpAction(true, contact.getFirstBuddyPhone().getLogin()));
				// The local block flag is set only after the server answers OK.
				if (response != null && response.getStatus() == HttpActionResponse.Status.OK) {
					BatchOperation batchOperation = new BatchOperation(getContext(), getContext().getContentResolver());
					ContactOperations contactOp = ContactOperations.updateExistingContact(getContext(), contact.getBuddyRawId(), batchOperation);
					contactOp.updateBlockPhone(contact.getFirstBuddyPhone(), true, contact);
					batchOperation.execute();
				}
				// Finishing happens on the UI thread after the request, even when blocking failed.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			}
		});
		t.start();

	}
}
