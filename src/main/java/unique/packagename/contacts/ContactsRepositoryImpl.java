package unique.packagename.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.VippieApplication;
import unique.packagename.VippieDatabase;
import unique.packagename.util.IImageRepository;

/**
 * This class implements {@link ContactsRepository ContactsRepository}
 * in Android environment by utilizing Android content provider to
 * work with phone's contacts system wide.
 * <p>
 * The singleton instance is obtained through
 * {@link #getInstance() static method}.
 */
public abstract class ContactsRepositoryImpl implements ContactsRepository {

	/**
	 * Holds content resolver.
	 */
	protected ContentResolver resolver;

	/**
	 * Holds contents observer to look for contents changes.
	 */
	private ContactsContentObserver mObserver;

	/**
	 * Holds application database.
	 */
	private SQLiteDatabase mDb;
	
	/**
	 * Holds reference to singleton
	 */
	private static ContactsRepositoryImpl sInstance;

	/**
	 * Holds contacts cache.
	 */
	private Cache sCache = new Cache();

	/**
	 * Holds thread safe list of all registered contact change listeners
	 */
	private CopyOnWriteArraySet<ContactsChangeListener> mListeners = new CopyOnWriteArraySet<ContactsChangeListener>();


	/**
	 * Protected constructor used by derived classes.
	 */
	protected ContactsRepositoryImpl() {
		// Open repository
		open();
	}

	/**
	 * Method to get singleton instance of {@link ContactsRepository contacts repository}
	 * 
	 * @return Reference to singleton
	 */
	public static ContactsRepositoryImpl getInstance() {
		// The constructor calls open() before sInstance is assigned, so open() sees sInstance
		// still null and does its setup only during this first construction.
		synchronized (ContactsRepositoryImpl.class) {
			if (sInstance == null) {
				sInstance = new NewContactsRepository();
			}
		}
		return sInstance;
	}
	
	@Override
	public void registerListener(ContactsChangeListener listener) {
		mListeners.add(listener);
	}
	
	@Override
	public void unregisterListener(ContactsChangeListener listener) {
		mListeners.remove(listener);
	}

	@Override
	public void open() {
		// Check if there is no one already
		if (sInstance == null) {

			// Get resolver
			this.resolver = VippieApplication.getContentResolverStatic();

			// Register observer
			mObserver = new ContactsContentObserver(null);
			// Passing true for descendants means a change under any child URI of the contacts URI
			// also triggers onChange. With a null Handler, onChange runs on whatever thread
			// delivers the notification.
			resolver.registerContentObserver(getAndroidContactsUri(), true, mObserver);

			// Get database
			this.mDb = VippieDatabase.getDatabase();

			// Lets drop old cache if any
			clearCache();
		}
	}

	@Override
	public void close() {

		// Try unregister the observer
		try {
			// A failure here is only logged, so the fields below are still reset. A second close()
			// with a null resolver lands here too.
			resolver.unregisterContentObserver(mObserver);
		} catch (Exception e) {
			Log.e(e);
		}

		// Clear the data
		clearCache();
		mObserver = null;
		resolver = null;
		mDb = null;
		// Resetting sInstance makes the next getInstance() build a fresh instance, whose
		// constructor runs open() again.
		sInstance = null;
	}

	/**
	 * Clears the cache and notifies listeners if the contact has a buddy phone.
	 * 
	 * @param contact Contact to be saved.
	 */
	@Override
	public void saveContact(Contact contact) {

		// Check if data is dirty to be synced
		boolean syncContacts = false;

		// Get android key
		getAndroidKeyForId(contact.getId());

		// Get phone number
		SipUri p = contact.getFirstBuddyPhone();

		// Lets check if we need to sync
		// if num is empty, do nothing.
		syncContacts = (p != null);

		// And if we need to sync, lets do it
		if (syncContacts) {

			// Clear cache
			clearCache();

			// And notify
			onContactsChanged();
		}
	}

	@Override
	public Intent requestView(Contact contact) {
		// Get URI for requested contact id
		Uri contactUri = ContentUris.withAppendedId(this.getAndroidContactsUri(), contact.getId());

		// Create view intent
		return new Intent(Intent.ACTION_VIEW, contactUri);
	}

	@Override
	public Intent requestEdit(Contact contact) {
		// Get URI for requested contact id
		Uri contactUri = ContentUris.withAppendedId(this.getAndroidContactsUri(), contact.getId());

		// Create edit Intent
		return new Intent(Intent.ACTION_EDIT, contactUri);
	}
	@Override
	public Intent requestAddNew() {
		// Create Intent
		return new Intent(Intent.ACTION_INSERT, this.getAndroidContactsUri());
	}

	@Override
	public Intent requestPick() {
		// Create Intent
		return new Intent(Intent.ACTION_PICK, this.getAndroidContactsUri());
	}

