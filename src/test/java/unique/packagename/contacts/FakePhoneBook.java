package unique.packagename.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * The phone book for a test of the older contacts: one contact with one phone row. Queries on
 * contacts/... answer the contact's row, every other query (raw contact entities, data, phones)
 * the phone row with the contact's columns; a column is filled by its name.
 */
public class FakePhoneBook extends ContentProvider {

    private static final Map<String, Object> contact = new HashMap<>();
    private static final Map<String, Object> phone = new HashMap<>();

    /** Installs the contact: its id, lookup key, name, and one phone of the given account type and label. */
    public static void install(long id, String lookupKey, String name, String number, String label, String accountType) {
        contact.clear();
        contact.put("_id", id);
        contact.put("contact_id", id);
        contact.put("lookup", lookupKey);
        contact.put("display_name", name);
        contact.put("starred", 0);
        phone.clear();
        phone.putAll(contact);
        phone.put("_id", id * 100);
        phone.put("data_id", id * 10);
        phone.put("raw_contact_id", id * 100);
        phone.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put("account_type", accountType);
        phone.put("data1", number);
        phone.put("data2", 0);
        phone.put("data3", label);
        Robolectric.setupContentProvider(FakePhoneBook.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Map<String, Object> row = uri.getPathSegments().get(0).equals("contacts") ? contact : phone;
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : row.keySet().toArray(new String[0]));
        MatrixCursor.RowBuilder r = cursor.newRow();
        for (String column : cursor.getColumnNames()) {
            r.add(row.get(column));
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
