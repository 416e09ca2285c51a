/*
 * Reads the Android contacts provider into the app's Contact and Phone objects. It covers id and
 * lookup-key conversion, single fetches with phones, prefix searches by number or name, a bulk
 * cache build, deletion, starring and photo loading. Most queries go through the inherited
 * resolver field, while fetchPhoneNumbers and the image loaders get the resolver from
 * VippieApplication. androidCache works in two passes: it builds every Contact first, then
 * attaches phones through cache.map, so the phone pass depends on the contact pass. Photos come
 * from two ImageRepository instances, one keyed by Contact and one by Phone.
 */
package unique.packagename.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import unique.packagename.VippieApplication;
import unique.packagename.util.IImageRepository;
import unique.packagename.util.ImageRepository;
import unique.packagename.util.ImageRepository.IImageLoader;

@Deprecated
class NewContactsRepository extends ContactsRepositoryImpl
{
	/**
	 * Photo cache keyed by Contact; onContactsChanged empties it.
	 */
	private final ImageRepository<Contact> mImageRepository;
	/**
	 * Photo cache keyed by Phone, backed by two loaders; onContactsChanged does not clear it.
	 */
	private final ImageRepository<Phone> mPhonesImageRepository;
	
	NewContactsRepository()
	{
		Log.d("NewContactsRepository instance");
		
		ImageLoader[] imageLoaders = new ImageLoader[1];
		imageLoaders[0] = new ImageLoader();
		mImageRepository = new ImageRepository<Contact>(imageLoaders);
		
		// The avatar-manager loader is placed before the contact-photo loader.
		ImageRepository.IImageLoader[] phonesImageLoaders = new ImageRepository.IImageLoader[2];
		phonesImageLoaders[0] = new SinglePhoneAvatarManagerImageLoader();
		phonesImageLoaders[1] = new SinglePhoneImageLoader();
		mPhonesImageRepository = new ImageRepository<Phone>(phonesImageLoaders);
	}
	
	@Override
	public Uri getAndroidContactsUri()
	{
		return ContactsContract.Contacts.CONTENT_URI;
	}
	
	@Override
	protected long getAndroidIdForKey(String key)
	{
		// -1 is returned when the lookup key matches no contact or the query yields no cursor.
		long id = -1;
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
		Cursor c = resolver.query(lookupUri, new String[]{ContactsContract.Contacts._ID}, null, null, null);
		if(c != null)
		{
			if(c.moveToFirst())
				id = c.getLong(0);
			c.close();
		}
		return id;
	}
	
	@Override
	protected String getAndroidKeyForId(long id)
	{
		String key = null;
		Uri lookupUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		Cursor c = resolver.query(lookupUri, new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
		// A cursor with no row, for example a deleted id, leaves key as null.
		if(c.moveToFirst())
		{
			key = c.getString(0);
		}
		c.close();
		return key;
	}
	
	@Override
	protected Contact andoridFetch(long id, Contact c)
	{
		final Contact result;
		Uri lookupUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		Cursor cursor = resolver.query(lookupUri, new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER}, null, null, null);
	
		// If the id is missing from the provider, the caller's Contact is returned unchanged, so a
		// null c gives null.
		if(cursor.moveToFirst())
		{
			if(c == null)
			{
				result = new Contact();
				result.setId(id);
			}
			else
			{
				result = c;
			}
			
			result.setDisplayName(cursor.getString(0));
			int hasPhone = cursor.getInt(1);
			// Phones are queried only when the provider flags the contact as having a number,
			// which saves a second query for contacts without numbers.
			if(hasPhone != 0)
				fetchPhoneNumbers(id, result);
		}
		else
		{
			result = c;
		}
		cursor.close();
		return result;
	}
	
	@Override
	public Bitmap getContactPhoto(Contact c, IImageRepository.IImageRepositoryCallback<Contact> callback)
	{
		// An id of -1, the not-found value of getAndroidIdForKey, returns null without asking the
		// repository.
		return c == null ? null : c.getId() == -1 ? null : mImageRepository.requestImage(c, callback);
	}
	
