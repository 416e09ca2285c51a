/*
 * Opens a contacts list screen whose fragment is chosen from two int extras: "type", a
 * ContactsFilter ordinal, and "mode", a ContactPickMode ordinal. The factory methods build such
 * intents, and getFragment decodes them. PICK_MULTIPLE_VIPPIE_NUMBER gets the multiple-choice
 * fragment, and every other mode gets the list fragment. Missing extras fall back to ALL and
 * NORMAL.
 */
package unique.packagename.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager.LayoutParams;

import unique.packagename.InnerActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.contacts.view.ContactsMultipleChoiceFragment;

public class ContactsFragmentActivity extends InnerActivity {

    public static final String EXTRA_FOR_RESULT_LOOKUP_KEY = "contact_lookup_key";

    public static final String EXTRA_FOR_RESULT_CONTACT_ID = "contact_id";

    /**
     * Same string as ContactMode.ACTIVITY_MODE_INTENT_KEY, but here the value is a ContactPickMode
     * ordinal.
     */
    protected static final String P_MODE = "mode";

    protected static final String P_FILTER_TYPE = "type";

    /**
     * Same as newInstance with the PICK_MULTIPLE_VIPPIE_NUMBER pick mode.
     */
    public static Intent newMutliChooserContacts(Context context, ContactsFilter filter) {
        Intent intent = new Intent(context, ContactsFragmentActivity.class);
        intent.putExtra(P_FILTER_TYPE, filter.ordinal());
        intent.putExtra(P_MODE, ContactPickMode.PICK_MULTIPLE_VIPPIE_NUMBER.ordinal());
        return intent;
    }

    public static Intent newInstance(Context context, ContactPickMode contactPickMiode, ContactsFilter filter) {
        Intent intent = new Intent(context, ContactsFragmentActivity.class);
        intent.putExtra(P_FILTER_TYPE, filter.ordinal());
        intent.putExtra(P_MODE, contactPickMiode.ordinal());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The soft keyboard stays hidden when the screen opens, and the window resizes whenever it
        // is shown.
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public Fragment getFragment() {
        ContactsCursorFragmentAbstract fragment;
        // Both ordinals index values() directly, so out-of-range extras throw; only the case with
        // no intent passes true as the list fragment's last argument.
        if (getIntent() != null) {
            ContactsFilter typeFilter =
                    ContactsFilter.values()[getIntent().getIntExtra(P_FILTER_TYPE, ContactsFilter.ALL.ordinal())];
            ContactPickMode contactModeEnumElement =
                    ContactPickMode.values()[getIntent().getIntExtra(P_MODE, ContactPickMode.NORMAL.ordinal())];
            switch (contactModeEnumElement) {
            case PICK_MULTIPLE_VIPPIE_NUMBER:
                fragment = ContactsMultipleChoiceFragment.newInstance(typeFilter, contactModeEnumElement);
                break;
            default:
                fragment = ContactsListFragment.newInstance(typeFilter, contactModeEnumElement, false);
                break;

            }
        } else {
            fragment = ContactsListFragment.newInstance(ContactsFilter.ALL, ContactPickMode.NORMAL, true);
        }
        return fragment;
    }

}
