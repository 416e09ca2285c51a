/*
 * Mirrors a server-side contact directory into the Android contacts provider under the sync
 * account. contactSync downloads groups, contacts and an md5 of the list. It skips all work when
 * that md5 matches the one kept in the account's user data, and otherwise runs syncContacts, then
 * syncAvatars, before storing the new md5. syncContacts matches each remote login to a raw
 * contact's SOURCE_ID and queues inserts, updates and deletes on a BatchOperation. syncAvatars
 * then compares photo timestamps for the raw contacts now in the provider and downloads avatars
 * that changed.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.jalvatra.contacts.ContactForSync;
import com.jalvatra.contacts.Phone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unique.packagename.contacts.groups.Group;
import unique.packagename.contacts.groups.GroupManager;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.operations.GroupOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.features.avatar.AvatarAction;
import unique.packagename.features.profile.IMyProfileEditor;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.http.HttpStreamRequestAsyncTask;
import unique.packagename.util.StringUtils;

public class DownloadPbxContactToNativePhoneBookSyncProvider implements IContactSyncProvider{
	private static final String TAG = DownloadPbxContactToNativePhoneBookSyncProvider.class.getSimpleName();
	/**
	 * Account user-data key holding the md5 of the last contact list applied in full; it is
	 * written only after both sync steps return normally.
	 */
	private static final String LAST_MD5_SYNC_HASH = "contacts_hash";

	@Override
	public void contactSync(Context context, Account account, Bundle extras,
			SyncResult syncResult) {
		
		// Runs the download request synchronously on the sync thread; a non-OK status or an empty
		// payload counts as one I/O error and leaves local contacts untouched.
		HttpActionResponse response = HttpRequestTask.execute(context, new ContactsDownloadHttpAction(context));
		if (HttpActionResponse.Status.OK.equals(response.getStatus()) && response.getObj() != null) {
			ContactsDownloadHttpAction.Data data = (ContactsDownloadHttpAction.Data) response.getObj();
			
			String lastDownloadedHash = AccountManager.get(context).getUserData(account, LAST_MD5_SYNC_HASH);
			// An equal stored md5 means the server list is unchanged, so nothing is written; an
			// empty stored value, as on a first sync, always forces a full sync.
			if (!StringUtils.isNullOrEmpty(lastDownloadedHash) && lastDownloadedHash.equals(data.md5)) {
				Log.d(TAG, "syncDownloadContact downloaded contacts has no changes");
			} else {
				List<Group> groups = data.groups;
				Set<ContactForSync> contacts = data.contacts;
				// The hash is saved only after both steps return. An IllegalArgumentException from
				// either skips it, and syncAvatars throws one whenever any avatar download failed,
				// so the next sync repeats the whole pass even if the list is unchanged.
				try {
					syncContacts(context, account, groups, contacts);				
					syncAvatars(context, account, contacts);
					
					// set new hash
					AccountManager.get(context).setUserData(account, LAST_MD5_SYNC_HASH, data.md5);
				} catch (IllegalArgumentException e) {
					Log.w(TAG, "syncContacts failed", e);
					syncResult.stats.numIoExceptions++;
				}				
			}
		} else {
			syncResult.stats.numIoExceptions++;
		}
		
	}
	
	
	
	/**
	 * Groups are reconciled and their batch executed before any contact operation is queued.
	 * Contacts are then matched by login against raw contacts' SOURCE_ID: unmatched remote
	 * contacts are inserted, matched ones updated, and this account's raw contacts with no remote
	 * counterpart deleted.
	 */
	private void syncContacts(final Context context, final Account account, 
			final List<Group> remoteGroups, final Set<ContactForSync> remoteContacts) {
		Log.d(TAG, "syncContacts");
		BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());
		//groups
		List<Group> localGroups = GroupManager.getDao().getGroups(context);
		// Starts as every local group; each group matched by a remote one is taken out, so what is
		// left exists only locally and is deleted below.
		List<Group> groupsForDelete = new ArrayList<Group>(localGroups);
		for (Group remoteGroup : remoteGroups) {
			Group localGroup = GroupOperations.findMatchedGroup(remoteGroup, localGroups);
			if (localGroup == null) {
				GroupOperations.insertGroup(account, remoteGroup, batchOperation);
			} else {
				GroupOperations.updateGroup(localGroup, remoteGroup, batchOperation);
				groupsForDelete.remove(localGroup);
			}
		}
		
		for (Group group : groupsForDelete) {
			GroupOperations.deleteGroup(group, batchOperation);
		}
		
		batchOperation.execute();
		
		///contacts 
		Map<String, Long> contactIdWithRawIdMap = getLocalContactsMap(context, account);
		// A live view of the map's values, so removing a raw id here also removes its map entry;
		// after the loop it holds only raw contacts whose SOURCE_ID matched no remote login.
		// Example: local {alice→42, bob→43} and remote {alice, carol} give an update of 42, an
		// insert for carol and a delete of 43.
		Collection<Long> contactsForDelete =  contactIdWithRawIdMap.values();
		for (ContactForSync remoteContact : remoteContacts) {
			Long localContactRawId = contactIdWithRawIdMap.get(remoteContact.getLogin());
			if (localContactRawId == null) {
				insertContact(account, remoteContact, batchOperation);
			} else {
				updateContact(context, account, remoteContact, localContactRawId, batchOperation);
				contactsForDelete.remove(localContactRawId);
			}
			// Flushes once more than 300 operations are queued (at 301); the deletes below go into
			// the same batch and are applied by the final execute.
			if (batchOperation.size() > 300) {
				batchOperation.execute();
			}
		}
		
		for (Long rawContactId : contactsForDelete) {
			ContentProviderOperation.Builder delete = ContactOperations.newDeleteCpo(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId));
			batchOperation.add(delete.build());
		}
		
		batchOperation.execute();
	}
	
	/**
	 * Links remote contacts to this account's raw contacts by SOURCE_ID, then walks the existing
	 * photo rows: a stored timestamp in SYNC2 that differs from the remote one triggers a download
	 * or a photo removal. Contacts left without a photo row get one added. A failed download is
	 * only reported, as an IllegalArgumentException, after the batch is applied, so successful
	 * photo changes are kept. Entries are removed from remoteContacts, which is the caller's set.
	 */
	private void syncAvatars(Context context, Account account, Set<ContactForSync> remoteContacts) {
		Map<Long, ContactForSync> localRawIdMap;
		Map<String, ContactForSync> remoteLoginMap;
		
		Log.d(TAG, "syncAvatars prepare");
		localRawIdMap = new HashMap<Long, ContactForSync>();
		remoteLoginMap = new HashMap<String, ContactForSync>();
		for(ContactForSync contact : remoteContacts) {
			remoteLoginMap.put(contact.getLogin(), contact);
		}
		Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
	            .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
	            .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
	            .build();
		
		Cursor c = context.getContentResolver().query(rawContactUri, 
				new String[]{RawContacts._ID, RawContacts.SOURCE_ID}, 
				null, null, null);
		try {
			while(c.moveToNext()) {
				long rawId = c.getLong(0);
				String sourceId = c.getString(1);
				
				ContactForSync contact = remoteLoginMap.get(sourceId);				
				if (contact != null) {
					// The raw id recorded here is what the later photo operations target,
					// including those for contacts that have no photo row yet.
					contact.setBuddyRawId(rawId);
					localRawIdMap.put(rawId, contact);
				}
			}
		} finally {
			c.close();
		}
		
		BatchOperation batchOperation = new BatchOperation(context, context.getContentResolver());	
		HttpStreamRequestAsyncTask task = new HttpStreamRequestAsyncTask(context);
		boolean avatarDownloadFailed = false;
		IMyProfileEditor myProfileEditor = MyProfileProvider.getProfile().edit();		
		// Data rows limited to this account's raw contacts and, by the selection below, to photo
		// rows only.
		Uri query = ContactsContract.Data.CONTENT_URI.buildUpon()
	            .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
	            .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
	            .build();
		c = context.getContentResolver().query(query, 
				new String[]{ContactsContract.Data._ID, 
				ContactsContract.Data.RAW_CONTACT_ID, 
				ContactsContract.Data.SYNC2, 
				ContactsContract.Data.CONTACT_ID}, 
				ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", null, null);
		try {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				long rawId = c.getLong(1);
				long timestamp = c.getLong(2);
				int contactId = c.getInt(3);
				Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
				ContactForSync contact = localRawIdMap.get(rawId);
				if (contact != null) {
					if (contact.isAvatarExist()) {						
						// Equal timestamps mean the local photo is current, so no download is
						// made.
						if (contact.getAvatarTimestamp() != timestamp) {
							Log.d(TAG, "Download avatar for update:" + contact.getLogin());
							HttpActionResponse response = task.runInSyncMode(AvatarAction.getDownloadAction(contact.getLogin(), context));
							// Sticky flag: one failed download makes the whole call throw at the
							// end, while the loop still goes on with the other contacts.
							avatarDownloadFailed |= !HttpActionResponse.Status.OK.equals(response.getStatus());
							if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
								byte[] photo = (byte[])response.getObj();
								ContactOperations contactOp = ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation);
								contactOp.updatePhoto(uri, photo, contact.getLogin(), 
										contact.getAvatarTimestamp(), contactId);	
								// For the account's own login the user's profile avatar is also
								// replaced, decoded from the same bytes.
								if (contact.getLogin().equals(account.name)) {
									Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
									myProfileEditor.setAvatar(context, bitmap).setAvatarTimestamp(contact.getAvatarTimestamp()).commit();									
								}
							}
						}
					} else {						
						// The server reports no avatar and the stored timestamp differs, so the
						// photo is updated with null data and the new timestamp; for the account's
						// own login the profile avatar is cleared too.
						if (contact.getAvatarTimestamp() != timestamp) {
							//delete avatar
							ContactOperations contactOp = ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation);
							contactOp.updatePhoto(uri, null, contact.getLogin(), contact.getAvatarTimestamp(), contactId);	
							if (contact.getLogin().equals(account.name)) {									
								myProfileEditor.setAvatar(context, null).setAvatarTimestamp(contact.getAvatarTimestamp()).commit();									
							}
						}
					}
				}
				// Drops each handled contact from the set, so the loop after this cursor only sees
				// remote contacts that had no photo row in this account.
				remoteContacts.remove(contact);
				if(batchOperation.size() > 10){
					batchOperation.execute();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		//add avatars for contacts that have no local photo row yet
		for (ContactForSync contact : remoteContacts) {
			if (contact.isAvatarExist()) {						
				Log.d(TAG, "Download avatar for insert:" + contact.getLogin());
				HttpActionResponse response = task.runInSyncMode(AvatarAction.getDownloadAction(contact.getLogin(), context));
				avatarDownloadFailed |= !HttpActionResponse.Status.OK.equals(response.getStatus());
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					byte[] photo = (byte[])response.getObj();
					ContactOperations contactOp = ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation);
					contactOp.addPhoto(photo, contact.getLogin(), contact.getAvatarTimestamp());
					
					if (contact.getLogin().equals(account.name)) {
						Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
						myProfileEditor.setAvatar(context, bitmap).setAvatarTimestamp(contact.getAvatarTimestamp()).commit();									
					}
				}
			} else {						
				// A contact without a server avatar still gets addPhoto with null image data and
				// the remote timestamp.
				ContactOperations contactOp = ContactOperations.updateExistingContact(context, contact.getBuddyRawId(), batchOperation);
				contactOp.addPhoto(null, contact.getLogin(), contact.getAvatarTimestamp());
			}
			if (batchOperation.size() > 10) {
				batchOperation.execute();
			}
		}
		
		// Final flush of the queued photo operations, done before any download failure is
		// reported.
		batchOperation.execute();
		if (avatarDownloadFailed) {
			throw new IllegalArgumentException("Avatar download failed");
		}
	}
	
	/**
	 * Maps each raw contact's SOURCE_ID, the remote login, to its raw contact id for this account;
	 * if two raw contacts share a SOURCE_ID, the later row from the cursor wins.
	 */
	private Map<String, Long> getLocalContactsMap(Context context, Account account) {
		Map<String, Long> localRawIdMap = new HashMap<String, Long>();
		Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
		
		Cursor c = context.getContentResolver().query(rawContactUri, 
				new String[]{RawContacts._ID, RawContacts.SOURCE_ID}, 
				null, null, null);
		try {
			while(c.moveToNext()) {
				localRawIdMap.put(c.getString(1), c.getLong(0));
			}
		} finally {
			c.close();
		}
		
		return localRawIdMap;
	}
	
	/**
	 * Queues a new raw contact under the account, keyed by login, with name, email, actions, city
	 * and country, each remote phone and each group membership. Phones marked external also get
	 * pay actions.
	 */
	private void insertContact(Account account, ContactForSync contactForSync, BatchOperation batchOperation) {
		ContactOperations contact = ContactOperations.createNewContact(account, contactForSync.getLogin(),
				contactForSync.getEmail(), false, batchOperation);
		contact.addName(contactForSync.getFirstName(), contactForSync.getLastName(), contactForSync.getLogin());
		contact.addEmail(contactForSync.getEmail());
		contact.addFreeActions(contactForSync.getLogin(), contactForSync.getEmail(), contactForSync.getEmail(), 2, "");
		contact.addCountry(contactForSync.getCity(), contactForSync.getCountry());
		for (Phone phone : contactForSync.getPhones()) {
			contact.addPhone(phone.getUser(), phone.getUser(), phone.getType(), phone.getLogin(), phone.isExternal());
			if (phone.isExternal()) {
				contact.addPayActions(phone);
			}
		}
		for (int groupId : contactForSync.getGroupIds()) {
			contact.addGroupMember(groupId);
		}
	}
	
	
	/**
	 * Reads every data row of one raw contact and reconciles it with the remote record. Name,
	 * email and postal rows are updated in place from their old and new values. Phone and
	 * group-membership rows are kept when the remote contact still has them and deleted otherwise,
	 * and remote phones or groups with no local row are added after the loop.
	 */
	private void updateContact(Context context, Account account, ContactForSync syncContact, long contactRawId, BatchOperation batchOperation) {
		Uri query = DataQuery.CONTENT_URI.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
				.build();
		Cursor c = context.getContentResolver().query(query, 
				DataQuery.PROJECTION, DataQuery.SELECTION, new String[]{String.valueOf(contactRawId)}, null);
		ContactOperations contactOp = ContactOperations.updateExistingContact(context, contactRawId, batchOperation);
		// Working copies: entries matched to an existing row are removed, leaving only what must
		// be added after the cursor loop.
		List<Phone> phonesForAdd = new ArrayList<Phone>(syncContact.getPhones());
		List<Integer> groupsForAdd = new ArrayList<Integer>(syncContact.getGroupIds());
		
		try {
			while (c.moveToNext()) {
				long id = c.getLong(DataQuery.COLUMN_ID);
				String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
				Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
				if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
					contactOp.updateName(uri, c.getString(DataQuery.COLUMN_GIVEN_NAME), syncContact.getFirstName(), 
							c.getString(DataQuery.COLUMN_FAMILY_NAME), syncContact.getLastName(), syncContact.getLogin());
				} else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
					contactOp.updateEmail(uri, c.getString(DataQuery.COLUMN_EMAIL_ADDRESS), syncContact.getEmail());
				} else if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
					contactOp.updatePostal(uri, c.getString(DataQuery.COLUMN_CITY), c.getString(DataQuery.COLUMN_COUNTRY), 
							syncContact.getCity(), syncContact.getCountry());
				} else if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
					String existingPhone = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
					boolean exist = false;
					for(Phone remotePhone : syncContact.getPhones()) {
						// Phones match on the user part of the remote phone's URI. Example: remote
						// users 100 and 200, local rows 100 and 300, login alice: 100 is kept, 300
						// is deleted and 200 is added.
						if (existingPhone.equals(remotePhone.getUri().getUser())) {
							phonesForAdd.remove(remotePhone);
							exist = true;
							break;
						}
					}
					// A row holding the contact's own login is kept even when no remote phone
					// matches it.
					if (!exist 
							&& !existingPhone.equals(syncContact.getLogin())) {
						//remove from ph\contacts
						contactOp.addDeleteOp(uri);
					}					
				} else if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
						int existingGroupId = c.getInt(DataQuery.COLUMN_GROUP_ID);
						boolean exist = false;
						for (Integer remoteGroupId : syncContact.getGroupIds()) {
							if (existingGroupId == remoteGroupId) {
								// remoteGroupId is an Integer, so List.remove(Object) runs and
								// removes that value rather than the element at that index.
								groupsForAdd.remove(remoteGroupId);
								exist = true;
								break;
							}
						}
						if (!exist) {
							//delete from ph\contacts
							contactOp.addDeleteOp(uri);
						}
				}
			}
			
			//add new phones and groups if need
			for(Phone phone : phonesForAdd) {
				contactOp.addPhone(phone.getUser(), phone.getUser(), phone.getType(), phone.getLogin(), phone.isExternal());
				if (phone.isExternal()) {
					contactOp.addPayActions(phone);
				}
			}
			
			for (int groupId : groupsForAdd) {
				contactOp.addGroupMember(groupId);
			}
		} finally {
			c.close();
		}
	}
	
	/**
	 * Projection and column indexes for reading a raw contact's data rows; several indexes share a
	 * position because DATA1, DATA2 and DATA3 hold different fields for each mimetype.
	 */
	private static final class DataQuery {
        public static final String SELECTION = ContactsContract.Data.RAW_CONTACT_ID + "=?";
        
        public static final String[] PROJECTION = { ContactsContract.Data._ID, 
                                                    ContactsContract.Data.MIMETYPE, 
                                                    ContactsContract.Data.DATA1, 
                                                    ContactsContract.Data.DATA2, 
                                                    ContactsContract.Data.DATA3, 
                                                    ContactsContract.Data.DATA7, 
                                                    ContactsContract.Data.DATA10,
                                                    GroupMembership.GROUP_SOURCE_ID, 
                                                    ContactsContract.Data.RAW_CONTACT_ID};

        public static final int COLUMN_ID = 0;
        //MIMETYPE
        public static final int COLUMN_MIMETYPE = 1;
        //Email
        public static final int COLUMN_EMAIL_ADDRESS = 2;
        //Phone
        public static final int COLUMN_PHONE_NUMBER = 2;
        //StructuredName
        public static final int COLUMN_DISPLAY_NAME = 2;
        /**
         * For StructuredName, DATA2 and DATA3 are the given and family names.
         */
        public static final int COLUMN_GIVEN_NAME = 3;
        public static final int COLUMN_FAMILY_NAME = 4;
        //StructuredPostal (city, country)
        public static final int COLUMN_CITY = 5;
        /**
         * For StructuredPostal, DATA7 and DATA10 are city and country, at positions 5 and 6.
         */
        public static final int COLUMN_COUNTRY = 6;
        public static final int COLUMN_DATA2 = 3;
        public static final int COLUMN_DATA3 = 4;
        //GroupMembership
        public static final int COLUMN_GROUP_ID = PROJECTION.length - 2;
        /**
         * Both indexes are counted from the end of PROJECTION: with nine columns the group index
         * above is 7, the GROUP_SOURCE_ID column, and this one is 8.
         */
        public static final int COLUMN_RAW_CONTACT_ID = PROJECTION.length - 1;
        
        /** Data content URI */
        public static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;
	}
}
