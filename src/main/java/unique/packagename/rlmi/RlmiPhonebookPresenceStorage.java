/*
 * Bridges SIP presence and the Android contacts provider. storePresenceInfo writes each known
 * login's presence and status as StatusUpdates rows on a background thread, then refreshes avatar
 * photos on the calling thread. getPresenceInfo reads presence back, either from an aggregated
 * contact or from StatusUpdates by IM handle. Logins are matched to raw contacts and photo data
 * rows through the SYNC1 column. The photo pass removes from the caller's map every login that
 * already has a photo row, so the map passed in is changed.
 */
package unique.packagename.rlmi;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.jalvatra.contacts.ContactForSync;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.features.avatar.AvatarAction;
import unique.packagename.features.profile.IMyProfileEditor;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpStreamRequestAsyncTask;
import unique.packagename.sip.PresenceInfo;

public class RlmiPhonebookPresenceStorage implements IRlmiPresenceStorage {
    private static final String TAG = RlmiPhonebookPresenceStorage.class.getSimpleName();

    private final Context mContext;
    /**
     * Fixed application name, stored as CUSTOM_PROTOCOL on every StatusUpdates row built in
     * getUpdatePresenceContent.
     */
    private final String mAppName;

    public RlmiPhonebookPresenceStorage(Context context) {
        mContext = context;
        mAppName = "YunGO";
    }

    /**
     * No cursor, thread or listener is kept between calls, so there is nothing to free here.
     */
    @Override
    public void release() {
    }

    /**
     * A positive contactId reads the aggregated contact's own presence columns. Zero or a negative
     * id, such as the -1 passed by getUpdatePresenceContent, falls back to a lookup by IM handle.
     */
    @Override
    public PresenceInfo getPresenceInfo(String login, long contactId) {
        return contactId > 0 ? getPresenceInfoByContactId(contactId, login) : getPresenceInfoByLogin(login);
    }