	@Override
	public Bitmap getContactPhoto(Phone phone, IImageRepository.IImageRepositoryCallback<Phone> callback)
	{
		return phone == null ? null : mPhonesImageRepository.requestImage(phone, callback);
	}
	
	@Override
	public long[] fetchByNumber(final String pattern)
	{
		// With pattern "123" the arguments are "123%" and "+123%", so numbers are matched with or
		// without a leading plus.
		String selection = CommonDataKinds.Phone.NUMBER + " LIKE ? OR " + CommonDataKinds.Phone.NUMBER + " LIKE ?";
		String[] selectionArgs = {pattern + "%", "+" + pattern + "%"};
		// Rows are per phone entry, so a contact with two matching numbers contributes its id
		// twice; results are sorted by contact id.
		Cursor c = resolver.query(CommonDataKinds.Phone.CONTENT_URI, new String[]{Data.CONTACT_ID}, selection, selectionArgs, Data.CONTACT_ID);
		// The array is sized from the row count up front and filled in cursor order.
		long[] ids = new long[c.getCount()];
		int i = 0;
		while(c.moveToNext())
		{
			ids[i++] = c.getLong(0);
		}
		c.close();
		return ids;
	}
	
	@Override
	public long[] fetchByName(final String pattern)
	{
		String selection = null;
		String[] selectionArgs = null;
		// An empty or null pattern leaves the selection null, which returns every contact sorted
		// by display name.
		if(!isEmptyOrNull(pattern))
		{
			selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? OR " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
			// "ann" matches names that start with it, such as "Anna", or that have a word starting
			// with it after a space, such as "Mary Ann".
			selectionArgs = new String[]{pattern + "%", "% " + pattern + "%"};
		}
		Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID}, selection, selectionArgs, ContactsContract.Contacts.DISPLAY_NAME);
		long[] ids = new long[c.getCount()];
		int i = 0;
		while(c.moveToNext())
		{
			ids[i++] = c.getLong(0);
		}
		c.close();
		return ids;
	}
	
	protected void fetchPhoneNumbers(long id, Contact c)
	{
		ContentResolver cr = VippieApplication.getContentResolverStatic();

		// The contact id is concatenated into the selection, and rows come back ordered by phone
		// type.
		final Cursor p = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{
						ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.LABEL
				}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null,
				ContactsContract.CommonDataKinds.Phone.TYPE);
		
		// Phone number processing
		if(p != null)
		{
			while(p.moveToNext())
			{
				// Every row is added, including ones with an empty number; LABEL is projected but
				// only number and type are read.
				c.addPhone(Phone.newNativePhone(p.getString(0), p.getInt(1)));
			}
	
			p.close();
		}
	}
	
	@Override
	protected void androidCache(Cache cache)
	{
		// Contacts are sorted by upper-cased display name with localized collation, and
		// cache.contacts keeps that order.
		Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.STARRED}, null, null, "UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") COLLATE LOCALIZED ASC");
		
		// Doubling the row count keeps the maps under the default 0.75 load factor, so they do not
		// rehash while filling.
		cache.map = new HashMap<Long, Contact>(cursor.getCount() * 2);

		cache.lookupMap = new HashMap<String, Contact>(cursor.getCount() * 2);
		cache.contacts = new Contact[cursor.getCount()];

		int i = 0;
		while(cursor.moveToNext())
		{
			Contact contact = new Contact();
			contact.setId(cursor.getLong(0));
			contact.setDisplayName(cursor.getString(1));

			contact.setFavorite(cursor.getInt(3) > 0);

			String lookupKey = cursor.getString(2);

			cache.contacts[i++] = contact;

			// Contacts sharing a lookup key overwrite one another in lookupMap, but each one keeps
			// its slot in contacts.
			cache.lookupMap.put(lookupKey, contact);
			cache.map.put(contact.getId(), contact);

		}

		cursor.close();
		// Fetch phones
		cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL}, null, null, CommonDataKinds.Phone.CONTACT_ID + ", " + ContactsContract.CommonDataKinds.Phone.TYPE);
		Contact contact = null;
		long contactId;
		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				contactId = cursor.getLong(0);
				// Consecutive rows for the same contact reuse the last Contact, so the map is
				// looked up only when the id changes.
				if(contact == null || contact.getId() != contactId)
				{
					contact = cache.map.get(contactId);
				}
				// Phone rows whose contact was absent from the first query, for example one added
				// in between, are skipped.
				if(contact != null)
				{
					String number = cursor.getString(1);
					if(!TextUtils.isEmpty(number))
					{
						contact.addPhone(Phone.newNativePhone(cursor.getString(1), cursor.getInt(2)));
					}
				}

			}

			cursor.close();
		}	
		// The number-to-contact map starts empty after each rebuild.
		cache.numberContact = new HashMap<>();
	}
	
	private void fetchVippieImNumbers(final Cache cache)
	{
		Cursor cursor = null;
		// Selects IM data rows whose DATA6 column contains a fixed substring.
		String selection = Data.MIMETYPE + " = ? AND " + CommonDataKinds.Im.DATA6 + " LIKE ?";
		String[] selectionArgs = {CommonDataKinds.Im.CONTENT_ITEM_TYPE, "%YunGO%"};
		try
		{
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{Data.CONTACT_ID, CommonDataKinds.Im.DATA1, ContactsContract.Contacts.LOOKUP_KEY}, selection, selectionArgs, Data.CONTACT_ID);
			Contact contact = null;
			long contactId;
			// Maps each IM handle (DATA1) to its lookup key, only for contacts already in
			// cache.map; a repeated handle keeps the last row's key.
			cache.lookupMapVippie = new HashMap<String, String>(cursor.getCount());
			while(cursor.moveToNext())
			{
				contactId = cursor.getLong(0);
				if(contact == null || contact.getId() != contactId)
				{
					contact = cache.map.get(contactId);
				}
				if(contact != null)
				{
					String number = cursor.getString(1);
					Log.e("NewContacts " + number);
					String lookupKey = cursor.getString(2);
					cache.lookupMapVippie.put(number, lookupKey);
				}
			}
		}
		catch(Exception e)
		{
			Log.e(e);
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
	}

	/**
	 * Must be called after filling the Cache for phone numbers
	 * @param cache
	 */
	private void fetchImNumbers(final Cache cache)
	{
		// IM

		Cursor cursor = null;
		// Restricted to IM rows whose protocol column equals the Jabber constant.
		String selection = Data.MIMETYPE + " = ? AND " + CommonDataKinds.Im.DATA5 + " = ?"; // Jabber
		String[] selectionArgs = {CommonDataKinds.Im.CONTENT_ITEM_TYPE, String.valueOf(CommonDataKinds.Im.PROTOCOL_JABBER)};
		try
		{
			cursor = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{Data.CONTACT_ID, CommonDataKinds.Im.DATA1, CommonDataKinds.Im.DATA5}, selection, selectionArgs, Data.CONTACT_ID + ", " + CommonDataKinds.Im.DATA5);
			Contact contact = null;
			long contactId;
			while(cursor.moveToNext())
			{
				contactId = cursor.getLong(0);
				if(contact == null || contact.getId() != contactId)
				    contact = cache.map.get(contactId);
				if(contact != null)
				{
					cursor.getString(1);
					cursor.getInt(2);
				}
			}
		}
		catch(Exception e)
		{
			Log.e(e);
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
	}
	
	@Override
	public long getLastId()
	{
		Cursor cursor = resolver.query(getAndroidContactsUri(), new String[]{ContactsContract.Contacts._ID}, null, null, ContactsContract.Contacts._ID);
		try {
			// No contacts gives -1, which fetch answers with null.
			return cursor.moveToLast() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}
	
	@Override
	public boolean delete(Contact c)
	{
		boolean result = true;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		String[] args = new String[]{String.valueOf(c.getId())};
		// Deleting every raw contact that belongs to the aggregate id removes the aggregate
		// contact from the provider.
		ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI)
				.withSelection(ContactsContract.RawContacts.CONTACT_ID + "=?", args)
				.build());

		try
		{
			resolver.applyBatch(ContactsContract.AUTHORITY, ops);
		}
		catch(RemoteException e)
		{
			// Both checked batch failures are logged and reported as false; unchecked exceptions
			// still propagate.
			result = false;
			Log.w("Error while deleting", e);
		}
		catch(OperationApplicationException e)
		{
			result = false;
			Log.w("Error while deleting", e);
		}
		return result;
	}
	
	@Override
	public String getIntentInsertIdentifier(String id)
	{
		// Maps internal ids to the provider's insert-intent extra keys; any other id, null
		// included, throws IllegalArgumentException.
		if("intent_insert_name".equals(id)) return "name";
		else if("intent_insert_email".equals(id)) return "email";
		else if("intent_insert_phone".equals(id)) return "phone";
		else if("intent_insert_im_protocol".equals(id)) return "im_protocol";
		else if("intent_insert_im_handle".equals(id)) return "im_handle";
		else
			throw new IllegalArgumentException();
	}
	
	@Override
	public int getCommonDataKindsValues(String id)
	{
		// Only the Jabber protocol id is recognised; anything else throws.
		if("im_protocol_jabber".equals(id)) return CommonDataKinds.Im.PROTOCOL_JABBER;
		else
			throw new IllegalArgumentException();
	}

	@Override protected void onContactsChanged()
	{
		// The Contact photo cache is dropped before the base class handles the change.
		mImageRepository.clear();
		super.onContactsChanged();
	}

	@Override
	public int saveFavoriteToAndroidDB(Contact contact, boolean isStarred)
	{
		ContentValues cv = new ContentValues();
		cv.put(ContactsContract.Contacts.STARRED, isStarred ? 1 : 0);
		String where = "_id=?";
		String[] selectionArgs = new String[] {""+contact.getId()};
		// Returns the number of rows updated: 1 for an existing contact id, 0 if no contact has
		// that id.
		return resolver.update(ContactsContract.Contacts.CONTENT_URI, cv, where, selectionArgs);
	}

	private static class ImageLoader implements IImageLoader<Contact>
	{
		@Override
		public Bitmap load(Contact c)
		{
			Bitmap result = null;
			
			long id = c.getId();
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
			// A null stream means the contact has no photo, and the loader then returns null.
			InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(VippieApplication.getContentResolverStatic(), contactUri);
			if(is != null) {
				// A stream that cannot be decoded also gives null; the stream is closed either
				// way, and a close error is only logged.
				result = BitmapFactory.decodeStream(is);
				try {
					is.close();
				} catch (IOException e) {
					Log.e(e);
				}
			}
			
			return result;
		}
		
		@Override
		public boolean cachingAllowed()
		{
			// Contact photos may be kept by the repository.
			return true;
		}
	}

	private static class SinglePhoneImageLoader implements IImageLoader<Phone>
	{
		@Override
		public Bitmap load(Phone p)
		{
			Bitmap result = null;

			// The user part of the phone's URI is resolved to a contact through the provider; a
			// number with no contact yields null.
			String phoneStr = p.getUri().getUser();
			Contact c = ContactsDAOProvider.getProvider().fetchByPhoneNumber(phoneStr, false);
			if(c != null)
			{
				long id = c.getId();
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
				InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(VippieApplication.getContentResolverStatic(), contactUri);
				if(is != null) {
					result = BitmapFactory.decodeStream(is);
					try {
						is.close();
					} catch (IOException e) {
						Log.e(e);
					}
				}
			}
			return result;
		}

		@Override
		public boolean cachingAllowed()
		{
			return true;
		}
	}

	private static class SinglePhoneAvatarManagerImageLoader implements IImageLoader<Phone>
	{
		@Override
		public Bitmap load(Phone p)
		{
			// Always returns null and forbids caching, so it contributes no image.
			return null;
		}
		
		@Override
		public boolean cachingAllowed()
		{
			return false;
		}
	}
}
