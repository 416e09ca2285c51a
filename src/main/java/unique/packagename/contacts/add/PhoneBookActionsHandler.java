/*
 * Starts the platform contacts app to create, pick, edit or view a contact, prefilled with a name
 * and phone number, and afterwards asks for a contacts sync when the saved contact matters.
 * Callers build one of the nested action classes, give it data through the chained setData
 * methods, and call perform with an Activity or Fragment; each action owns a fresh handler, which
 * perform returns. The caller must keep that handler and pass it the matching onActivityResult
 * call, because the name and number it holds are needed again after the contacts app returns.
 * Deleting and previewing are static and need no handler.
 */
package unique.packagename.contacts.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.data.EventData;
import unique.packagename.features.search.FoundUser;
import unique.packagename.sip.PhoneNumberVippie;

public class PhoneBookActionsHandler {
    private static final String TAG = PhoneBookActionsHandler.class.getSimpleName();

    /**
     * Request codes tell the results apart: a pick leads on to an edit, while an add or edit
     * result may lead to a sync.
     */
    public static final int REQUEST_CONTACT_PICK = 10;
    public static final int REQUEST_CONTACT_ADD = 11;
    public static final int REQUEST_CONTACT_EDIT = 12;

    /**
     * Both fields feed the NAME and PHONE extras of the insert and edit intents; mNativeNumber
     * also decides in shouldSyncContacts whether a sync is wanted.
     */
    private String mDisplayName;
    private String mNativeNumber;

    private PhoneBookActionsHandler() {
    }

    private void setData(Contact contact) {
        this.mNativeNumber = getNumber(contact);
        this.mDisplayName = contact.getDisplayName();
    }

    /**
     * The number is taken from the event's display name value; the name is set only when the event
     * has a thread and otherwise keeps its previous value, which is null for a fresh handler.
     */
    private void setData(EventData eventData) {
        this.mNativeNumber = eventData.getDisplayName();
        if (eventData.getThread() != null) {
            this.mDisplayName = eventData.getThread().getName();
        }
    }

    /**
     * A non-empty user name wins; otherwise first and last name are joined with one space, e.g.
     * Ann and Lee give "Ann Lee".
     */
    private void setData(FoundUser user) {
        mNativeNumber = user.getPhoneNumber();
        if (!TextUtils.isEmpty(user.getUserName())) {
            mDisplayName = user.getUserName();
        } else {
            mDisplayName = user.getFirstName() + " " + user.getLastName();
        }
    }

    /**
     * Returns the first phone marked external, in list order, or an empty string when there is
     * none, which later makes shouldSyncContacts request a sync unconditionally.
     */
    private String getNumber(Contact contact) {
        for (Phone phone : contact.getPhones()) {
            if (phone.isExternal()) {
                return phone.getNumber();
            }
        }
        return "";
    }

