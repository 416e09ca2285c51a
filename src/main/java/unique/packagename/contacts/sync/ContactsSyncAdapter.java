/*
 * Runs a contact sync for an account: it broadcasts a start state, hands the work to
 * BuddyContactSyncProvider, which reports trouble by raising counters in the SyncResult, and then
 * broadcasts ok or fail depending on whether any soft or hard error was recorded. A successful run
 * also marks the account's user data as having finished a sync.
 */
package unique.packagename.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import unique.packagename.contacts.sync.provider.BuddyContactSyncProvider;
import unique.packagename.contacts.sync.provider.DownloadPbxContactToNativePhoneBookSyncProvider;
import unique.packagename.contacts.sync.provider.IContactSyncProvider;
import unique.packagename.contacts.sync.provider.PayCallToAllPhoneBookContactSyncProvider;

public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = ContactsSyncAdapter.class.getSimpleName();
	/**
	 * State values sent as the broadcast extra; notifySync compares against SYNC_RESULT_OK to
	 * decide whether to mark the account.
	 */
	public static final String SYNC_RESULT_OK = "ok";
	public static final String SYNC_RESULT_FAILED = "fail";
	public static final String SYNC_STARTED = "start";
	/**
	 * Used both as the broadcast action and as the key of the state extra inside that broadcast.
	 */
	public static final String CONTACTS_SYNC_ACTION = "com.norvilia.yungo.CONTACTS_SYNC";
	public static final String CONTACTS_FINISHED_SYNC = "com.norvilia.yungo.CONTACTS_FINISHED_SYNC";

	public ContactsSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		Log.d(TAG, "onPerformSync");
		notifySync(account, SYNC_STARTED);
		syncUploadPhones(account, extras, syncResult);
		// Both checks run because | does not short-circuit; a single IO exception counted by the
		// provider is a soft error and turns the result into fail.
		if (syncResult.hasSoftError() | syncResult.hasHardError()) {
			Log.d(TAG, "onPerformSync failed there was some errors");
			// modify state of sync in account
			notifySync(account, SYNC_RESULT_FAILED);
		} else {
			Log.d(TAG, "onPerformSync done");
			// modify state of sync in account
			notifySync(account, SYNC_RESULT_OK);
		}
	}

	private void syncDownloadContact(Account account, Bundle extras,
			SyncResult syncResult) {
		IContactSyncProvider provider = new DownloadPbxContactToNativePhoneBookSyncProvider();
		provider.contactSync(getContext(), account, extras, syncResult);
	}

	private void notifySync(Account account, String state) {
		// modify state of sync in account
		AccountManager am = AccountManager.get(getContext());
		// The finished flag is only set to "true" here and never cleared, so one ok run keeps it
		// set even if later runs fail.
		if (state.equals(SYNC_RESULT_OK)) {
			am.setUserData(account, CONTACTS_FINISHED_SYNC, "true");
		}
		// notify user about sync
		Intent intent = new Intent(CONTACTS_SYNC_ACTION);
		intent.putExtra(CONTACTS_SYNC_ACTION, state);
		getContext().sendBroadcast(intent);
	}

	private void assignPayCallToAllPhoneBookContacts(Account account,
			Bundle extras, SyncResult syncResult) {
		IContactSyncProvider provider = new PayCallToAllPhoneBookContactSyncProvider();
		provider.contactSync(getContext(), account, extras, syncResult);

	}

	private void syncUploadPhones(Account account, Bundle extras,
			SyncResult syncResult) {

		IContactSyncProvider provider = new BuddyContactSyncProvider();
		provider.contactSync(getContext(), account, extras, syncResult);
	}

}
