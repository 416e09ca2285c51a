/*
 * Reads contacts from the Android contacts provider into Contact objects and caches them in five
 * maps, keyed by contact id, phone or login, lookup key and event reference. Phone lookups either
 * match the sync columns of this app's own account or use the provider's phone filter. Full reads
 * then load the contact row plus its phone, photo and custom video data rows, while partial reads
 * build the contact from the phone rows alone. A content observer registered in the constructor
 * schedules a cache clear ten seconds after a contacts change, and fetches that call
 * performClearIfNeeded carry it out once that time has passed. Callback variants answer from the
 * cache at once, or run the blocking reads in AsyncTasks and deliver the result when the task
 * finishes.
 */
package unique.packagename.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.data.EventData;

public class ContactsDAO implements IContactsDAO {
	private static final String TAG = ContactsDAO.class.getSimpleName();

	/**
	 * Delay in milliseconds between a contacts change and the moment the cache may be cleared.
	 */
	private static final int CONTACT_REFRESH_DELAY = 10 * 1000;
	/**
	 * Static, so it is shared by every instance and by the static observer. A value of 0 means no
	 * clear is pending. Each change notification moves it to now plus 10000 ms.
	 */
	private static long nextAllowedContactRefreshTimestamp = 0;
	private Context mContext;
	private ContentResolver mResolver;
	private ContactsContentObserver mObserver;
	/**
	 * Cached results, including null results for lookups that found nothing: the fetch methods
	 * test containsKey, so a stored null counts as a hit until the cache is cleared.
	 */
	private Cache sCache = new Cache();
	/**
	 * Guards only the bulk clear. Single reads and writes rely on the maps being synchronized
	 * wrappers.
	 */
	private Object mLock = new Object();

	/**
	 * Registers the observer for the contacts URI and its descendants, then empties the cache, so
	 * the instance starts with no cached results.
	 */
	public ContactsDAO(Context mContext) {
		this.mContext = mContext;
		mResolver = this.mContext.getContentResolver();

		// With a null handler the observer has no Looper of its own to dispatch on. Its only
		// effect is to update the static timestamp.
		mObserver = new ContactsContentObserver(null);
		mResolver.registerContentObserver(getAndroidContactsUri(), true, mObserver);
		clearCache();
	}

	private Uri getAndroidContactsUri() {
		return ContactsContract.Contacts.CONTENT_URI;
	}

	/**
	 * Returns null when no row has a positive contact id. When several rows match, each one is
	 * loaded through fetchByContactId, which also fills the id cache, and the last row wins.
	 */
	private Contact fetchFullDataByPhone(String phoneNumber, String displayName, boolean findByLoginOrPhone) {
		Cursor cursor = null;
		Contact contact = null;
		// look up by the sync columns of the app's own account
		if (findByLoginOrPhone) {
			Account account = Authenticator.getAccount(mContext);
			Uri uri = CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build();

			// SYNC2 is matched against the display name and SYNC1 against the number. With no
			// display name, both arguments are the number, so a row matches when either sync
			// column holds it.
			String selectionSync = CommonDataKinds.Phone.SYNC2 + "=? OR " + CommonDataKinds.Phone.SYNC1 + "=?";
			String args[] = null;
			if (TextUtils.isEmpty(displayName)) {
				args = new String[]{phoneNumber, phoneNumber};
			} else {
				args = new String[]{displayName, phoneNumber};
			}
			cursor = mResolver.query(uri, new String[]{CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.LOOKUP_KEY}, selectionSync, args, null);

		} else {
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			cursor = mResolver.query(lookupUri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
		}
		if (cursor != null) {
			// Column 0 is the contact id in both projections: CONTACT_ID for the account query and
			// _ID for PhoneLookup.
			while (cursor.moveToNext()) {
				if (cursor.getLong(0) > 0) {
					contact = fetchByContactId(cursor.getLong(0));
				}
			}
			cursor.close();
		}

		return contact;
	}

	/**
	 * Builds a Contact from phone rows without reading its other data rows. An empty phone returns
	 * null before any query runs. The account branch adds RAW_CONTACT_ID and the data _ID to the
	 * projection, while the PhoneLookup branch lacks them. Each phone added carries the searched
	 * number together with the row's type and label.
	 */
	public Contact readPartialDataByPhone(String phone, String displayName, boolean findByLoginOrPhone) {
		Contact contact = null;

		if (TextUtils.isEmpty(phone)) {
			return null;
		}
		Cursor cursor = null;
		if (findByLoginOrPhone) {
			Account account = Authenticator.getAccount(mContext);
			Uri uri = CommonDataKinds.Phone.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name).appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type).build();

			String selectionSync = CommonDataKinds.Phone.SYNC2 + "=? OR " + CommonDataKinds.Phone.SYNC1 + "=?";
			String args[] = null;
			if (TextUtils.isEmpty(displayName)) {
				args = new String[]{phone, phone};
			} else {
				args = new String[]{displayName, phone};
			}
			cursor = mResolver.query(uri, new String[]{CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.LOOKUP_KEY, CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.STARRED, CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, CommonDataKinds.Phone.LABEL, CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.PHOTO_URI, CommonDataKinds.Phone._ID, CommonDataKinds.Phone.RAW_CONTACT_ID},
					selectionSync, args, null);

		} else {
			Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
			cursor = mResolver.query(lookupUri, new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.STARRED, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup.LABEL, ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null);
		}

