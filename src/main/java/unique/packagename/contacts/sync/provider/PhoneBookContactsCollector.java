/*
 * Reads every phone and custom-mimetype data row from the contacts provider once, at creation, and
 * groups the rows into PhoneBookContact objects. The static factory runs the single query. Rows
 * arrive sorted by contact id, so consecutive rows with the same id go to one contact, which is
 * kept both in a list in query order and in a map by id. The other methods filter that snapshot
 * without querying again: non-PBX contacts, contacts with a foreign number not matched by an
 * own-account phone row, and non-PBX contacts with a number that has no foreign row.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collecting All phone contacts!
 */
class PhoneBookContactsCollector {

    /**
     * Both collections hold the same objects; the list keeps query order and the map gives lookup
     * by contact id.
     */
    List<PhoneBookContact> contactsArray = new ArrayList<>();
    Map<Integer, PhoneBookContact> contactsByIdMap = new HashMap<>();

    /**
     * The only way to get a filled collector; a null cursor leaves it empty, so isEmpty returns
     * true.
     */
    public static PhoneBookContactsCollector newInstanceWithAllContact(Context context, Account account){
        PhoneBookContactsCollector bookDump = new PhoneBookContactsCollector();
        bookDump.fetchAllNativePhones(context, account);
        return bookDump;
    }

    /**
     * Registers each contact in both collections so the list and map stay in step.
     */
    private PhoneBookContact newContact(Integer contactId, String contactDisplayName) {
        PhoneBookContact contact = new PhoneBookContact(contactId, contactDisplayName);
        contactsArray.add(contact);
        contactsByIdMap.put(contactId, contact);

        return contact;
    }

    private void fetchAllNativePhones(Context context, Account account) {
        // The six placeholders are bound in order to the six mimetypes. Sorting by CONTACT_ID lets
        // the loop group rows by watching for the id to change. Unsorted rows would create a new
        // contact each time the id switched back, and the map would keep only the last one.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.LABEL,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.RawContacts.ACCOUNT_TYPE,
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data._ID
                },
                ContactsContract.Data.MIMETYPE + " IN (?,?,?,?,?,?)",
                new String[]{
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        "vnd.android.cursor.item/vnd.com.fortis.yungo.phone",
                        "vnd.android.cursor.item/vnd.com.fortis.yungo.phone.out",
                        "vnd.android.cursor.item/vnd.com.fortis.yungo.video",
                        "vnd.android.cursor.item/vnd.com.fortis.yungo.message.out",
                        "vnd.android.cursor.item/vnd.com.fortis.yungo.message"},
                ContactsContract.Data.CONTACT_ID);
        if (cursor != null) {
            int lastId = -1;
            PhoneBookContact contact = null;
            try {
                while (cursor.moveToNext()) {
                    // Column indices follow the projection order: 6 is the account type and 7 the
                    // mimetype.
                    final String type = cursor.getString(6);
                    // The skip comes before the id check, so a contact whose rows are all of this
                    // account type is never created.
                    if ("vnd.sec.contact.sim".equals(type)) {
                        // Skipping SIM contacts
                        continue;
                    }
                    final String mimetype = cursor.getString(7);

                    // lastId starts at -1, so the first kept row always opens a contact before
                    // addPhone is called on it.
                    if (lastId != cursor.getInt(0)) {
                        lastId = cursor.getInt(0);
                        contact = newContact(lastId, cursor.getString(5));
                    }
                    // Passes number (2), type (3), label (4), mimetype, account type (6), data row
                    // id (8) and raw contact id (1), in the order addPhone expects.
                    contact.addPhone(
                            account,
                            cursor.getString(2),
                            cursor.getInt(3),
                            cursor.getString(4),
                            mimetype,
                            cursor.getString(6),
                            cursor.getLong(8),
                            cursor.getInt(1));

                }

            } finally {
                // Runs even if reading a row throws, so the cursor is always released.
                cursor.close();
            }

        }
    }

    @NonNull
    public List<PhoneBookContact> getAllContacts() {
        // Returns the internal list itself, so changes made by a caller affect this collector.
        return contactsArray;
    }

    @NonNull
    public List<PhoneBookContact> getAllNativeContacts() {
        List<PhoneBookContact> nativeContacts = new ArrayList<>();
        for (PhoneBookContact contact : contactsArray) {
            if (!contact.isPbxContact()) {
                nativeContacts.add(contact);
            }
        }
        return nativeContacts;
    }

    @NonNull
    public List<PhoneBookContact> getNoMatchedNativeNumbers(){
        List<PhoneBookContact> foundContacts = new ArrayList<>();

        for (PhoneBookContact contact:contactsArray) {
            for (Map.Entry<String, PhoneBookContact.PhoneIds> phone:contact.getPhonesMap().entrySet()){
                if (phone.getValue().getForeignId() > -1
                        && phone.getValue().getOurId() == -1 ) {
                    foundContacts.add(contact);
                    break;
                }

            }

        }
        return foundContacts;
    }

    @NonNull
    public List<PhoneBookContact> getNoPairedNativeNumbers(){
        List<PhoneBookContact> foundContacts = new ArrayList<>();
        for (PhoneBookContact contact:contactsArray ) {
            if (!contact.isPbxContact()) {
                for (Map.Entry<String, PhoneBookContact.PhoneIds> phone : contact.getPhonesMap().entrySet()) {
                    if (phone.getValue().getForeignId() == -1) {
                        foundContacts.add(contact);
                        break;
                    }
                }
            }
        }

        return foundContacts;
    }

    public boolean isEmpty() {
        return contactsArray.isEmpty();
    }

    /**
     * The key is an Integer to match the map; an id that was not collected returns null.
     */
    public PhoneBookContact getContactById(Integer contactId) {
        return contactsByIdMap.get(contactId);
    }
}
