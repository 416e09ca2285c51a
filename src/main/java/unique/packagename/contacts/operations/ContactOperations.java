package unique.packagename.contacts.operations;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import unique.packagename.R;
import unique.packagename.contacts.sync.BatchOperation;

/**
 * Queues the writes of one raw contact of the app's account in a BatchOperation (nothing is
 * written before BatchOperation.execute()).
 *
 * What the rows hold, as ContactsDAO, the sync providers and the screens opened from a contact
 * row read them back:
 * - raw contact: SOURCE_ID the buddy's login, SYNC1 the number or e-mail it was created for;
 * - phone row: NUMBER the number as the phone book shows it; an app number has TYPE_CUSTOM and the
 *   label "YunGO:login", followed by ":A" when the user blocked the buddy, ":B" when the buddy
 *   blocked the user and ":C" for both; SYNC1 the login, SYNC2 the number in "+" form, SYNC3 the
 *   phone book type of the number;
 * - action rows (the five vnd.com.fortis.yungo mimetypes, shown by the phone book through
 *   res/xml/contacts.xml): DATA1 the phone book number, DATA2 the action, DATA3 the number shown
 *   under it, DATA4 the login (none for paid actions), DATA5 the type, DATA6 the type label,
 *   DATA7 the number in "+" form; SYNC1 the login, SYNC2 the "+" number;
 * - photo row: SYNC1 the login, SYNC2 the avatar timestamp it was downloaded for.
 */
public class ContactOperations {

    public static final String MIMETYPE_FREE_CALL = "vnd.android.cursor.item/vnd.com.fortis.yungo.phone";
    public static final String MIMETYPE_PAY_CALL = "vnd.android.cursor.item/vnd.com.fortis.yungo.phone.out";
    public static final String MIMETYPE_FREE_VIDEO = "vnd.android.cursor.item/vnd.com.fortis.yungo.video";
    public static final String MIMETYPE_FREE_MESSAGE = "vnd.android.cursor.item/vnd.com.fortis.yungo.message";
    public static final String MIMETYPE_PAY_MESSAGE = "vnd.android.cursor.item/vnd.com.fortis.yungo.message.out";

    /** Label prefix of the app's phone numbers. */
    public static final String BUDDY_LABEL = "YunGO";

    /**
     * Read from an action row opened by the phone book: 0 contact id, 1 login, 2 number, 3 raw
     * contact id, 4 phone type, 5 type label.
     */
    public static final String[] BUDDY_CONTACT_PROJECTION = {Data.CONTACT_ID, Data.DATA4, Data.DATA7,
            Data.RAW_CONTACT_ID, Data.DATA5, Data.DATA6};

    private final Context mContext;
    private final BatchOperation mBatchOperation;
    private final boolean mIsSyncOperation;
    private final long mRawContactId;
    private final int mBackReference;
    private final boolean mIsNewContact;

    private ContactOperations(Context context, long rawContactId, int backReference, boolean isNewContact,
            boolean isSyncOperation, BatchOperation batchOperation) {
        mContext = context;
        mRawContactId = rawContactId;
        mBackReference = backReference;
        mIsNewContact = isNewContact;
        mIsSyncOperation = isSyncOperation;
        mBatchOperation = batchOperation;
    }

