/*
 * Finds the raw contacts of the app's account whose SOURCE_ID equals the account name. For each
 * one it queues either an update of the existing photo row or an insert of a new photo row, then
 * runs the whole batch at once. The bitmap is compressed to JPEG once, and the same bytes go to
 * every matching raw contact. Nothing is written when there is no account or the query yields no
 * cursor.
 */
package unique.packagename.contacts.operations;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.ByteArrayOutputStream;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.sync.BatchOperation;

/**
 * Puts the user's own new avatar on the user's own contact of the app's account (the raw contact
 * whose SOURCE_ID is the account's login), so the phone book shows it at once.
 */
public class MyContactChange {

    /**
     * @param photo the new avatar, or null when it was deleted
     */
    public void findAndUpdateMyContact(Context context, Bitmap photo, long avatarTimestamp) {
        Account account = Authenticator.getAccount(context);
        if (account == null) {
            return;
        }
        // photoBytes stays null for a deleted avatar, so the picture is cleared while the login
        // and timestamp are still written.
        byte[] photoBytes = null;
        if (photo != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            photoBytes = out.toByteArray();
        }
        // Passing the account name and type as query parameters limits the rows to this account.
        Uri rawContactsUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
        // Column 0 is the raw contact id and column 1 its aggregated contact id, read by index
        // below.
        Cursor raw = context.getContentResolver().query(rawContactsUri,
                new String[]{RawContacts._ID, RawContacts.CONTACT_ID}, RawContacts.SOURCE_ID + "=?",
                new String[]{account.name}, null);
        if (raw == null) {
            return;
        }
        BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
        try {
            while (raw.moveToNext()) {
                long rawContactId = raw.getLong(0);
                long contactId = raw.getLong(1);
                ContactOperations operations = ContactOperations.updateExistingContact(context, rawContactId,
                        batchOperation);
                // When a raw contact has more than one photo row, only the first one found is
                // updated. The value -1 means none was found, which leads to an insert.
                long photoRowId = findPhotoRow(context, rawContactId);
                if (photoRowId > 0) {
                    operations.updatePhoto(ContentUris.withAppendedId(Data.CONTENT_URI, photoRowId), photoBytes,
                            account.name, avatarTimestamp, contactId);
                } else {
                    operations.addPhoto(photoBytes, account.name, avatarTimestamp);
                }
            }
        } finally {
            // The cursor is closed before the batch runs, even when building an operation throws.
            raw.close();
        }
        // When no raw contact matched, nothing was queued.
        batchOperation.execute();
    }

    /**
     * Returns -1 when the query yields no cursor or no photo row.
     */
    private long findPhotoRow(Context context, long rawContactId) {
        long id = -1;
        Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data._ID},
                Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[]{String.valueOf(rawContactId), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
                null);
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
        }
        return id;
    }
}
