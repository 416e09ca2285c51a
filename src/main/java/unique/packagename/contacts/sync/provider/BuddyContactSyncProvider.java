/*
 * Keeps the server's copy of the user's phone book in step with a per-account switch stored in
 * account user data. When the switch is on, it deletes native raw contacts that no longer pair,
 * uploads the whole phone book, polls a check call with the returned token until the server hands
 * back ADD and DEL deltas, and applies those as contacts-provider batches. When it is off, it
 * uploads an empty list once to clear the server copy. Failures reach the sync framework as a
 * raised IO exception count.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneDelta;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneIds;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.HttpRequestTask;

public class BuddyContactSyncProvider implements IContactSyncProvider {
	private static final String TAG = BuddyContactSyncProvider.class
			.getSimpleName();

	public static final String BUDDY_CONTACTS_UPLOAD_ENABLE = "contacts_sync_upload_contact_enable";

	private static final String IS_UPLOADED_EMPTY_CONTACTS_LIST = "is_uploaded_empty_contact_list";

	/**
	 * Upper bound on check polls for one token; with WAIT_PENDING of 5000 ms the wait can reach
	 * 100 × 5 s = 500 s after the initial 500 ms.
	 */
	private static final int SINGLE_TOKEN_RETRY_COUNT = 100;

	private static final String METHOD_FULL_UPLOAD = "full";

	private static final String METHOD_REMOVE = "remove";

	private static final String METHOD_PARTIAL_UPLOAD = "update";

	private static final long WAIT_INITIAL = 500;

	private static final long WAIT_PENDING = 5000;

	private static final int TOKEN_PENDING = 454;

	private static final int TOKEN_EXPIRED = 453;

	/**
	 * Set by uploadFullContactList and read by contactSync right after; it is reset before each
	 * upload so a failure from an earlier sync is not counted again.
	 */
	private boolean uploadFailed;

	@Override
	public void contactSync(Context context, Account account, Bundle extras,
			SyncResult syncResult) {
		// check if contact upload is enable
		AccountManager am = AccountManager.get(context);
		String uploadEnableStr = am.getUserData(account,
				BUDDY_CONTACTS_UPLOAD_ENABLE);
		// Missing or empty user data means disabled; otherwise Boolean.valueOf is true only for
		// "true" in any letter case.
		Boolean contactSynEnable = TextUtils.isEmpty(uploadEnableStr) ? false
				: Boolean.valueOf(uploadEnableStr);
		if (contactSynEnable) {
			Log.d(TAG, "contactSync upload buddy list");
			// upload full contact list
			uploadFailed = false;
			boolean result = uploadFullContactList(context, account);
			if (uploadFailed) {
				syncResult.stats.numIoExceptions++;
			}
			// Recording "false" marks the server as holding a real list, which arms the empty-list
			// cleanup for when upload is later disabled.
			if (result) {
				am.setUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST,
						"false");
			}
		} else {
			// When disabled the flag works as a small state machine: empty means nothing to do,
			// "false" means upload an empty list and store "true" on success, "true" is reset to
			// empty. Example: enabled sync stores "false"; after disabling, the next sync clears
			// the server and stores "true", the next stores "", later ones do nothing.
			String isUploadedStr = am.getUserData(account,
					IS_UPLOADED_EMPTY_CONTACTS_LIST);
			if (!TextUtils.isEmpty(isUploadedStr)) {
				if (Boolean.valueOf(isUploadedStr)) {
					Log.d(TAG,
							"contactSync disabled. Empty list already uploaded");
					am.setUserData(account, IS_UPLOADED_EMPTY_CONTACTS_LIST, "");
				} else {
					Log.d(TAG, "contactSync disabled. Uploading empty list");
					// upload empty contact list to cleanup all previous contact
					boolean result = uploadEmptyContactList(context);
					if (result) {
						am.setUserData(account,
								IS_UPLOADED_EMPTY_CONTACTS_LIST, "true");
					} else {
						syncResult.stats.numIoExceptions++;
					}
				}
			}
		}

	}

	/**
	 * Returns true once the full upload itself was accepted, even when the later poll for deltas
	 * failed; that failure reaches the caller only through uploadFailed. A null collector or an
	 * empty phone book returns false without touching uploadFailed.
	 */
	private boolean uploadFullContactList(Context context, Account account) {
		boolean uploaded = false;
		PhoneBookContactsCollector collector = PhoneBookContactsCollector
				.newInstanceWithAllContact(context, account);
		if (collector != null) {
			resolveNoPairedContact(context, collector);
			List<PhoneBookContact> phoneBookContacts = collector
					.getAllNativeContacts();
			if (!phoneBookContacts.isEmpty()) {
				HttpActionResponse response = HttpRequestTask.execute(context,
						new ContactUploadHttpAction(METHOD_FULL_UPLOAD,
								phoneBookContacts));
				if (Status.OK.equals(response.getStatus())) {
					waitTime(WAIT_INITIAL);
					// The OK response carries the token the check call polls with; a null result
					// means polling gave up, which marks the upload as failed, and the null is
					// then ignored by createAndJoinToNativeContact.
					List<PhoneDelta> phoneDeltas = downloadContactResponseIfAvailable(
							context, (String) response.getObj());
					uploadFailed = phoneDeltas == null;
					createAndJoinToNativeContact(context, account, collector,
							phoneDeltas);
					uploaded = true;
				} else {
					uploadFailed = true;
				}
			}
		}
		return uploaded;
	}

	private boolean uploadEmptyContactList(Context context) {
		boolean uploaded = true;
		HttpActionResponse response = HttpRequestTask.execute(context,
				new ContactUploadHttpAction(METHOD_FULL_UPLOAD,
						new ArrayList<PhoneBookContact>()));
		if (Status.OK.equals(response.getStatus())) {
			waitTime(WAIT_INITIAL);
		} else {
			uploaded = false;
		}
		return uploaded;
	}

	private void createAndJoinToNativeContact(Context context, Account account,
			PhoneBookContactsCollector collector,
			List<PhoneDelta> phoneDeltas) {
		if (phoneDeltas != null) {
			for (PhoneDelta delta : phoneDeltas) {
				Log.d(TAG, "add contact to buddies:" + delta);
			}
			BatchOperation batchOperation = new BatchOperation(context,
					context.getContentResolver());
			for (PhoneDelta delta : phoneDeltas) {
				switch (delta.getType()) {
				case ADD:
					addContactOperations(context, account, collector,
							batchOperation, delta);
					break;
				case DEL:
					addDelContactOperations(collector, batchOperation, delta);
					break;
				}
				// Flushes once more than 100 operations are queued so no single applyBatch grows
				// without bound; the final execute applies the rest and returns at once if nothing
				// is left.
				if (batchOperation.size() > 100) {
					batchOperation.execute();
				}
			}
			batchOperation.execute();
		}
	}

	/**
	 * An existing raw contact (id > -1) is updated, otherwise a new one is created for the delta's
	 * login and number. Name, phone, action and aggregation rows are added only when the delta's
	 * number is a key of the contact's phone map with a known original number; otherwise just the
	 * create or update is queued.
	 */
	private void addContactOperations(Context context, Account account,
			PhoneBookContactsCollector collector,
			BatchOperation batchOperation, PhoneDelta delta) {
		PhoneBookContact phonebookContact = collector.getContactById(delta
				.getContactId());
		ContactOperations operation;
		if (phonebookContact.getRawContactId() > -1) {
			operation = ContactOperations.updateExistingContact(context,
					phonebookContact.getRawContactId(), batchOperation);
		} else {
			operation = ContactOperations.createNewContact(account,
					delta.getLogin(), delta.getNumber(), true, batchOperation);
		}

		Map<String, PhoneIds> phonesMap = phonebookContact.getPhonesMap();
		PhoneIds matchedPhone = phonesMap.get(delta.getNumber());
		if (matchedPhone != null && matchedPhone.getOriginalNumber() != null) {
			operation.addName(phonebookContact.getDisplayName());
			// The delta number is looked up in the map as is and written with a leading plus, e.g.
			// 15551234567 becomes +15551234567.
			operation.addPhone("+" + delta.getNumber(),
					matchedPhone.getOriginalNumber(),
					matchedPhone.getPhoneType(), delta.getLogin(), false);
			operation.addFreeActions(delta.getLogin(),
					matchedPhone.getOriginalNumber(),
					"+" + delta.getNumber(), matchedPhone.getPhoneType(),
					matchedPhone.getPhoneLabel());
			operation.addPayActions(matchedPhone.getOriginalNumber(),
					"+" + delta.getNumber(), matchedPhone.getPhoneType(),
					matchedPhone.getPhoneLabel());
			operation.addAgregationRule(matchedPhone.getRawContactId());

		}
	}

	/**
	 * Counts the phones carrying our own data row (ourId > -1). With two or more, only the delta
	 * number's rows are deleted and the raw contact stays; with exactly one, the whole raw contact
	 * is deleted; with none, only a log line. Example: three buddy numbers and one DEL leave two.
	 * Raw id -1 is left alone.
	 */
	private void addDelContactOperations(PhoneBookContactsCollector collector,
			BatchOperation batchOperation, PhoneDelta delta) {
		PhoneBookContact phonebookContact = collector.getContactById(delta
				.getContactId());
		if (phonebookContact.getRawContactId() > -1) {
			// count buddy numbers
			int buddyNumbers = 0;
			for (Entry<String, PhoneIds> phone : phonebookContact.getPhonesMap()
					.entrySet()) {
				if (phone.getValue().getOurId() > -1L) {
					buddyNumbers++;
				}
			}
			if (buddyNumbers > 1) {
				PhoneIds phoneIds = phonebookContact.getPhonesMap().get(
						delta.getNumber());
				if (phoneIds != null) {
					addDelPhoneOperations(batchOperation, phoneIds);
				}
			} else if (buddyNumbers == 1) {
				Builder delete = ContactOperations
						.newDeleteCpo(ContentUris.withAppendedId(
								ContactsContract.RawContacts.CONTENT_URI,
								phonebookContact.getRawContactId()));
				batchOperation.add(delete.build());
			} else {
				Log.d(TAG, "Cannot found matched phone to:" + delta
						+ " on contact:" + phonebookContact);
			}
		}
	}
	
	/**
	 * Deletes the main data row for the number, then each of the five extra mime-typed rows whose
	 * id is not -1.
	 */
	private void addDelPhoneOperations(BatchOperation batchOperation,
			PhoneIds phoneIds) {
		batchOperation.add(ContactOperations.newDeleteCpo(
				ContentUris.withAppendedId(
						ContactsContract.Data.CONTENT_URI,
						phoneIds.getOurId())).build());
		if (phoneIds.getOurMimeTypedAudioId() != -1L) {
			batchOperation.add(ContactOperations.newDeleteCpo(
					ContentUris.withAppendedId(
							ContactsContract.Data.CONTENT_URI,
							phoneIds.getOurMimeTypedAudioId())).build());
		}
		if (phoneIds.getOurMimeTypedAudioOutId() != -1L) {
			batchOperation.add(ContactOperations.newDeleteCpo(
					ContentUris.withAppendedId(
							ContactsContract.Data.CONTENT_URI,
							phoneIds.getOurMimeTypedAudioOutId())).build());
		}
		if (phoneIds.getOurMimeTypedVideoId() != -1L) {
			batchOperation.add(ContactOperations.newDeleteCpo(
					ContentUris.withAppendedId(
							ContactsContract.Data.CONTENT_URI,
							phoneIds.getOurMimeTypedVideoId())).build());
		}
		if (phoneIds.getOurMimeTypedMessageId() != -1L) {
			batchOperation.add(ContactOperations.newDeleteCpo(
					ContentUris.withAppendedId(
							ContactsContract.Data.CONTENT_URI,
							phoneIds.getOurMimeTypedMessageId())).build());
		}
		if (phoneIds.getOurMimeTypedMessageOutId() != -1L) {
			batchOperation.add(ContactOperations.newDeleteCpo(
					ContentUris.withAppendedId(
							ContactsContract.Data.CONTENT_URI,
							phoneIds.getOurMimeTypedMessageOutId())).build());
		}
	}

	/**
	 * Polls the check endpoint with the upload token. An OK response returns its delta list at
	 * once; status 454 waits 5 s and tries again; any other status, including 453, stops polling
	 * and returns null, as does running out of the 100 tries.
	 */
	private List<PhoneDelta> downloadContactResponseIfAvailable(
			Context context, String token) {
		long delayed = 0L;
		int i = 0;
		while (i < SINGLE_TOKEN_RETRY_COUNT) {
			HttpActionResponse response = HttpRequestTask.execute(context,
					new ContactCheckHttpAction(token));
			if (Status.OK.equals(response.getStatus())) {
				return (List<PhoneDelta>) response.getObj();
			}
			switch (response.getStatusCode()) {
			case TOKEN_PENDING:
				waitTime(WAIT_PENDING);
				delayed += WAIT_PENDING;
				i++;
				continue;
			}
			break;
		}
		Log.d(TAG, "got data after " + delayed / 1000 + " s");
		return null;
	}

	/**
	 * An interrupt ends the sleep early and is only logged, so the caller carries on as if the
	 * full time had passed.
	 */
	private void waitTime(long milis) {
		try {
			Log.d(TAG, "sleep start for:" + milis);
			Thread.sleep(milis);
			Log.d(TAG, "sleep stop");
		} catch (InterruptedException e) {
			Log.e(TAG, "sleep interrupted", e);
		}
	}

	/**
	 * With more than one phone, the raw contact is kept if any phone has both a foreign and our id
	 * above -1, and then only phones without a foreign id lose their rows; otherwise it is
	 * deleted. One phone or fewer deletes it outright. Example: phones A (foreign 7, ours 12) and
	 * B (foreign -1) keep the contact and drop B's rows.
	 */
	private void resolveNoPairedContact(Context context,
			PhoneBookContactsCollector collector) {
		BatchOperation batchOperation = new BatchOperation(context,
				context.getContentResolver());
		for (PhoneBookContact contact : collector.getNoPairedNativeNumbers()) {
			Log.d(TAG, "Cleanup no paired contact:" + contact);
			if (contact.getPhonesMap().size()>1){
				boolean buddyRawContactEligibleToDelete = true;
				for (Entry<String, PhoneIds> phone : contact.getPhonesMap().entrySet()){
					PhoneIds phoneIds = phone.getValue();
					if (phoneIds.getForeignId() > -1L){
						if (phoneIds.getOurId() > -1L){
							buddyRawContactEligibleToDelete = false;
						}
					}
				}
				if(buddyRawContactEligibleToDelete){
					Builder delete = ContactOperations
							.newDeleteCpo(ContentUris.withAppendedId(
									ContactsContract.RawContacts.CONTENT_URI,
									contact.getRawContactId()));
					batchOperation.add(delete.build());
				} else {
					for (Entry<String, PhoneIds> phone : contact.getPhonesMap().entrySet()){
						PhoneIds phoneIds = phone.getValue();
						if (phoneIds.getForeignId() == -1L){
							addDelPhoneOperations(batchOperation, phoneIds);
						}
					}
				}
			} else {
				Builder delete = ContactOperations
						.newDeleteCpo(ContentUris.withAppendedId(
								ContactsContract.RawContacts.CONTENT_URI,
								contact.getRawContactId()));
				batchOperation.add(delete.build());
			}
			// Executing per contact makes each contact's deletes a separate applyBatch, so a
			// rejection by the provider drops only that contact's operations.
			batchOperation.execute();
		}
	}

}
