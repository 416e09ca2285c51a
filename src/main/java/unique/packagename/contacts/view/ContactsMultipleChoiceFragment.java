/*
 * Builds a contact picker on top of the shared list fragment, with type change turned off and a
 * done item added to the action bar. Pressing done copies the checked contacts into a list and
 * hands it back either through the host's callback or as the host activity's result, after which
 * the host finishes.
 */
package unique.packagename.contacts.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.jalvatra.contacts.Contact;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.contacts.model.ContactsFilter;

/**
 * Contact list where several contacts are ticked and then confirmed with the action bar's done
 * item. A host implementing OnMultipleChoiceListener gets the chosen contacts; any other host
 * gets them as its result (KEY_PICKED_CONTACTS) and is finished.
 */
public class ContactsMultipleChoiceFragment extends ContactsListFragment {

    public static final String KEY_PICKED_CONTACTS = "key_multiple_contacts_picked";

    public interface OnMultipleChoiceListener {
        void onContactsChosen(ArrayList<Contact> contacts);
    }

    public static ContactsMultipleChoiceFragment newInstance(ContactsFilter filterType, ContactPickMode pickMode) {
        ContactsMultipleChoiceFragment f = new ContactsMultipleChoiceFragment();
        Bundle args = new Bundle();
        // Filter and pick mode travel as ordinals, so the reading side must map them back through
        // the same enums' values() order.
        args.putInt(P_FILTER_TYPE, filterType.ordinal());
        args.putInt(P_MODE, pickMode.ordinal());
        // The picker always opens with type change disallowed, whatever the caller wants.
        args.putBoolean(P_IS_TYPE_CHANGE_ALLOWED, false);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // SHOW_AS_ACTION_ALWAYS keeps done in the bar rather than the overflow menu.
        MenuItem done = menu.add(Menu.NONE, R.id.action_contacts_chosen, Menu.NONE, R.string.contacts_chosen_done);
        done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_contacts_chosen) {
            // Copied into an ArrayList because both the callback and putParcelableArrayListExtra
            // take that concrete type.
            ArrayList<Contact> contacts = new ArrayList<Contact>(getCheckedContacts());
            Activity activity = getActivity();
            if (activity instanceof OnMultipleChoiceListener) {
                ((OnMultipleChoiceListener) activity).onContactsChosen(contacts);
            } else {
                Intent result = new Intent();
                result.putParcelableArrayListExtra(KEY_PICKED_CONTACTS, contacts);
                // RESULT_OK with the list goes to whichever activity started this host for a
                // result, and finish returns control to it.
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
            return true;
        }
        // Any other item falls through to the list fragment's own handling.
        return super.onOptionsItemSelected(item);
    }
}