    /**
     * login only supplies the URI of the returned PresenceInfo; presence, status and timestamp all
     * come from the contact row. An id with no row yields the shared NULL_PRESENCE_INFO rather
     * than null.
     */
    private PresenceInfo getPresenceInfoByContactId(long contactId, String login) {
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Cursor cursor = mContext.getContentResolver().query(contactUri, new String[]{ ContactsContract.Contacts.CONTACT_PRESENCE,
                                                                                     ContactsContract.Contacts.CONTACT_STATUS,
                                                                                     ContactsContract.Contacts.CONTACT_STATUS_TIMESTAMP },
                                                            null, null, null);
        // The finally block closes the cursor on the found path, the not-found path and when
        // building the result throws.
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int presence = cursor.getInt(0);
                String status = cursor.getString(1);
                long time = cursor.getLong(2);
                return new PresenceInfo(SipUri.parse(login), translateNativePresenceToSipPresence(presence), status, 0, time);
            } else {
                return RlmiPresenceManager.NULL_PRESENCE_INFO;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Matches StatusUpdates rows whose IM_HANDLE equals the login exactly. When several rows
     * match, only the first one the provider returns is used, and no match yields
     * NULL_PRESENCE_INFO.
     */
    private PresenceInfo getPresenceInfoByLogin(String login) {
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.StatusUpdates.CONTENT_URI,
                                                            new String[]{ ContactsContract.StatusUpdates.PRESENCE,
                                                                          ContactsContract.StatusUpdates.STATUS,
                                                                          ContactsContract.StatusUpdates.STATUS_TIMESTAMP },
                                                            ContactsContract.StatusUpdates.IM_HANDLE + " = ?", new String[]{ login }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int presence = cursor.getInt(0);
                String status = cursor.getString(1);
                long time = cursor.getLong(2);
                return new PresenceInfo(SipUri.parse(login), translateNativePresenceToSipPresence(presence), status, 0, time);
            } else {
                return RlmiPresenceManager.NULL_PRESENCE_INFO;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Order matters: batchUpdatePresence must see the complete map, because updatePhotos removes
     * entries from it. Presence rows are inserted on a separate thread, so they may still be
     * pending when this method returns.
     */
    @Override
    public void storePresenceInfo(Map<String, ? extends PresenceInfo> presences) {
        batchUpdatePresence(presences);
        updatePhotos(presences);
    }

    /**
     * The update list must be built first. getContactForUpdatePhotos deletes from presences every
     * login that already owns a photo data row, leaving only logins without one for
     * getContactForInsertPhotos. Swapping the calls would also put contacts that already have a
     * photo row into the insert list.
     */
    private void updatePhotos(Map<String, ? extends PresenceInfo> presences) {
        Account account = Authenticator.getAccount(mContext);
        ArrayList<ContactForSync> contactForUpdate = getContactForUpdatePhotos(presences, account);
        ArrayList<ContactForSync> contactForInsert = getContactForInsertPhotos(presences, account);
        if (!contactForInsert.isEmpty()) {
            downloadAndSavePhotos(account, contactForInsert, true);
        }
        if (!contactForUpdate.isEmpty()) {
            downloadAndSavePhotos(account, contactForUpdate, false);
        }
    }

    /**
     * Finds this account's raw contacts whose SYNC1 equals a login announcing an avatar change,
     * meaning a timestamp above zero. Each becomes a ContactForSync with the login, the new avatar
     * timestamp and the raw contact id. No photo URI is set, since there is no photo row to
     * replace.
     */
    @NonNull
    private ArrayList<ContactForSync> getContactForInsertPhotos(Map<String, ? extends PresenceInfo> presences, Account account) {
        Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build();

        ArrayList<ContactForSync> contactForInsert = new ArrayList<ContactForSync>();
        List<String> newLoginWithAvatars = new ArrayList<>();
        // The map has already been pruned by getContactForUpdatePhotos, so the IN list holds only
        // logins without a photo row.
        for (Map.Entry<String, ? extends PresenceInfo> entry : presences.entrySet()) {
            if (entry.getValue().getAvatarLastChange() > 0) {
                // logins come from the network, so quotes are escaped for the SQL literal
                newLoginWithAvatars.add(String.valueOf(entry.getKey()).replace("'", "''"));
            }
        }
        Cursor contactCursor = mContext.getContentResolver().query(rawContactUri, new String[]{ ContactsContract.RawContacts._ID,
                                                                                                 ContactsContract.RawContacts.SYNC1 },
                                                                   ContactsContract.RawContacts.SYNC1 + " in ('" + TextUtils.join("','", newLoginWithAvatars) + "')",
                                                                   null, null);
        if (contactCursor != null) {
            while (contactCursor.moveToNext()) {
                String login = contactCursor.getString(1);
                PresenceInfo presenceInfo = presences.get(login);
                if (presenceInfo != null) {
                    ContactForSync contactForSync = new ContactForSync();
                    contactForSync.setLogin(login);
                    contactForSync.setAvatarTimestamp(presenceInfo.getAvatarLastChange());
                    contactForSync.setBuddyRawId(contactCursor.getLong(0));
                    contactForInsert.add(contactForSync);
                }
            }
            contactCursor.close();
        }
        return contactForInsert;
    }

    /**
     * Selects this account's photo data rows whose SYNC1 is one of the logins, reading SYNC2 as
     * the avatar timestamp already stored. Only a strictly newer incoming timestamp queues an
     * update: stored 100 with incoming 150 is queued, while stored 150 with incoming 150 is not.
     */
    @NonNull
    private ArrayList<ContactForSync> getContactForUpdatePhotos(Map<String, ? extends PresenceInfo> presences, Account account) {
        Uri dataUri = ContactsContract.Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build();

        ArrayList<ContactForSync> contactForUpdate = new ArrayList<ContactForSync>();
        // logins come from the network, so quotes are escaped for the SQL literal
        List<String> quotedLogins = new ArrayList<>();
        for (String login : presences.keySet()) {
            quotedLogins.add(String.valueOf(login).replace("'", "''"));
        }
        String where = ContactsContract.Data.MIMETYPE + " = 'vnd.android.cursor.item/photo'";
        where += " AND " + ContactsContract.Data.SYNC1 + " in ('" + TextUtils.join("','", quotedLogins) + "')";

        Cursor dataCursor = mContext.getContentResolver().query(dataUri, new String[]{ ContactsContract.Data.SYNC1,
                                                                                       ContactsContract.Data.SYNC2,
                                                                                       ContactsContract.Data.CONTACT_ID,
                                                                                       ContactsContract.Data.RAW_CONTACT_ID,
                                                                                       ContactsContract.Data._ID },
                                                                where, null, null);
        if (dataCursor != null) {
            while (dataCursor.moveToNext()) {
                String login = dataCursor.getString(0);
                PresenceInfo presenceInfo = presences.get(login);
                if (presenceInfo != null) {
                    long avatarTimestamp = dataCursor.getLong(1);
                    if (avatarTimestamp < presenceInfo.getAvatarLastChange()) {
                        ContactForSync contactForSync = new ContactForSync();
                        contactForSync.setLogin(login);
                        contactForSync.setId(dataCursor.getLong(2));
                        contactForSync.setAvatarTimestamp(presenceInfo.getAvatarLastChange());
                        contactForSync.setBuddyRawId(dataCursor.getLong(3));
                        // Thumbnail and photo URI both point at the same Data row, built from its
                        // _ID, and updatePhoto later receives the thumbnail one. The
                        // ContactForSync id above holds the aggregated CONTACT_ID, not the row id.
                        contactForSync.setThumbnailUri(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataCursor.getInt(4)).toString());
                        contactForSync.setPhotoUri(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataCursor.getInt(4)).toString());
                        contactForUpdate.add(contactForSync);
                    }
                    // The login is dropped whether or not an update was queued, because a photo
                    // row already exists for it. This keeps it out of the insert pass, and the
                    // removal is also seen by the caller of storePresenceInfo.
                    presences.remove(login);
                }
            }
            dataCursor.close();
        }
        return contactForUpdate;
    }

