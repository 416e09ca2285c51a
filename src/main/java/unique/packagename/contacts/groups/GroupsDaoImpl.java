/*
 * Loads the app account's groups from the Android contacts provider. NOTES holds the parent id and
 * the default flag, SOURCE_ID becomes the group id and _ID the row id. With no account, an empty
 * list is returned.
 */
package unique.packagename.contacts.groups;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.contacts.auth.Authenticator;

class GroupsDaoImpl implements IGroupsDao {

	private static final String TAG = GroupsDaoImpl.class.getSimpleName();

	@Override
	public List<Group> getGroups(Context context) {
		List<Group> list = new ArrayList<Group>();
		Account account = Authenticator.getAccount(context);
		if (account != null) {
			// The account name and type parameters limit the query to this account's groups.
			final Uri syncUri = ContactsContract.Groups.CONTENT_URI.buildUpon()
				.appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type).build();
			Cursor cursor = null;
			try {
				// The code below reads the columns by index, so their order matters: 0 source id,
				// 1 title, 2 notes, 3 row id.
				cursor = context.getContentResolver().query(syncUri, new String[] { Groups.SOURCE_ID,
					Groups.TITLE, Groups.NOTES, Groups._ID }, null, null, null);
				while (cursor.moveToNext()) {
					// notes hold "parentId;isDefault"
					String notes = cursor.getString(2);
					// "5;true" splits into ["5", "true"]. Rows with null notes or notes without
					// both parts are skipped, so later groups are still read.
					String[] noteParts = notes == null ? new String[0] : notes.split(";");
					if (noteParts.length < 2) {
						continue;
					}
					// If the parent id fails to parse, it stays 0 and the group is treated as
					// top-level.
					int parentId = 0;
					try {
						parentId = Integer.parseInt(noteParts[0]);
					} catch (NumberFormatException e) {
						Log.e(TAG, "Cannot parse parent id:" + noteParts[0]);
					}
					// parseBoolean gives true only for "true", ignoring case; any other text gives
					// false.
					Group group = new Group(cursor.getInt(0), parentId, cursor.getString(1),Boolean.parseBoolean(noteParts[1]));
					group.setRowId(cursor.getInt(3));
					list.add(group);
				}
			} catch (Exception e) {
				// Any exception ends the loop, and the groups read before it are still returned.
				Log.e(TAG, "", e);
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return list;
	}

}
