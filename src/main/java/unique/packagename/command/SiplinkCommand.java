/*
 * Handles SIPLINK_COMMAND text that adds, deletes, blocks or unblocks contact phone numbers for
 * the app's contacts account. processCommand acts only when that account exists and has a nonempty
 * sync marker in its user data. process splits the text into a lowercased type and JSON data, then
 * dispatches on "contacts add" or "contacts del". Phone deltas are matched to existing contacts
 * and turned into contact operations, queued on one BatchOperation and executed once per call.
 * Each block state change runs its own batch.
 */
package unique.packagename.command;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.contacts.ContactsDAO;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.contacts.sync.provider.PhoneBookContact;

public class SiplinkCommand implements ICommand{
    private static final String TAG = SiplinkCommand.class.getSimpleName();
    public static final String SIPLINK_COMMAND_PREFIX = "SIPLINK_COMMAND";
    private static final String COMMAND_ADD_CONTACT = "contacts add";
    private static final String COMMAND_DEL_CONTACT = "contacts del";

    @Override
    public boolean matchTo(String cmd){
        // Only the prefix is checked, and a null cmd throws.
        return cmd.startsWith(SIPLINK_COMMAND_PREFIX);
    }

    @Override
    public void processCommand(final Context context, final String userInfo, final String cmd){
        Account account = Authenticator.getAccount(context);
        if(account != null) {
            AccountManager am = AccountManager.get(context);
            // The command is dropped without notice unless this user data value is nonempty.
            String isContactsSynced = am.getUserData(account, "com.norvilia.yungo.CONTACTS_FINISHED_SYNC");
            if(!TextUtils.isEmpty(isContactsSynced)) {
                process(context, account, cmd);
            }
        }
    }

    // accepts "SIPLINK_COMMAND:<type>:<data>" or "<type>:<data>"
    private void process(Context context, Account account, String cmd){
        String cmdType = null, cmdData = null;
        if(cmd.startsWith(SIPLINK_COMMAND_PREFIX) ){
            // With the prefix, the type sits between the first and second colons. For example,
            // "SIPLINK_COMMAND:contacts add:{...}" gives the type "contacts add" and the data
            // "{...}". Colons inside the data survive, because only the first two are used.
            int sep = cmd.indexOf(":"),
                sep2 = cmd.indexOf(":", sep+1);

            if(sep > 0 && sep2 > 0) {
                cmdType = cmd.substring(sep+1, sep2).trim().toLowerCase();
                cmdData = cmd.substring(sep2+1);
            }
        }
        else{
            // Without the prefix, the first colon splits type from data. For example, " Contacts
            // Del :{...}" is trimmed and lowercased to "contacts del".
            int sep = cmd.indexOf(":");
            if(sep > 0){
                cmdType = cmd.substring(0, sep).trim().toLowerCase();
                cmdData = cmd.substring(sep+1);
            }
        }
        // Stops here when a separator is missing or the type or data is empty. An unknown type
        // falls through the switch and does nothing.
        if(TextUtils.isEmpty(cmdType) || TextUtils.isEmpty(cmdData))
            return;

        switch (cmdType) {
            case COMMAND_ADD_CONTACT:
                processAddContact(context, account, cmdData);
                break;
            case COMMAND_DEL_CONTACT:
                processDelContact(context, account, cmdData);
                break;
        }
    }