    /**
     * Downloads each login's avatar synchronously, then queues a photo add (for insert) or
     * replacement (for update) on one shared BatchOperation. A non-OK HTTP status queues nothing
     * for that contact. An OK response whose body is null or three bytes or fewer queues a null
     * photo instead. When the login equals the sync account name, the profile avatar and its
     * timestamp are committed too.
     */
    private void downloadAndSavePhotos(Account account, List<ContactForSync> contactForUpdate, boolean forInsert) {
        if (forInsert) {
            Log.d(TAG, "downloadAndSavePhotos for insert");
        } else {
            Log.d(TAG, "downloadAndSavePhotos for update");
        }
        HttpStreamRequestAsyncTask requestAsyncTask = new HttpStreamRequestAsyncTask(mContext);
        BatchOperation batchOperation = new BatchOperation(mContext, mContext.getContentResolver());

        IMyProfileEditor profileEditor = MyProfileProvider.getProfile().edit();

        for (ContactForSync contactForSync : contactForUpdate) {
            Log.d(TAG, "Download photo for sync:" + contactForSync.getLogin());
            final HttpActionResponse httpActionResponse = requestAsyncTask.runInSyncMode(AvatarAction.getDownloadAction(contactForSync.getLogin(), mContext));
            ContactOperations contactOp = ContactOperations.updateExistingContact(mContext, contactForSync.getBuddyRawId(), batchOperation);
            if (HttpActionResponse.Status.OK.equals(httpActionResponse.getStatus())) {
                final byte[] downloadedPhoto = (byte[]) httpActionResponse.getObj();
                if ((downloadedPhoto != null) && (downloadedPhoto.length > 3)) {
                    if (forInsert) {
                        contactOp.addPhoto(downloadedPhoto, contactForSync.getLogin(), contactForSync.getAvatarTimestamp());
                    } else {
                        contactOp.updatePhoto(Uri.parse(contactForSync.getThumbnailUri()), downloadedPhoto, contactForSync.getLogin(), contactForSync.getAvatarTimestamp(), contactForSync.getId());
                    }
                    if (contactForSync.getLogin().equals(account.name)) {
                        final Bitmap bmp = BitmapFactory.decodeByteArray(downloadedPhoto, 0, downloadedPhoto.length);
                        profileEditor.setAvatar(mContext, bmp).setAvatarTimestamp(contactForSync.getAvatarTimestamp()).commit();
                    }
                } else {
                    if (forInsert) {
                        contactOp.addPhoto(null, contactForSync.getLogin(), contactForSync.getAvatarTimestamp());
                    } else {
                        contactOp.updatePhoto(Uri.parse(contactForSync.getThumbnailUri()), null, contactForSync.getLogin(), contactForSync.getAvatarTimestamp(), contactForSync.getId());
                    }
                    if (contactForSync.getLogin().equals(account.name)) {
                        profileEditor.setAvatar(mContext, null).setAvatarTimestamp(contactForSync.getAvatarTimestamp()).commit();
                    }
                }
            }
            // Flushes once five or more operations are pending, bounding each batch. The execute
            // after the loop writes whatever remains, including a batch smaller than five.
            if (batchOperation.size() > 4) {
                batchOperation.execute();
            }
        }
        batchOperation.execute();
    }

    /**
     * Builds one StatusUpdates row per login that has a matching raw contact, dropping the empty
     * ContentValues returned for the rest. Rows are written only when a sync account exists, via
     * bulkInsert on an InsertThread, so this method does not wait for the provider.
     */
    private void batchUpdatePresence(Map<String, ? extends PresenceInfo> presences) {
        ArrayList<ContentValues> batchOperation = new ArrayList<ContentValues>();
        for (Map.Entry<String, ? extends PresenceInfo> entry : presences.entrySet()) {
            ContentValues cv = getUpdatePresenceContent(entry.getKey(), entry.getValue());
            if (cv.size() > 0) {
                batchOperation.add(cv);
            }
        }
        ContentValues[] contents = batchOperation.toArray(new ContentValues[batchOperation.size()]);
        if (Authenticator.hasAccount(mContext)) {
            if (contents.length > 0) {
                new InsertThread(contents).start();
            }
        }
    }

