package unique.packagename.contacts.view;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.CursorAdapter;

/**
 * Contact list adapter that also knows the buddy map: which contacts have a number of the app's
 * account (buddies) and which have a photo the app stored. The map comes from the cursor of
 * ContactsSearchQuery.getBuddyMapCursorLoader.
 */
public abstract class ContactsBaseCursorAdapter extends CursorAdapter {

    private LongSparseArray<ContactPartialViewData> mBuddyMap = new LongSparseArray<ContactPartialViewData>();

    public ContactsBaseCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    /**
     * Rebuilds the buddy map from cursor (which stays open: its loader owns it) and redraws the
     * rows. A null cursor empties the map.
     */
    public void swapBuddyMapCursor(Cursor cursor) {
        LongSparseArray<ContactPartialViewData> map = new LongSparseArray<ContactPartialViewData>();
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                long contactId = cursor.getLong(0);
                ContactPartialViewData data = map.get(contactId);
                if (data == null) {
                    data = new ContactPartialViewData();
                    map.put(contactId, data);
                }
                if (Photo.CONTENT_ITEM_TYPE.equals(cursor.getString(2))) {
                    data.tumbPhotoUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, cursor.getLong(1))
                            .toString();
                }
            }
        }
        mBuddyMap = map;
        notifyDataSetChanged();
    }

    public boolean isBuddyContact(long contactId) {
        return mBuddyMap.get(contactId) != null;
    }

    /**
     * @return what is known of the buddy contactId, or null when it is no buddy
     */
    public ContactPartialViewData getPartialContact(long contactId) {
        return mBuddyMap.get(contactId);
    }
}