		if (cursor != null) {
			while (cursor.moveToNext()) {
				long contactId = cursor.getLong(0);

				// The header fields are rewritten for the first row, for a row of a different
				// contact, and for a row whose number equals the searched string exactly. All
				// rows, whichever contact they belong to, feed phones into the single returned
				// object.
				if (contact == null || contact.getId() != contactId || phone.equals(cursor.getString(7))) {
					if (contact == null) {
						contact = new Contact();
					}
					contact.setId(contactId);
					contact.setLookupKey(cursor.getString(1));
					contact.setDisplayName(cursor.getString(2));
					contact.setFavorite(cursor.getInt(3) == 1);
					contact.setThumbnailUri(cursor.getString(4));
					contact.setPhotoUri(cursor.getString(8));
				}

				int type = cursor.getInt(6);
				String label = cursor.getString(5);
				// Labels beginning with "YunGO" mark this app's buddy entries and are decoded by
				// newBuddyPhone. Any other label produces a native phone.
				if (TextUtils.isEmpty(label) == false && label.startsWith("YunGO")) {
					// getColumnIndex returns -1 when the column is absent, as in the PhoneLookup
					// projection. In that case the buddy raw id is left unset and the phone id
					// stays -1. In the account projection these columns sit at indexes 10 and 9,
					// so the index > 0 test passes.
					int index = cursor.getColumnIndex(CommonDataKinds.Phone.RAW_CONTACT_ID);
					if (index > 0) {
						contact.setBuddyRawId(cursor.getLong(index));
					}
					index = cursor.getColumnIndex(CommonDataKinds.Phone._ID);
					long id = -1;
					if(index > 0) {
						id = cursor.getLong(index);
					}
					contact.addPhone(newBuddyPhone(phone, label, type, id));
				} else {
					contact.addPhone(Phone.newNativePhone(phone, type, cursor.getString(5)));
				}

			}
			cursor.close();
		}