    private void processAddContact(Context context, Account account, String cmd){
        // A JSONException at any step skips the remaining steps of this command and is only
        // logged.
        try {
            JSONObject o = new JSONObject(cmd);
            List<PhoneBookContact.PhoneDelta> phones = PhoneBookContact.parseDeltaContacts(PhoneBookContact.PhoneDelta.Type.ADD, new JSONObject(cmd));
            // Deltas are applied only when the object has a phones key. The blocked and unblocked
            // keys are handled independently, so one command can do all three.
            if(!phones.isEmpty()){
                if(o.has("phones")) {
                    updateContactsNumbers(context, account, phones);
                }
            }

            if(o.has("blocked") ){
                processBlockUnblockContact(context, o.getString("blocked"), true);
            }

            if(o.has("unblocked") ){
                processBlockUnblockContact(context, o.getString("unblocked"), false);
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }

    private void processBlockUnblockContact(Context context, String number, boolean block) throws JSONException {
        ContactsDAO contactsDAO = (ContactsDAO)ContactsDAOProvider.getProvider();
        Contact contact = contactsDAO.readPartialDataByPhone(number, "", true);
        if(contact != null){
            Phone buddyPhone = contact.getFirstBuddyPhone();
            if(buddyPhone!=null) {
                // Only a change of state writes anything: an unblock clears a set flag, and a
                // block sets a clear one.
                if(buddyPhone.isContactBlockedYou() && !block) {
                    updateContactBlockState(context, contact, false);
                }
                if(!buddyPhone.isContactBlockedYou() && block) {
                    updateContactBlockState(context, contact, true);
                }
            }
        }

    }

    private void updateContactBlockState(Context context, Contact contact, boolean block) {
        // Each block change gets its own batch, executed immediately.
        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        ContactOperations contactOp = ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation);
        contactOp.updateContactBlockYourPhone(contact.getFirstBuddyPhone(), block, contact);
        batchOperation.execute();
    }

    private void processDelContact(Context context, Account account, String cmd){
        try {
            // Deltas are parsed with type DEL. A JSON error is logged, and nothing is applied.
            List<PhoneBookContact.PhoneDelta> phones = PhoneBookContact.parseDeltaContacts(PhoneBookContact.PhoneDelta.Type.DEL, new JSONObject(cmd));
            if(!phones.isEmpty())
                updateContactsNumbers(context, account, phones);
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
    }

    private void updateContactsNumbers(Context context, Account account, List<PhoneBookContact.PhoneDelta> phones) {
        // All deltas share one batch, executed once after the loop. A delta with no matching
        // contact is only logged.
        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        for (PhoneBookContact.PhoneDelta phoneDelta : phones) {
            Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(phoneDelta.getNumber(), true);
            if (contact != null) {
                switch (phoneDelta.getType()){
                    case ADD:
                        addContactPhones(context, account, batchOperation, phoneDelta, contact);
                        break;
                    case DEL:
                        delContactPhones(context, account, batchOperation, phoneDelta, contact);
                        break;
                }
            }
            else Log.d(TAG, "Cannot found matched contact to:"+phoneDelta);
        }
        batchOperation.execute();
    }

    private void addContactPhones(Context context, Account account, BatchOperation batchOperation,
                                  PhoneBookContact.PhoneDelta phoneDelta, Contact contact) {
        for (Phone phone : contact.getPhones()) {
            // Only an external phone whose normalized number equals the delta number receives
            // buddy data, and the loop stops at the first such match.
            if (phone.getNormalizedNumber().equals(phoneDelta.getNumber()) && phone.isExternal()) {
                ContactOperations opInsert;
                // A positive buddy raw id means rows are added to the existing buddy raw contact.
                // Otherwise a new raw contact is created from the delta's login and number.
                if (contact.getBuddyRawId() > 0) {
                    Log.d(TAG, "add buddy phone to contact (buddy exist):"+contact+" number:"+phoneDelta);
                    opInsert = ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation);
                } else {
                    Log.d(TAG, "add buddy phone to contact (new buddy):"+contact+" number:"+phoneDelta);
                    opInsert = ContactOperations.createNewContact(account, phoneDelta.getLogin(), phoneDelta.getNumber(), true, batchOperation);
                }
                opInsert.addName(contact.getDisplayName());
                // The delta number is stored with a leading plus, while the phone's own number,
                // type and type name are kept as they are.
                opInsert.addPhone("+" + phoneDelta.getNumber(), phone.getNumber(), phone.getType(), phoneDelta.getLogin(), false);
                opInsert.addFreeActions(phoneDelta.getLogin(), phone.getNumber(), "+" + phoneDelta.getNumber(), phone.getType(), phone.getTypeName());
                opInsert.addPayActions(phone.getNumber(), "+" + phoneDelta.getNumber(), phone.getType(), phone.getTypeName());
                for (Long rawId : contact.getForeignRawIds()) {
                    opInsert.addAgregationRule(rawId);
                }
                break;
            }
        }
    }

    private void delContactPhones(Context context, Account account, BatchOperation batchOperation,
                                  PhoneBookContact.PhoneDelta phoneDelta, Contact contact) {
        // Counts the non-external phones. The count decides whether to delete only this phone's
        // data rows or the whole buddy raw contact.
        int countBuddyPhones = 0;
        for(Phone phone : contact.getPhones())
            if(!phone.isExternal())
                countBuddyPhones++;

        for (Phone phone : contact.getPhones()) {
            if (phone.getNormalizedNumber().equals(phoneDelta.getNumber())) {
                // With more than one non-external phone, only the matching phone's data rows are
                // deleted. With exactly one, the whole buddy raw contact is deleted. With none,
                // nothing is queued. For example, two buddy phones plus one external phone give a
                // count of 2.
                if (countBuddyPhones > 1) {
                    Log.d(TAG, "del buddy phone for contact:"+contact+" number:"+phoneDelta);
                    buildDelOperationsForPhone(context, account, batchOperation, phoneDelta, contact);
                }
                else if(countBuddyPhones ==1){
                    Log.d(TAG, "del buddy contact with phones:"+contact+" number:"+phoneDelta);
                    Uri rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contact.getBuddyRawId());
                    ContentProviderOperation.Builder builder = ContactOperations.newDeleteCpo(rawContactUri);
                    batchOperation.add(builder.build());
                }
                else Log.d(TAG, "Cannot found matched phone to:" + phoneDelta+" on contact:"+contact);
                // Stops at the first phone matching the delta number, whether it is external or
                // not.
                break;
            }
        }
    }


    private void buildDelOperationsForPhone(Context context, Account account, BatchOperation batchOperation,
                                            PhoneBookContact.PhoneDelta phoneDelta, Contact contact) {
        // The account name and type query parameters limit the query to this account's data.
        Uri uri = ContactsContract.Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                .build();
        String[] projection = {ContactsContract.RawContacts._ID};
        // Matching rows must hold the delta login in data_sync1, belong to the contact's aggregate
        // id and have one of the listed phone or action mime types.
        String selection = "data_sync1=? AND contact_id=? AND mimetype IN "
                +"('vnd.android.cursor.item/phone_v2','vnd.android.cursor.item/vnd.com.fortis.yungo.phone',"
                +"'vnd.android.cursor.item/vnd.com.fortis.yungo.phone.out','vnd.android.cursor.item/vnd.com.fortis.yungo.video',"
                +"'vnd.android.cursor.item/vnd.com.fortis.yungo.message.out','vnd.android.cursor.item/vnd.com.fortis.yungo.message')";
        String[] selectionArgs = {phoneDelta.getLogin(), Long.toString(contact.getId())};
        Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        if(c != null){
            while (c.moveToNext()) {
                // On the Data URI the _id column is the data row id, so each delete removes one
                // Data row.
                int rawContactId = c.getInt(0);
                Uri delUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, rawContactId);
                batchOperation.add(ContactOperations.newDeleteCpo(delUri).build());
            }
            c.close();
        }
    }
}