    /**
     * Queues a new raw contact of account for the buddy login; the rows added next belong to it.
     */
    public static ContactOperations createNewContact(Account account, String login, String syncKey,
            boolean isSyncOperation, BatchOperation batchOperation) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, account.name);
        values.put(RawContacts.ACCOUNT_TYPE, account.type);
        values.put(RawContacts.SOURCE_ID, login);
        values.put(RawContacts.SYNC1, syncKey);
        int backReference = batchOperation.size();
        batchOperation.add(newInsertCpo(RawContacts.CONTENT_URI, isSyncOperation)
                .withYieldAllowed(true)
                .withValues(values).build());
        return new ContactOperations(batchOperation.getContext(), -1, backReference, true, isSyncOperation,
                batchOperation);
    }

    /**
     * Adds rows to, or changes rows of, the existing raw contact rawContactId.
     */
    public static ContactOperations updateExistingContact(Context context, long rawContactId,
            BatchOperation batchOperation) {
        return new ContactOperations(context, rawContactId, 0, false, true, batchOperation);
    }

    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri) {
        return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri, true))
                .withYieldAllowed(true);
    }

    public void addName(String displayName) {
        if (!TextUtils.isEmpty(displayName)) {
            ContentValues values = new ContentValues();
            values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            values.put(StructuredName.DISPLAY_NAME, displayName);
            addInsertOp(values);
        }
    }

    /**
     * A contact without first and last name is named by its login.
     */
    public void addName(String firstName, String lastName, String login) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            values.put(StructuredName.DISPLAY_NAME, login);
        } else {
            values.put(StructuredName.GIVEN_NAME, firstName);
            values.put(StructuredName.FAMILY_NAME, lastName);
        }
        addInsertOp(values);
    }

    public void addEmail(String email) {
        if (!TextUtils.isEmpty(email)) {
            ContentValues values = new ContentValues();
            values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            values.put(Email.ADDRESS, email);
            values.put(Email.TYPE, Email.TYPE_OTHER);
            addInsertOp(values);
        }
    }

    public void addCountry(String city, String country) {
        if (!TextUtils.isEmpty(city) || !TextUtils.isEmpty(country)) {
            ContentValues values = new ContentValues();
            values.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
            values.put(StructuredPostal.CITY, city);
            values.put(StructuredPostal.COUNTRY, country);
            values.put(StructuredPostal.TYPE, StructuredPostal.TYPE_OTHER);
            addInsertOp(values);
        }
    }

    /**
     * @param groupId the server's id of the group, kept as the group's SOURCE_ID
     */
    public void addGroupMember(int groupId) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        values.put(GroupMembership.GROUP_SOURCE_ID, String.valueOf(groupId));
        addInsertOp(values);
    }

    /**
     * @param number the number in "+" form
     * @param originalNumber the number as the phone book holds it
     * @param isExternal true for a plain phone number, false for a number with an app account
     */
    public void addPhone(String number, String originalNumber, int type, String login, boolean isExternal) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, originalNumber);
        if (isExternal) {
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
        } else {
            values.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
            values.put(ContactsContract.CommonDataKinds.Phone.LABEL, buildBuddyLabel(login, false, false));
        }
        values.put(Data.SYNC1, login);
        values.put(Data.SYNC2, number);
        values.put(Data.SYNC3, String.valueOf(type));
        addInsertOp(values);
    }

    /**
     * Free call, video call and message rows of an app number.
     */
    public void addFreeActions(String login, String originalNumber, String number, int type, String label) {
        addActionRow(MIMETYPE_FREE_CALL, R.string.contacts_action_free_call, login, originalNumber, number, type, label);
        addActionRow(MIMETYPE_FREE_VIDEO, R.string.contacts_action_free_video, login, originalNumber, number, type, label);
        addActionRow(MIMETYPE_FREE_MESSAGE, R.string.contacts_action_free_message, login, originalNumber, number, type,
                label);
    }

    /**
     * Paid call and message rows of a number.
     */
    public void addPayActions(String originalNumber, String number, int type, String label) {
        addActionRow(MIMETYPE_PAY_CALL, R.string.contacts_action_pay_call, null, originalNumber, number, type, label);
        addActionRow(MIMETYPE_PAY_MESSAGE, R.string.contacts_action_pay_message, null, originalNumber, number, type,
                label);
    }

    public void addPayActions(Phone phone) {
        addPayActions(phone.getNumber(), phone.getNumber(), phone.getType(), phone.getTypeName());
    }

    private void addActionRow(String mimetype, int actionRes, String login, String originalNumber, String number,
            int type, String label) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, mimetype);
        values.put(Data.DATA1, originalNumber);
        values.put(Data.DATA2, mContext.getString(actionRes));
        values.put(Data.DATA3, originalNumber);
        values.put(Data.DATA4, login);
        values.put(Data.DATA5, type);
        values.put(Data.DATA6, label);
        values.put(Data.DATA7, number);
        values.put(Data.SYNC1, login);
        values.put(Data.SYNC2, number);
        addInsertOp(values);
    }

    /**
     * @param photo the image, or null for a contact without avatar (the row keeps the timestamp)
     */
    public void addPhoto(byte[] photo, String login, long avatarTimestamp) {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(Photo.PHOTO, photo);
        values.put(Data.SYNC1, login);
        values.put(Data.SYNC2, String.valueOf(avatarTimestamp));
        addInsertOp(values);
        mBatchOperation.addUpdateImageLoaderOp(getRawContactUriString(), -1L);
    }

    /**
     * @param uri the photo data row
     * @param contactId the aggregated contact, whose cached pictures are dropped after the write
     */
    public void updatePhoto(Uri uri, byte[] photo, String login, long avatarTimestamp, long contactId) {
        ContentValues values = new ContentValues();
        values.put(Photo.PHOTO, photo);
        values.put(Data.SYNC1, login);
        values.put(Data.SYNC2, String.valueOf(avatarTimestamp));
        addUpdateOp(uri, values);
        mBatchOperation.addUpdateImageLoaderOp(getRawContactUriString(), contactId);
    }

    public void updateName(Uri uri, String existingFirstName, String firstName, String existingLastName,
            String lastName, String login) {
        if (!TextUtils.equals(existingFirstName, firstName) || !TextUtils.equals(existingLastName, lastName)) {
            ContentValues values = new ContentValues();
            if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                values.putNull(StructuredName.GIVEN_NAME);
                values.putNull(StructuredName.FAMILY_NAME);
                values.put(StructuredName.DISPLAY_NAME, login);
            } else {
                values.put(StructuredName.GIVEN_NAME, firstName);
                values.put(StructuredName.FAMILY_NAME, lastName);
                values.putNull(StructuredName.DISPLAY_NAME);
            }
            addUpdateOp(uri, values);
        }
    }

    public void updateEmail(Uri uri, String existingEmail, String email) {
        if (!TextUtils.equals(existingEmail, email)) {
            ContentValues values = new ContentValues();
            values.put(Email.ADDRESS, email);
            addUpdateOp(uri, values);
        }
    }

    public void updatePostal(Uri uri, String existingCity, String existingCountry, String city, String country) {
        if (!TextUtils.equals(existingCity, city) || !TextUtils.equals(existingCountry, country)) {
            ContentValues values = new ContentValues();
            values.put(StructuredPostal.CITY, city);
            values.put(StructuredPostal.COUNTRY, country);
            addUpdateOp(uri, values);
        }
    }

    /**
     * Marks the app number phone as blocked (or unblocked) by the user; the phone object of the
     * shown contact takes the new state at once.
     */
    public void updateBlockPhone(Phone phone, boolean isBlocked, Contact contact) {
        phone.setIsBlocked(isBlocked);
        updateBuddyLabel(phone);
    }

    /**
     * Marks that the buddy of phone blocked (or unblocked) the user.
     */
    public void updateContactBlockYourPhone(Phone phone, boolean isBlocked, Contact contact) {
        phone.setContactBlockedYou(isBlocked);
        updateBuddyLabel(phone);
    }

    private void updateBuddyLabel(Phone phone) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.LABEL,
                buildBuddyLabel(phone.getLogin(), phone.isBlocked(), phone.isContactBlockedYou()));
        mBatchOperation.add(ContentProviderOperation
                .newUpdate(addCallerIsSyncAdapterParameter(Data.CONTENT_URI, mIsSyncOperation))
                .withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + Data.SYNC1 + "=?",
                        new String[]{String.valueOf(mRawContactId),
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone.getLogin()})
                .withValues(values).build());
    }

    private static String buildBuddyLabel(String login, boolean hidden, boolean blockedYou) {
        if (TextUtils.isEmpty(login)) {
            return BUDDY_LABEL;
        }
        String label = BUDDY_LABEL + ":" + login;
        if (hidden && blockedYou) {
            label += ":C";
        } else if (hidden) {
            label += ":A";
        } else if (blockedYou) {
            label += ":B";
        }
        return label;
    }

    /**
     * Joins this raw contact with the phone book's raw contact rawContactId into one contact.
     */
    public void addAgregationRule(Long rawContactId) {
        if (rawContactId == null || rawContactId <= 0) {
            return;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(AggregationExceptions.CONTENT_URI)
                .withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
                .withValue(AggregationExceptions.RAW_CONTACT_ID2, rawContactId);
        if (mIsNewContact) {
            builder.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, mBackReference);
        } else {
            builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, mRawContactId);
        }
        mBatchOperation.add(builder.build());
    }

    public void addDeleteOp(Uri uri) {
        mBatchOperation.add(newDeleteCpo(uri).build());
    }

    private void addInsertOp(ContentValues values) {
        ContentProviderOperation.Builder builder = newInsertCpo(Data.CONTENT_URI, mIsSyncOperation).withValues(values);
        if (mIsNewContact) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, mBackReference);
        } else {
            builder.withValue(Data.RAW_CONTACT_ID, mRawContactId);
        }
        mBatchOperation.add(builder.build());
    }

    private void addUpdateOp(Uri uri, ContentValues values) {
        mBatchOperation.add(ContentProviderOperation
                .newUpdate(addCallerIsSyncAdapterParameter(uri, mIsSyncOperation))
                .withValues(values).build());
    }

    private String getRawContactUriString() {
        return mIsNewContact ? null : ContentUris.withAppendedId(RawContacts.CONTENT_URI, mRawContactId).toString();
    }

    private static ContentProviderOperation.Builder newInsertCpo(Uri uri, boolean isSyncOperation) {
        return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri, isSyncOperation));
    }

    static Uri addCallerIsSyncAdapterParameter(Uri uri, boolean isSyncOperation) {
        if (isSyncOperation) {
            return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        }
        return uri;
    }
}