    /**
     * The listener's index matches the order of the choices built in showOptionsDialog, so
     * reordering one requires reordering the other.
     */
    private void performAddOrUpdate(final Activity activity) {
        showOptionsDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int res) {
                switch (res) {
                    case 0:
                        performAddNewContact(activity);
                        break;
                    case 1:
                        performUpdateContact(activity);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Same as the Activity version but launches from the fragment, so the result is delivered to
     * the fragment's onActivityResult.
     */
    private void performAddOrUpdate(final Fragment fragment) {
        showOptionsDialog(fragment.getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int res) {
                switch (res) {
                    case 0:
                        performAddNewContact(fragment);
                        break;
                    case 1:
                        performUpdateContact(fragment);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Index 0 is create new and index 1 is choose existing; choosing an item closes the dialog,
     * and cancelling it starts nothing.
     */
    private void showOptionsDialog(Activity activity, DialogInterface.OnClickListener onClickListener) {
        String[] choices = new String[2];
        choices[0] = activity.getResources().getString(R.string.menu_create_new_contact);
        choices[1] = activity.getResources().getString(R.string.menu_choose_existing_contact);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.menu_add_to_phonebook);
        builder.setItems(choices, onClickListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void performAddNewContact(Activity activity) {
        activity.startActivityForResult(getCreateContactIntent(), REQUEST_CONTACT_ADD);
    }

    private void performAddNewContact(Fragment fragment) {
        fragment.startActivityForResult(getCreateContactIntent(), REQUEST_CONTACT_ADD);
    }

    private void performUpdateContact(Activity activity) {
        activity.startActivityForResult(getPickContactIntent(), REQUEST_CONTACT_PICK);
    }

    private void performUpdateContact(Fragment fragment) {
        fragment.startActivityForResult(getPickContactIntent(), REQUEST_CONTACT_PICK);
    }

    /**
     * Opens the editor on the given contact with this handler's name and number as prefill extras;
     * the result comes back as REQUEST_CONTACT_EDIT.
     */
    private void performEditContact(Activity activity, Uri contactUri) {
        activity.startActivityForResult(getEditContactIntent(contactUri), REQUEST_CONTACT_EDIT);
    }

    private void performEditContact(Fragment fragment, Uri contactUri) {
        fragment.startActivityForResult(getEditContactIntent(contactUri), REQUEST_CONTACT_EDIT);
    }

	/**
	 * Deletes, in one batch, every raw contact whose CONTACT_ID equals personId. Returns false
	 * only when the provider call throws; a batch that matched no rows still returns true.
	 */
	public static boolean performDeleteContact(Context context, long personId) {
		boolean success = true;

		ArrayList<ContentProviderOperation> ops = new ArrayList<>();

		String[] args = new String[]{String.valueOf(personId)};
		ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
				.withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", args)
				.build());
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			Log.e(TAG, "Error while deleting contact", e);
			success = false;
		} catch (OperationApplicationException e) {
			Log.e(TAG, "Error while deleting contact", e);
			success = false;
		}

		return success;
	}

	public static void performPreviewContact(Context context, long personId) {
		// Appends the id to the contacts content URI, so id 42 gives that URI ending in /42, and
		// opens the contacts app's view screen for it.
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, personId);
		context.startActivity(getViewContactIntent(contactUri));
	}

    /**
     * A successful pick is turned into an edit of the picked contact with the same prefill, so the
     * update path takes two round trips through the contacts app. Results other than RESULT_OK and
     * unknown request codes are ignored, and add or edit results lead to a sync only while the
     * fragment still has a context.
     */
    public void handleActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CONTACT_PICK:
                    fragment.startActivityForResult(getEditContactIntent(data.getData()), REQUEST_CONTACT_EDIT);
                    break;
                case REQUEST_CONTACT_ADD:
                case REQUEST_CONTACT_EDIT:
                    if (fragment != null && fragment.getContext() != null && shouldSyncContacts(fragment.getContext(), data.getData())) {
                        requestContactsSync(fragment.getContext());
                    }
                    break;
            }
        }
    }