    /**
     * Any SIP code other than online, away or busy, including the offline one, maps to OFFLINE.
     */
    private int translateSipPresenceToNativePresence(int presence) {
        int nativePresence = ContactsContract.StatusUpdates.OFFLINE;
        switch (presence) {
            case ISipPresenceManager.PRESENCE_STATUS_ONLINE:
                nativePresence = ContactsContract.StatusUpdates.AVAILABLE;
                break;
            case ISipPresenceManager.PRESENCE_STATUS_AWAY:
                nativePresence = ContactsContract.StatusUpdates.AWAY;
                break;
            case ISipPresenceManager.PRESENCE_STATUS_BUSY:
                nativePresence = ContactsContract.StatusUpdates.DO_NOT_DISTURB;
                break;
        }
        return nativePresence;
    }

    /**
     * Native values without a case, such as IDLE or INVISIBLE, keep the PRESENCE_STATUS_OFFLINE
     * default.
     */
    private int translateNativePresenceToSipPresence(int presence) {
        int sipPresence = ISipPresenceManager.PRESENCE_STATUS_OFFLINE;
        switch (presence) {
            case ContactsContract.StatusUpdates.AWAY:
                sipPresence = ISipPresenceManager.PRESENCE_STATUS_AWAY;
                break;
            case ContactsContract.StatusUpdates.AVAILABLE:
                sipPresence = ISipPresenceManager.PRESENCE_STATUS_ONLINE;
                break;
            case ContactsContract.StatusUpdates.DO_NOT_DISTURB:
                sipPresence = ISipPresenceManager.PRESENCE_STATUS_BUSY;
                break;
            case ContactsContract.StatusUpdates.OFFLINE:
                sipPresence = ISipPresenceManager.PRESENCE_STATUS_OFFLINE;
                break;
        }
        return sipPresence;
    }


    /**
     * Runs one RawContacts query per login, with no account filter, to find a raw contact whose
     * SYNC1 equals it. Without one, the ContentValues stays empty and the caller skips it. The IM
     * handle is copied from SYNC1, and the protocol fields name the custom protocol and the sync
     * account.
     */
    private ContentValues getUpdatePresenceContent(String uri, PresenceInfo presenceInfo) {
        ContentValues cv = new ContentValues();
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ ContactsContract.RawContacts.SYNC1 },
                                                            ContactsContract.RawContacts.SYNC1 + " = ?", new String[]{ uri }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    cv.put(ContactsContract.StatusUpdates.IM_HANDLE, cursor.getString(0));
                    cv.put(ContactsContract.StatusUpdates.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
                    cv.put(ContactsContract.StatusUpdates.IM_ACCOUNT, Authenticator.getAccount(mContext).name);
                    cv.put(ContactsContract.StatusUpdates.CUSTOM_PROTOCOL, mAppName);

                    // A presence status of 0 leaves PRESENCE out of the row.
                    if (presenceInfo.getPresenceStatus() != 0) {
                        cv.put(ContactsContract.StatusUpdates.PRESENCE, translateSipPresenceToNativePresence(presenceInfo.getPresenceStatus()));
                    }
                    String status = null;
                    if (presenceInfo.getPresenceText() != null) {
                        status = presenceInfo.getPresenceText();
                        cv.put(ContactsContract.StatusUpdates.STATUS, status);
                    }
                    // When a timestamp arrives without new text, the status stored for the login
                    // is rewritten so it differs from itself. No stored text gives a single space,
                    // "Lunch" becomes "Lunch ", and "Lunch " becomes "Lunch", so repeated
                    // timestamp-only updates alternate between the two forms.
                    if (presenceInfo.getPresenceTimestamp() > 0) {
                        cv.put(ContactsContract.StatusUpdates.STATUS_TIMESTAMP, presenceInfo.getPresenceTimestamp());
                        if (status == null) {
                            status = getPresenceInfo(uri, -1).getPresenceText();
                            if (status == null) {
                                cv.put(ContactsContract.StatusUpdates.STATUS, " ");
                            } else {
                                if (status.equals(status.trim())) {
                                    cv.put(ContactsContract.StatusUpdates.STATUS, status + " ");
                                } else {
                                    cv.put(ContactsContract.StatusUpdates.STATUS, status.trim());
                                }
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return cv;
    }

    /**
     * Performs the provider bulkInsert off the calling thread; each started thread inserts the one
     * array it was given and then ends.
     */
    private class InsertThread extends Thread {
        private final ContentValues[] mOperations;

        public InsertThread(ContentValues[] operations) {
            this.mOperations = operations;
        }

        @Override
        public void run() {
            int rowsCount = mContext.getContentResolver().bulkInsert(ContactsContract.StatusUpdates.CONTENT_URI,
                                                                     mOperations);
            Log.d(TAG, "batchUpdatePresence rows count:" + rowsCount);
        }
    }
}
