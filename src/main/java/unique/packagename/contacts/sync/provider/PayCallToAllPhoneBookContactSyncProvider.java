/*
 * Reconciles the app's own phone and message data rows with the phone numbers of native
 * address-book contacts. contactSync reads phone rows and two custom phone and message mimetypes,
 * sorted by contact id and skipping SIM-stored rows. getPhonebookContact folds these into one
 * NativeContact per native contact id. insertOrUpdatePayPhones then cancels out numbers present on
 * both sides and deletes the app's rows for numbers no native phone has. Where an app raw contact
 * is missing, it creates one with aggregation rules to the native raw contacts. All writes share
 * one BatchOperation, flushed past 400 operations and at the end.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;

public class PayCallToAllPhoneBookContactSyncProvider implements IContactSyncProvider {
	
	private static final String TAG = PayCallToAllPhoneBookContactSyncProvider.class.getSimpleName();
	
	/**
	 * Data row ids of the app's phone and message entries for one number; 0 means no such row was
	 * read.
	 */
	private class OurPhoneUriId {
		long phoneId;
		long messageId;
	}
	
	/**
	 * Per native contact: its display name, its native phone numbers and raw ids, and the app's
	 * entries by number. rawContactId stays -1 until a row of the app's own mimetypes supplies
	 * one.
	 */
	private static class NativeContact {
		NativeContact(long contactId, long rawContactId, String displayName) {
			this.contactId = contactId;
			this.rawContactId = rawContactId;
			this.displayName = displayName;
		}
		long contactId = -1;
		long rawContactId = -1;
		String displayName = "";
		Set<String> nativePhones = new HashSet<String>();
		Set<Long> nativeRawIds = new HashSet<Long>();
		Map<String, OurPhoneUriId> ourPhones = new HashMap<String, PayCallToAllPhoneBookContactSyncProvider.OurPhoneUriId>();		
		String mimetype;
	}

	@Override
	public void contactSync(Context context, Account account, Bundle extras,
			SyncResult syncResult) {
		
		Log.d(TAG, "assignPayCallToAllPhoneBookContacts Prepare");
		// Phone rows whose DATA3 label equals this value are left out of the native phone set.
		String sipName = "YunGO";
		
		Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI, 
				new String[]{Data._ID, Data.CONTACT_ID, Data.RAW_CONTACT_ID, Data.DATA1, RawContacts.ACCOUNT_TYPE, Contacts.DISPLAY_NAME, Data.MIMETYPE, Data.DATA3, Data.SYNC1}, 
				ContactsContract.Data.MIMETYPE + " IN (?,?, ?)", 
				new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, 
				"vnd.android.cursor.item/vnd.com.fortis.yungo.phone.out", 
				"vnd.android.cursor.item/vnd.com.fortis.yungo.message.out"}, 
				Data.CONTACT_ID);
		
		Map<Long, NativeContact> map = new HashMap<Long, PayCallToAllPhoneBookContactSyncProvider.NativeContact>();
		BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// skip contacts stored on the SIM card
					if (!"vnd.sec.contact.sim".equals(cursor.getString(4))) {
						String mimetype = cursor.getString(6);
						if ("vnd.android.cursor.item/vnd.com.fortis.yungo.phone.out".equals(mimetype)) {
							// Entries of ours are grouped by the native contact id kept in SYNC1,
							// and their raw id is our own raw contact. The first row for a contact
							// id fixes its name and the first of our rows fixes its raw id; later
							// rows only add to its sets.
							NativeContact contact = getPhonebookContact(cursor.getLong(8), cursor.getLong(2), 
									cursor.getString(5), map);
							// Keyed by the number in DATA1, so the phone and message rows for the
							// same number share one entry.
							OurPhoneUriId obj = contact.ourPhones.get(cursor.getString(3));
							if (obj == null) {
								obj = new OurPhoneUriId();
								contact.ourPhones.put(cursor.getString(3), obj);
							}
							obj.phoneId = cursor.getLong(0);
						} else if ("vnd.android.cursor.item/vnd.com.fortis.yungo.message.out".equals(mimetype)) {
							NativeContact contact = getPhonebookContact(cursor.getLong(8), cursor.getLong(2), 
									cursor.getString(5), map);
							OurPhoneUriId obj = contact.ourPhones.get(cursor.getString(3));
							if (obj == null) {
								obj = new OurPhoneUriId();
								contact.ourPhones.put(cursor.getString(3), obj);
							}
							obj.messageId = cursor.getLong(0);
						} else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)
								&& !sipName.equals(cursor.getString(7))) {
							// Native phone rows pass -1, so they never set the raw id; only the
							// app's own rows supply it.
							NativeContact contact = getPhonebookContact(cursor.getLong(1), -1, 
									cursor.getString(5), map);
							contact.nativePhones.add(cursor.getString(3));
							contact.nativeRawIds.add(cursor.getLong(2));
						}
					}
				}
			} finally {
				cursor.close();
			}
			
		}
		
		insertOrUpdatePayPhones(context, account, map, batchOperation);
		batchOperation.execute();
	}
	
	/**
	 * Returns the entry for contactId, creating it on first sight. Example: a native row for
	 * contact 7 creates it with raw id -1; a later app row for 7 with raw id 55 sets it to 55, and
	 * a further one with 60 leaves it at 55.
	 */
	private NativeContact getPhonebookContact(long contactId, long rawContactId, String displayName, Map<Long, NativeContact> map) {
		NativeContact contact = map.get(contactId);
		if (contact == null) {
			contact = new NativeContact(contactId, rawContactId, displayName);
			map.put(contactId, contact);
		} else if (contact.rawContactId == -1 && rawContactId != -1) {
			contact.rawContactId = rawContactId;
		}
		return contact;
	}
	
	private void insertOrUpdatePayPhones(Context context, Account account, Map<Long, NativeContact> map, BatchOperation batchOperation) {
		
		for (Entry<Long, NativeContact> entry : map.entrySet()) {
			NativeContact contact = entry.getValue();
			// Iterates a copy because removing from ourPhones while walking its own key set would
			// throw ConcurrentModificationException.
			Map<String, OurPhoneUriId> tmp = new HashMap<String, PayCallToAllPhoneBookContactSyncProvider.OurPhoneUriId>();
			tmp.putAll(contact.ourPhones);
			
			for (String ourPhone : tmp.keySet()) {
				// A number on both sides is already in place and drops out of both sets. Example:
				// native {111, 222} and ours {111, 333} leave native {222} and ours {333}, whose
				// rows are then deleted.
				if (contact.nativePhones.contains(ourPhone)) {					
					contact.nativePhones.remove(ourPhone);
					contact.ourPhones.remove(ourPhone);
				}
			}
			if (!contact.nativePhones.isEmpty() || !contact.ourPhones.isEmpty()) {
				ContactOperations operation;
				// No app raw contact exists for this native contact, so a new one is created
				// without login or email and named after the native display name.
				if (contact.rawContactId == -1) {
					operation = ContactOperations.createNewContact(account, null, null, true, batchOperation);
					operation.addName(contact.displayName);
				} else {
					operation = ContactOperations.updateExistingContact(context, contact.rawContactId, batchOperation);
				}
				for (String s : contact.nativePhones) {
				}
				for (String key : contact.ourPhones.keySet()) {
					OurPhoneUriId removePhone = contact.ourPhones.get(key);
					if (removePhone.phoneId != 0) {
						operation.addDeleteOp(ContentUris.withAppendedId(Data.CONTENT_URI, removePhone.phoneId));
					}
					if (removePhone.messageId != 0) {
						operation.addDeleteOp(ContentUris.withAppendedId(Data.CONTENT_URI, removePhone.messageId));
					}
				}
				// Only a newly created raw contact gets aggregation rules, one for each native raw
				// contact.
				if (contact.rawContactId == -1) {
					for (Long rawId : contact.nativeRawIds) {
						operation.addAgregationRule(rawId);
					}
				}
			}
			// Flushes once more than 400 operations are queued; contactSync applies the remainder
			// after this method returns.
			if (batchOperation.size() > 400) {
				batchOperation.execute();
			}
		}
	}

}
