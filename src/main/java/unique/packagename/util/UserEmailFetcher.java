package unique.packagename.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Finds the user's e-mail address among the accounts on the device.
 */
public class UserEmailFetcher {

	/**
	 * @return the name of the first Google account, else of the first account named like an
	 *         e-mail address; null when there is none (or the accounts may not be read)
	 */
	public static String getEmail(Context context) {
		try {
			AccountManager accountManager = AccountManager.get(context);
			for (Account account : accountManager.getAccountsByType("com.google")) {
				return account.name;
			}
			for (Account account : accountManager.getAccounts()) {
				if (EmailValidator.isValidEmail(account.name)) {
					return account.name;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		return null;
	}
}