    /**
     * Activity counterpart of the fragment version, with no context check because the activity
     * itself serves as the context.
     */
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CONTACT_PICK:
					activity.startActivityForResult(getEditContactIntent(data.getData()), REQUEST_CONTACT_EDIT);
					break;
				case REQUEST_CONTACT_ADD:
				case REQUEST_CONTACT_EDIT:
                    if (shouldSyncContacts(activity, data.getData())) {
                        requestContactsSync(activity);
                    }
					break;
			}
		}
	}

    /**
     * Name and phone are sent even when null; the finishActivityOnSaveCompleted extra asks the
     * contacts editor to close after saving, so control returns to the caller.
     */
    private Intent getCreateContactIntent() {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, mDisplayName);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mNativeNumber);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        return intent;
    }

    private Intent getEditContactIntent(Uri pickedContactUri) {
        Intent intent = new Intent(Intent.ACTION_EDIT, pickedContactUri);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, mDisplayName);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, mNativeNumber);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        return intent;
    }

	/**
	 * Static because viewing needs no prefill data, only the contact URI.
	 */
	private static Intent getViewContactIntent(Uri pickedContactUri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, pickedContactUri);
		intent.putExtra("finishActivityOnSaveCompleted", true);
		return intent;
	}

    private Intent getPickContactIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    /**
     * A sync is wanted when there was no number to add; otherwise only when the saved contact now
     * holds a number equal to mNativeNumber. The URI's last segment must be the numeric contact
     * id, e.g. a URI ending in /42 gives 42; a non-numeric segment throws NumberFormatException.
     */
    private boolean shouldSyncContacts(Context context, Uri pickedContactUri) {
        boolean shouldSync = TextUtils.isEmpty(mNativeNumber);
        if (!shouldSync) {
            int contactId = Integer.parseInt(pickedContactUri.getLastPathSegment());
            shouldSync = hasContactNumber(context, contactId);
        }
        return shouldSync;
    }

    /**
     * Marks the request manual and expedited so it runs promptly regardless of the auto-sync
     * setting, for the account given by Authenticator on the contacts authority.
     */
    private void requestContactsSync(Context context) {
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(Authenticator.getAccount(context),
                ContactsContract.AUTHORITY, settingsBundle);
        Log.d(TAG, "Contacts sync requested.");
    }

    /**
     * Compares every phone row of the contact with mNativeNumber after normalizing both with the
     * configured country code, so differently formatted forms of one number count as equal.
     * Returns true on the first match and closes the cursor on both paths; no rows or a null
     * cursor give false.
     */
    private boolean hasContactNumber(Context context, int contactId) {
        final ContentResolver cr = context.getContentResolver();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        String[] selectionArgs = {String.valueOf(contactId)};

        final Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, null);
        if (phones != null && phones.moveToFirst()) {
            do {
                String numFromContacts = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                numFromContacts = PhoneNumberVippie.normalizeNumber(numFromContacts, VippieApplication.getSettings().getCoutryCode());
                String number = PhoneNumberVippie.normalizeNumber(mNativeNumber, VippieApplication.getSettings().getCoutryCode());

                if (numFromContacts.equals(number)) {
                    phones.close();
                    return true;
                }
            } while (phones.moveToNext());
        }
        if (phones != null) {
            phones.close();
        }
        return false;
    }

    /**
     * perform shows the create-or-choose dialog; the chosen path then goes through insert, or
     * through pick followed by edit.
     */
    public static class AddOrUpdateContactAction extends AbstractContactAction<AddOrUpdateContactAction> {

        public AddOrUpdateContactAction() {
            super();
        }

        @Override
        public PhoneBookActionsHandler perform(Activity activity) {
            handler.performAddOrUpdate(activity);
            return handler;
        }

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            handler.performAddOrUpdate(fragment);
            return handler;
        }
    }

    /**
     * Goes straight to the insert screen, with no dialog.
     */
    public static class AddNewContactAction extends AbstractContactAction<AddNewContactAction> {

        public AddNewContactAction() {
            super();
        }

        @Override
        public PhoneBookActionsHandler perform(Activity activity) {
            handler.performAddNewContact(activity);
            return handler;
        }

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            handler.performAddNewContact(fragment);
            return handler;
        }
    }

    /**
     * Goes straight to the contact picker; the edit follows once the pick result reaches
     * handleActivityResult.
     */
    public static class UpdateContactAction extends AbstractContactAction<UpdateContactAction> {

        public UpdateContactAction() {
            super();
        }

        @Override
        public PhoneBookActionsHandler perform(Activity activity) {
            handler.performUpdateContact(activity);
            return handler;
        }

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            handler.performUpdateContact(fragment);
            return handler;
        }
    }

    /**
     * Three ways to name the contact to edit; the Contact and long forms both build the URI by
     * appending the id to the contacts content URI.
     */
    public static class EditContactAction extends AbstractContactAction<EditContactAction> {

        private Uri contactUri;

        public EditContactAction(Contact contact) {
            super();
            this.contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getId());
        }

        public EditContactAction(Uri contactUri) {
            super();
            this.contactUri = contactUri;
        }

        public EditContactAction(long contactId) {
            super();
            this.contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        }

        @Override
        public PhoneBookActionsHandler perform(Activity activity) {
            handler.performEditContact(activity, contactUri);
            return handler;
        }

        @Override
        public PhoneBookActionsHandler perform(Fragment fragment) {
            handler.performEditContact(fragment, contactUri);
            return handler;
        }
    }

    /**
     * T is the concrete action type, so each setData call returns it for chaining, e.g. new
     * EditContactAction(id).setData(user).perform(this). The private constructor limits subclasses
     * to the nested classes in this file.
     */
    public static abstract class AbstractContactAction<T extends AbstractContactAction> {
        /**
         * A fresh handler per action instance; setData fills it and perform hands it back to the
         * caller.
         */
        PhoneBookActionsHandler handler = new PhoneBookActionsHandler();

        private AbstractContactAction() {
        }

        @SuppressWarnings("unchecked")
        public T setData(Contact contact) {
            handler.setData(contact);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setData(EventData data) {
            handler.setData(data);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setData(FoundUser foundUser) {
            handler.setData(foundUser);
            return (T) this;
        }

        /**
         * Sets both values directly, with no fallback for null or empty; an empty number later
         * makes any add or edit result trigger a sync.
         */
        @SuppressWarnings("unchecked")
        public T setData(String nativeNumber, String displayName) {
            handler.mNativeNumber = nativeNumber;
            handler.mDisplayName = displayName;
            return (T) this;
        }

        public abstract PhoneBookActionsHandler perform(Activity activity);

        public abstract PhoneBookActionsHandler perform(Fragment fragment);
    }
}