		return contact;
	}

	/**
	 * Decodes a label of the form prefix:login:flag. For example, "YunGO:user1:C" splits into
	 * three parts: flag C sets both hidden and blocked-you, A sets only hidden, and B sets only
	 * blocked-you. The login becomes "user1". A label with no colon keeps the whole label as the
	 * login.
	 */
	private Phone newBuddyPhone(String number, String login, int type, long id) {
		String label = null;
		boolean hideBuddy = false;
		boolean blockedYou = false;
		if (login != null && login.startsWith("YunGO")) {
			String[] args = login.split(":");
			if (args.length == 3) {
				if (args[2].equals("A") || args[2].equals("C")) {
					hideBuddy = true;
				}
				if (args[2].equals("B") || args[2].equals("C")) {
					blockedYou = true;
				}
			}
			if (args.length >= 2) {
				login = args[1];
			}
			// The buddy label "YunGO" is given only to type 0 rows. For other types the label
			// passed to Phone stays null.
			if(type == 0) label = "YunGO";
		}
		Phone p = new Phone(number, login, type, label, false);
		p.setId(id);
		p.setIsBlocked(hideBuddy);
		p.setContactBlockedYou(blockedYou);
		return p;
	}

	/**
	 * With no lookup key, the query selects by _ID, with the id written directly into the
	 * selection. With a lookup key, it uses the lookup URI and ignores contactId. Only the first
	 * row is used. Returns null when nothing matches, and in that case no data rows are read.
	 */
	public Contact readByContactIdOrLookupKey(long contactId, String lookupKey) {
		Cursor cursor = null;
		if (TextUtils.isEmpty(lookupKey)) {
			cursor = mResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.PHOTO_URI}, ContactsContract.Contacts._ID + " = " + contactId, null, null);
		} else {
			cursor = mResolver.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey), new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.PHOTO_URI}, null, null, null);
		}
		Contact contact = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				contact = new Contact();
				// contactId is overwritten with the provider's id so that parseExtraData reads
				// data rows for the contact that was actually found, including when the caller
				// passed -1 with a lookup key.
				contactId = cursor.getLong(0);
				contact.setId(contactId);
				contact.setLookupKey(cursor.getString(1));
				contact.setDisplayName(cursor.getString(2));
				contact.setFavorite(cursor.getInt(3) == 1);
				contact.setThumbnailUri(cursor.getString(4));
				contact.setPhotoUri(cursor.getString(5));
			}
			cursor.close();
		}

		if (contact == null) {
			return null;
		}

		// Adds phones, raw ids, photo URIs and video fields from the contact's data rows. This is
		// what separates a full read from a partial one.
		parseExtraData(contactId, contact);

		return contact;
	}

	private static final String CONTENT_CONTACTS_URI_PREFIX = "content://com.android.contacts";

	/**
	 * The *_INDEX constants below are positions in this array, so reordering it requires updating
	 * them. DATA10, DATA11 and DATA14 are read as video file id, video timestamp and photo file
	 * id, depending on the row's mimetype.
	 */
	private static final String[] PROJECTION = {RawContactsEntity.DATA_ID, RawContactsEntity._ID, ContactsContract.Data.MIMETYPE, ContactsContract.RawContacts.ACCOUNT_TYPE, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.DATA10, ContactsContract.CommonDataKinds.Phone.DATA11, ContactsContract.CommonDataKinds.Phone.DATA14};
	private static final int DATA_ID_INDEX = 0;
	private static final int RAW_CONTACT_ID_INDEX = 1;
	private static final int MIMETYPE_INDEX = 2;
	private static final int ACC_TYPE_INDEX = 3;
	private static final int NUMBER_INDEX = 4;
	private static final int TYPE_INDEX = 5;
	private static final int LABEL_INDEX = 6;
	private static final int VIDEO_FILE_ID_INDEX = 7;
	private static final int VIDEO_TIMESTAMP_INDEX = 8;
	private static final int PHOTO_FILE_ID_INDEX = 9;

	/**
	 * Only these three mimetypes are fetched. parseExtraData dispatches on the same three values,
	 * so a new mimetype must be added in both places.
	 */
	private static final String[] MIMETYPES_TO_FILTER = {CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, "vnd.android.cursor.item/vnd.com.fortis.yungo.video",};
	/**
	 * Builds "mimetype in ('a','b','c') AND contact_id =?". The mimetype list is joined into the
	 * SQL text, and only the contact id is bound as an argument.
	 */
	private static final String WHERE = new StringBuilder(ContactsContract.Data.MIMETYPE).append(" in ('").append(TextUtils.join("','", MIMETYPES_TO_FILTER)).append("') AND ").append(ContactsContract.Data.CONTACT_ID).append(" =?").toString();

	/**
	 * Reads one RawContactsEntity row per matching data row across all raw contacts of the
	 * contact. Each row is routed by mimetype, and the account is used to tell this app's raw
	 * contacts from foreign ones.
	 */
	private void parseExtraData(long contactId, Contact contact) {
		Account account = Authenticator.getAccount(mContext);
		Cursor cursor = mResolver.query(RawContactsEntity.CONTENT_URI, PROJECTION, WHERE, new String[]{Long.toString(contactId)}, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String mimetype = cursor.getString(MIMETYPE_INDEX);

				if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
					parseNumberData(contact, account, cursor);
				} else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
					parsePhotoData(contact, account, cursor);
				} else if ("vnd.android.cursor.item/vnd.com.fortis.yungo.video".equals(mimetype)) {
					parseVideoData(contact, account, cursor);
				}
			}
			cursor.close();
		}
	}

	/**
	 * Rows from other account types record their raw id as foreign. Rows from this app's account
	 * set the buddy raw id, and if there are several, the last one wins. The phone is built with
	 * the same buddy and native rule as the partial read, but with the row's own number and data
	 * id.
	 */
	private void parseNumberData(Contact contact, Account account, Cursor cursor) {
		String number = cursor.getString(NUMBER_INDEX);
		int type = cursor.getInt(TYPE_INDEX);
		String label = cursor.getString(LABEL_INDEX);

		if (!account.type.equals(cursor.getString(ACC_TYPE_INDEX))) {
			contact.addForeignRawId(cursor.getLong(RAW_CONTACT_ID_INDEX));
		} else {
			contact.setBuddyRawId(cursor.getLong(RAW_CONTACT_ID_INDEX));
		}

		if (!TextUtils.isEmpty(label) && label.startsWith("YunGO")) {
			contact.addPhone(newBuddyPhone(number, label, type, cursor.getLong(DATA_ID_INDEX)));
		} else {
			contact.addPhone(Phone.newNativePhone(number, type, label));
		}
	}

	/**
	 * Video data is taken only from this app's raw contact. Rows of the same mimetype from other
	 * accounts are ignored.
	 */
	private void parseVideoData(Contact contact, Account account, Cursor cursor) {
		if (account.type.equals(cursor.getString(ACC_TYPE_INDEX))) {
			contact.setVideoFileId(cursor.getString(VIDEO_FILE_ID_INDEX));
			contact.setVideoTimestamp(cursor.getLong(VIDEO_TIMESTAMP_INDEX));
		}
	}

	/**
	 * Only this app's raw contact supplies photos, and these overwrite any thumbnail or photo URI
	 * already set on the contact. The thumbnail URI is the raw contact's URI built from its raw
	 * id.
	 */
	private void parsePhotoData(Contact contact, Account account, Cursor cursor) {
		if (account.type.equals(cursor.getString(ACC_TYPE_INDEX))) {
			Uri thumbnail = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, cursor.getLong(RAW_CONTACT_ID_INDEX));
			contact.setThumbnailUri(thumbnail.toString());

			// The full-size photo URI is the display-photo URI with the photo file id from DATA14
			// appended.
			thumbnail = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, cursor.getLong(PHOTO_FILE_ID_INDEX));
			contact.setPhotoUri(thumbnail.toString());
		}
	}

	/**
	 * Clears the cache lazily. For example, a change at time T sets the deadline to T+10000. A
	 * fetch at T+5000 still sees cached data, and the first fetch after T+10000 clears everything
	 * and resets the deadline to 0. Later changes push the deadline forward again.
	 */
	private void performClearIfNeeded() {
		if (nextAllowedContactRefreshTimestamp != 0) {
			long now = new Date().getTime();
			if (now > nextAllowedContactRefreshTimestamp) {
				clearCache();
				nextAllowedContactRefreshTimestamp = 0;
			}
		}
	}

	private void clearCache() {
		synchronized (mLock) {
			sCache.map.clear();
			sCache.phoneToFullContactMap.clear();
			sCache.phoneToPartialContactMap.clear();
			sCache.searchReferenceToContactMap.clear();
			sCache.lookupToContactMap.clear();
		}
	}


	/**
	 * Drops only the phone-keyed entries for this login. Entries for the same contact in the id,
	 * lookup and event maps remain until the next full clear.
	 */
	public void removeContactFromCache(String login) {
		if (!TextUtils.isEmpty(login)) {
			sCache.phoneToPartialContactMap.remove(login);
			sCache.phoneToFullContactMap.remove(login);
		}
	}

	/**
	 * Synchronous read by id. A cache miss reads the contact row and data rows, then stores the
	 * result under this id, even when the result is null.
	 */
	@Override
	public Contact fetchByContactId(Long contactId) {
		performClearIfNeeded();

		Contact contact;
		if (sCache.map.containsKey(contactId)) {
			contact = sCache.map.get(contactId);
		} else {
			contact = readByContactIdOrLookupKey(contactId, null);
			// Caching
			sCache.map.put(contactId, contact);
		}

		return contact;
	}

	/**
	 * Synchronous read by lookup key. The result, null included, is cached only under the lookup
	 * key.
	 */
	@Override
	public Contact fetchByLookupKey(String lookupKey) {
		performClearIfNeeded();

		Contact contact;
		if (sCache.lookupToContactMap.containsKey(lookupKey)) {
			contact = sCache.lookupToContactMap.get(lookupKey);
		} else {
			contact = readByContactIdOrLookupKey(-1, lookupKey);
			// Caching
			sCache.lookupToContactMap.put(lookupKey, contact);
		}

		return contact;
	}

	/**
	 * Not cached. Non-external URIs search this app's account sync columns using the user and
	 * display name, while external ones go through the provider's phone filter.
	 */
	@Override
	public Contact fetchBySipUri(SipFormattedUri sipUri) {
		return readPartialDataByPhone(sipUri.getUser(), sipUri.getDisplayName(), !sipUri.isExternal());
	}

	/**
	 * Group chat events are resolved and cached by their sender (getGcFrom), and other events by
	 * their number. A cached null is returned as a hit. A group event with an empty sender returns
	 * null and caches nothing.
	 */
	@Override
	public Contact fetchByEvent(EventData event, boolean fullRequest) {
		performClearIfNeeded();

		if (event.isGroupChatType()) {
			if (sCache.searchReferenceToContactMap.containsKey(event.getGcFrom())) {
				return sCache.searchReferenceToContactMap.get(event.getGcFrom());
			}
		} else if (sCache.searchReferenceToContactMap.containsKey(event.getNumber())) {
			return sCache.searchReferenceToContactMap.get(event.getNumber());
		}

		Contact contact = null;
		if (fullRequest) {
			if (event.isGroupChatType()) {
				if (!TextUtils.isEmpty(event.getGcFrom())) {
					contact = fetchFullDataByPhone(event.getGcFrom(), null, true);
					sCache.searchReferenceToContactMap.put(event.getGcFrom(), contact);
				}
			} else {
				//use lookup key from the thread if it is available. To get exactly the same contact which the thread shows.
				if (event.getThread() != null) {
					// The thread's "th_data1" value is treated as a lookup key. When it is
					// present, the contact comes from fetchByLookupKey rather than from a phone
					// search.
					String lookupKey = event.getThread().getData("th_data1");
					if (TextUtils.isEmpty(lookupKey)) {
						// Events for which isPay() is true use the provider's phone filter. All
						// other events search this app's account sync columns.
						contact = fetchFullDataByPhone(event.getNumber(), event.getDisplayName(), event.isPay() ? false : true);
					} else {
						contact = fetchByLookupKey(lookupKey);
					}
				} else {
					contact = fetchFullDataByPhone(event.getNumber(), event.getDisplayName(), event.isPay() ? false : true);
				}

				sCache.searchReferenceToContactMap.put(event.getNumber(), contact);
			}
		} else {
			if (event.isGroupChatType()) {
				if (!TextUtils.isEmpty(event.getGcFrom())) {
					contact = readPartialDataByPhone(event.getGcFrom(), null, true);
					sCache.searchReferenceToContactMap.put(event.getGcFrom(), contact);
				}
			} else {
				//use lookup key from the thread if it is available. To get exactly the same contact which the thread shows.
				if (event.getThread() != null) {
					String lookupKey = event.getThread().getData("th_data1");
					if (TextUtils.isEmpty(lookupKey)) {
						contact = readPartialDataByPhone(event.getNumber(), event.getDisplayName(), event.isPay() ? false : true);
					} else {
						contact = fetchByLookupKey(lookupKey);
					}
				} else {
					contact = readPartialDataByPhone(event.getNumber(), event.getDisplayName(), event.isPay() ? false : true);
				}
				sCache.searchReferenceToContactMap.put(event.getNumber(), contact);
			}
		}

		return contact;
	}

	/**
	 * Runs the pending cache clear, returns null for an empty phone, then uses the provider's
	 * phone filter, never the account sync columns.
	 */
	@Override
	public Contact fetchByPhoneNumber(String phone, boolean fullRequest) {
		performClearIfNeeded();
		if (TextUtils.isEmpty(phone)) {
			return null;
		}
		if (fullRequest) {
			return fetchFullByPhoneNumber(phone, null, false);
		} else {
			return fetchPartialByPhoneNumber(phone, null, false);
		}
	}

	/**
	 * Full and partial results are cached in separate maps under the phone key. A non-null full
	 * result is also stored under its lookup key and id, so later fetchByLookupKey and
	 * fetchByContactId calls hit the cache.
	 */
	private Contact fetchFullByPhoneNumber(String phone, String displayName, boolean findByLoginOrPhone) {
		if (sCache.phoneToFullContactMap.containsKey(phone)) {
			return sCache.phoneToFullContactMap.get(phone);
		}

		Contact contact = fetchFullDataByPhone(phone, displayName, findByLoginOrPhone);
		// Caching
		sCache.phoneToFullContactMap.put(phone, contact);

		if (contact != null) {
			sCache.lookupToContactMap.put(contact.getLookupKey(), contact);
			sCache.map.put(contact.getId(), contact);
		}

		return contact;
	}

	/**
	 * Partial results are cached only under the phone key, because they lack the data-row fields
	 * that the id and lookup caches hold.
	 */
	private Contact fetchPartialByPhoneNumber(String phone, String displayName, boolean findByLoginOrPhone) {
		if (sCache.phoneToPartialContactMap.containsKey(phone)) {
			return sCache.phoneToPartialContactMap.get(phone);
		}

		Contact contact = readPartialDataByPhone(phone, displayName, findByLoginOrPhone);
		// Caching
		sCache.phoneToPartialContactMap.put(phone, contact);

		return contact;
	}

	/**
	 * Searches this app's account sync columns by login or number, with the display name as an
	 * extra match. Results share the phone-keyed caches used by fetchByPhoneNumber.
	 */
	@Override
	public Contact fetchByLoginOrPhoneNumber(String phone, String displayName, boolean fullRequest) {
		if(TextUtils.isEmpty(phone)) return null;
		if (fullRequest) {
			return fetchFullByPhoneNumber(phone, displayName, true);
		} else {
			return fetchPartialByPhoneNumber(phone, displayName, true);
		}

	}

	/**
	 * The callback may run synchronously, for an empty group sender or a cache hit, or later after
	 * the AsyncTask finishes. In the latter case the task runs the synchronous fetchByEvent, which
	 * fills the event cache.
	 */
	@Override
	public void fetchByEvent(EventData event, boolean fullRequest, IContactLoaderCallback callback) {
		if (event.isGroupChatType() && TextUtils.isEmpty(event.getGcFrom())) {
			callback.onContactLoaded(null);
		} else {
			performClearIfNeeded();
			if (event.isGroupChatType()) {
				if (sCache.searchReferenceToContactMap.containsKey(event.getGcFrom())) {
					callback.onContactLoaded(sCache.searchReferenceToContactMap.get(event.getGcFrom()));
					return;
				}
			} else {
				if (sCache.searchReferenceToContactMap.containsKey(event.getNumber())) {
					callback.onContactLoaded(sCache.searchReferenceToContactMap.get(event.getNumber()));
					return;
				}
			}

			ReadContactByEventWorkerTask task = new ReadContactByEventWorkerTask(fullRequest, callback);
			task.execute(event);
		}
	}

	/**
	 * Only the full-result map is checked here, so a cached full contact answers either kind of
	 * request. A miss always starts a worker task, which queries the provider again and overwrites
	 * the cached entry.
	 */
	@Override
	public void fetchByPhoneNumber(String phone, boolean fullRequest, IContactLoaderCallback callback) {
		performClearIfNeeded();
		if (sCache.phoneToFullContactMap.containsKey(phone)) {
			callback.onContactLoaded(sCache.phoneToFullContactMap.get(phone));
		} else {
			ReadContactByPhoneWorkerTask task = new ReadContactByPhoneWorkerTask(fullRequest, callback, false);
			task.execute(phone);
		}
	}

	/**
	 * Same as fetchByPhoneNumber with a callback, except that the worker searches this app's
	 * account sync columns instead of the phone filter.
	 */
	@Override
	public void fetchByLoginOrPhoneNumber(String phone, boolean fullRequest, IContactLoaderCallback callback) {
		performClearIfNeeded();
		if (sCache.phoneToFullContactMap.containsKey(phone)) {
			callback.onContactLoaded(sCache.phoneToFullContactMap.get(phone));
		} else {
			ReadContactByPhoneWorkerTask task = new ReadContactByPhoneWorkerTask(fullRequest, callback, true);
			task.execute(phone);
		}
	}

	/**
	 * A miss reads the contact in a worker task, which caches a non-null result under both its
	 * lookup key and its id.
	 */
	@Override
	public void fetchByLookupKey(String lookupKey, IContactLoaderCallback callback) {
		performClearIfNeeded();
		if (sCache.lookupToContactMap.containsKey(lookupKey)) {
			callback.onContactLoaded(sCache.lookupToContactMap.get(lookupKey));
		} else {
			ReadContactByLookupKeyWorkerTask task = new ReadContactByLookupKeyWorkerTask(callback);
			task.execute(lookupKey);
		}
	}

	/**
	 * A miss runs fetchByContactId in a worker task. That call reads from the provider and caches
	 * the result under the id.
	 */
	@Override
	public void fetchByContactId(Long contactId, IContactLoaderCallback callback) {
		performClearIfNeeded();
		if (sCache.map.containsKey(contactId)) {
			callback.onContactLoaded(sCache.map.get(contactId));
		} else {
			ReadContactByIdWorkerTask task = new ReadContactByIdWorkerTask(callback);
			task.execute(contactId);
		}
	}

	/**
	 * Only positive ids are updated. The STARRED value is written as "1" or "0" through the given
	 * context's resolver, and the number of rows changed is logged.
	 */
	@Override
	public void setContactFavorite(Context context, long contactId, boolean isFavorite) {
		if (contactId > 0) {
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.STARRED, isFavorite ? "1" : "0");
			int updated = context.getContentResolver().update(contactUri, values, null, null);
			Log.d(TAG, String.format("NewContactsRepository: contactId:%d favorite: %b updated count:%d", contactId, isFavorite, updated));
		}
	}

	/**
	 *
	 * @param uri content Uri of a data row
	 * @return Pair containing the contact id owning this data row and the row's data1 value.
	 * Null if no row found under this Uri
	 */
	@Override
	public Pair<Long, String> fetchContactIdFromUri(Uri uri) {
		Pair<Long, String> rValue = null;
		final String[] projection = new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
		Cursor c = mResolver.query(uri, projection, null, null, null);
		// Takes the first row only. The raw contact id is then mapped to its aggregate contact id,
		// which is -1 when the raw contact row is not found.
		if (c.moveToFirst()) {
			long rawId = c.getLong(0);
			String phone = c.getString(1);
			long id = getContactIdFromRawId(rawId);
			rValue = new Pair<Long, String>(id, phone);
		}
		c.close();
		return rValue;
	}

	private long getContactIdFromRawId(long rawId) {
		long contactId = -1;
		String[] projection = new String[]{ContactsContract.RawContacts.CONTACT_ID};
		// Appends the raw id to the RawContacts URI to address that single raw contact and reads
		// its CONTACT_ID.
		Uri rawContactUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendPath(String.valueOf(rawId)).build();
		Cursor cursor = mResolver.query(rawContactUri, projection, null, null, null);
		if (cursor.moveToFirst()) {
			contactId = cursor.getLong(0);
		}

		cursor.close();

		return contactId;
	}

	// //////////////////////////////////////////////////////////////////////
	// INNER CLASSES
	// //////////////////////////////////////////////////////////////////////
	private class ReadContactByEventWorkerTask extends AsyncTask<EventData, Void, Contact> {
		/**
		 * Runs the synchronous fetchByEvent on a background thread and passes its result, possibly
		 * null, to the callback when the task completes.
		 */
		private final boolean fullRequest;
		private final IContactLoaderCallback callbackReference;

		ReadContactByEventWorkerTask(boolean fullRequest, IContactLoaderCallback callback) {
			this.fullRequest = fullRequest;
			this.callbackReference = callback;
		}

		@Override
		protected Contact doInBackground(EventData... params) {
			return fetchByEvent(params[0], fullRequest);
		}

		@Override
		protected void onPostExecute(Contact result) {
			callbackReference.onContactLoaded(result);
		}
	}

	/**
	 * Reads by phone in the background and skips the cache check, so it always queries and then
	 * overwrites the cache entry for that phone.
	 */
	private class ReadContactByPhoneWorkerTask extends AsyncTask<String, Void, Contact> {
		private final boolean fullRequest;
		private final IContactLoaderCallback callbackReference;
		private boolean findByLoginOrPhone = false;

		public ReadContactByPhoneWorkerTask(boolean isFullRequst, IContactLoaderCallback callback, boolean findByLoginOrPhone) {
			this.fullRequest = isFullRequst;
			this.callbackReference = callback;
			this.findByLoginOrPhone = findByLoginOrPhone;
		}

		@Override
		protected Contact doInBackground(String... phones) {
			final String phone = phones[0];

			Contact contact;
			if (fullRequest) {
				// A full read is cached under the phone, and when non-null also under its id and
				// lookup key, in the same way as fetchFullByPhoneNumber.
				contact = fetchFullDataByPhone(phone, null, findByLoginOrPhone);
				sCache.phoneToFullContactMap.put(phone, contact);

				if (contact != null) {
					sCache.map.put(contact.getId(), contact);
					sCache.lookupToContactMap.put(contact.getLookupKey(), contact);
				}
			} else {
				contact = readPartialDataByPhone(phone, null, findByLoginOrPhone);
				sCache.phoneToPartialContactMap.put(phone, contact);
			}

			return contact;
		}

		@Override
		protected void onPostExecute(Contact result) {
			callbackReference.onContactLoaded(result);
		}
	}

	/**
	 * Reads by lookup key in the background. Unlike the synchronous fetchByLookupKey, a null
	 * result is not cached here.
	 */
	private class ReadContactByLookupKeyWorkerTask extends AsyncTask<String, Void, Contact> {
		private final IContactLoaderCallback callbackReference;

		public ReadContactByLookupKeyWorkerTask(IContactLoaderCallback callback) {
			this.callbackReference = callback;
		}

		@Override
		protected Contact doInBackground(String... lookupKeys) {
			final String lookupKey = lookupKeys[0];
			Contact contact = readByContactIdOrLookupKey(-1, lookupKey);
			// Caching
			if (contact != null) {
				sCache.map.put(contact.getId(), contact);
				sCache.lookupToContactMap.put(contact.getLookupKey(), contact);
			}
			return contact;
		}

		@Override
		protected void onPostExecute(Contact result) {
			callbackReference.onContactLoaded(result);
		}
	}

	/**
	 * The worker's lookup goes through fetchByContactId, so it uses and fills the id cache. The
	 * extra put stores the same value again.
	 */
	private class ReadContactByIdWorkerTask extends AsyncTask<Long, Void, Contact> {
		private final IContactLoaderCallback callbackReference;

		public ReadContactByIdWorkerTask(IContactLoaderCallback callback) {
			this.callbackReference = callback;
		}

		@Override
		protected Contact doInBackground(Long... contactIds) {
			final Long contactId = contactIds[0];
			Contact contact = fetchByContactId(contactId);
			sCache.map.put(contactId, contact);

			return contact;
		}

		@Override
		protected void onPostExecute(Contact result) {
			callbackReference.onContactLoaded(result);
		}
	}
	
	/**
	 * Five synchronized maps, each of which may hold null values meaning "looked up and not
	 * found". Each is emptied only by clearCache; removeContactFromCache empties the two phone
	 * maps for one key.
	 */
	private static class Cache {
		// Maps caching contacts by contact id, phone, search reference and lookup key.
		private Map<Long, Contact> map                       = Collections.synchronizedMap(new HashMap<Long, Contact>());
		private Map<String, Contact> phoneToFullContactMap   = Collections.synchronizedMap(new HashMap<String, Contact>());
		private Map<String, Contact> phoneToPartialContactMap   = Collections.synchronizedMap(new HashMap<String, Contact>());
		private Map<String, Contact> searchReferenceToContactMap = Collections.synchronizedMap(new HashMap<String, Contact>());
		private Map<String, Contact> lookupToContactMap = Collections.synchronizedMap(new HashMap<String, Contact>());
	}

	/**
	 * Does not clear the cache itself. It only moves the shared deadline forward, so that a burst
	 * of changes leads to a single clear once the changes have been quiet for ten seconds.
	 */
	private static class ContactsContentObserver extends ContentObserver {

		public ContactsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			super.onChange(selfChange, uri);

			// Notifications whose URI does not start with the contacts authority prefix leave the
			// deadline unchanged.
			if (uri.toString().startsWith(CONTENT_CONTACTS_URI_PREFIX)) {
				nextAllowedContactRefreshTimestamp = new Date().getTime() + CONTACT_REFRESH_DELAY;
			}
		}
	}
}