	@Override
	public abstract Bitmap getContactPhoto(Phone phone, IImageRepository.IImageRepositoryCallback<Phone> callback);

	@Override
	public abstract Bitmap getContactPhoto(Contact contact, IImageRepository.IImageRepositoryCallback<Contact> callback);

	@Override
	public Contact getLastAddedContact() {

	    // Get last key
	    long lastId = getLastId();

	    // And fetch
	    return (this.fetch(lastId, true));
	}

	/**
	 * Synchronized together with clearCache() so a clear cannot interleave with a fill. cached is
	 * set only after androidCache() returns, so if that throws, the next call retries.
	 */
	@Override
	synchronized public void cache() {

		// Cache only if not cached already
		if (!sCache.cached) {
			Log.i("ContactsRepository: Caching contacts...");

			// Debug: get time
			long timeCache = System.currentTimeMillis();

			// Get Android contacts
			androidCache(sCache);

			// Mark cached
			sCache.cached = true;

			// Debug
			Log.i("ContactsRepository: Caching contacts took: " + (System.currentTimeMillis() - timeCache) + "ms");

		}
	}

	@Override
	public boolean isCached() {
		return sCache.cached;
	}

	@Override
	synchronized public void clearCache() {

		// Clear
		sCache.cached = false;
		sCache.map = null;
		sCache.lookupMap = null;
		// contacts becomes an empty array rather than null; the maps become null, so readers must
		// check cached before using them.
		sCache.contacts = new Contact[0];
		sCache.numberContact = null;
	}

	@Override
	public Contact[] fetch() {

		// Cache first
		cache();

		// Androids only
		return sCache.contacts;
	}

	/**
	 * The cache is used only when forAccess is true and it is filled. On a miss, negative ids and
	 * ids without an Android key return null without a provider query.
	 */
	@Override
	public Contact fetch(long id, boolean forAccess) {

		Contact c = null;

		// Try cache first
		synchronized (this) {
			if (forAccess && sCache.cached)
				c = sCache.map.get(id);
		}

		// If failed
		if (c == null && id >= 0) {

			// Fetch only if the contact has an Android key
			String androidKey = getAndroidKeyForId(id);
			if (androidKey != null) {
				c = andoridFetch(id, null);
			}
		}

		return (c);
	}

	public abstract long getLastId();

	/**
	 * Returns -1 when the key is not in lookupMap (or lookupMap is null after a clear); that -1
	 * triggers the provider lookup.
	 */
	private long getAndroidIdForKey(String key, Cache cache) {

		// -1
		long id = -1L;

		// Lookup
		if (cache.lookupMap != null) {
			Contact c = cache.lookupMap.get(key);
			if (c != null)
				id = c.getId();
		}

		// Not found
		if (id < 0)
			id = getAndroidIdForKey(key);

		return (id);
	}

	
	protected static boolean isEmptyOrNull(String str) {
		return ((str == null) || (str.length() == 0));
	}

	/**
	 * Filled by androidCache() and reset by clearCache(). map is keyed by contact id and lookupMap
	 * by the key getAndroidIdForKey looks up.
	 */
	protected static class Cache {
		public boolean cached;
		public Contact[] contacts;
		public Map<String, Contact> lookupMap;
		public Map<String, String> lookupMapVippie;
		public Map<Long, Contact> map;
		public Map<String, Contact> numberContact;
	}

	
	protected abstract Contact andoridFetch(long id, Contact origContact);

	protected abstract Uri getAndroidContactsUri();

	protected abstract void androidCache(Cache cache);

	protected abstract long[] fetchByName(String str);

	protected abstract long[] fetchByNumber(String num);

	protected abstract String getAndroidKeyForId(long id);

	protected abstract long getAndroidIdForKey(String key);

	private class ContactsContentObserver extends ContentObserver {

		public ContactsContentObserver(Handler handler) {
			super(handler);
		}

		/**
		 * The cache is cleared before listeners are told, so a listener that fetches again reads
		 * fresh data.
		 */
		@Override
		public void onChange(boolean selfChange) {

			super.onChange(selfChange);
			Log.i("ContactsContentObserver.onChange()");
			// Lets drop old cache if any
			clearCache();

			// Notify contacts has changed
			onContactsChanged();
		}
	}
	
	protected void onContactsChanged() {
		// CopyOnWriteArraySet iterates a snapshot, so listeners may register or unregister during
		// this loop. Registering the same listener twice stores it once.
		for (ContactsChangeListener listener : mListeners) {
			listener.onContacsChanged();
		}
	}

	public abstract int saveFavoriteToAndroidDB(Contact contact, boolean favorite);

	protected int getAndroidContactsCount() {
		// Check count
		Cursor cursor = resolver.query(getAndroidContactsUri(), null, null, null, null);

		// Store count
		int count = cursor.getCount();

		// Close
		cursor.close();

		return count;

	}

}
