/*
 * Contract for one contact sync pass over an account, given the sync extras and a SyncResult that
 * records the outcome.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

public interface IContactSyncProvider {
	public void contactSync(final Context context,final Account account, final Bundle extras, final SyncResult syncResult);
}
