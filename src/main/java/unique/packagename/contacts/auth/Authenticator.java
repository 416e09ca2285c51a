package unique.packagename.contacts.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unique.packagename.R;

/**
 * The app's account (type R.string.account_type): its name is the user's login and its password
 * the SIP password. Sign-in in the app adds it (registerAppAccount); the contacts sync, the
 * server lists and the first-run flags hang on it. The system's "Add account" cannot sign in,
 * so it opens AccountAuthenticatorFailActivity.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * @return the app's account, or null before sign-in
     */
    public static Account getAccount(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(getAccountType(context));
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static boolean hasAccount(Context context) {
        return getAccount(context) != null;
    }

    /**
     * Adds the account for login, keeping password as its password and authToken as its token.
     * Signing in again under the same login only renews both.
     */
    public static void registerAppAccount(Context context, String login, String password, String authToken) {
        AccountManager am = AccountManager.get(context);
        String type = getAccountType(context);
        Account account = new Account(login, type);
        if (!am.addAccountExplicitly(account, password, null)) {
            am.setPassword(account, password);
        }
        am.setAuthToken(account, type, authToken);
    }

    private static String getAccountType(Context context) {
        return context.getString(R.string.account_type);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(mContext, AccountAuthenticatorFailActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        AccountManager am = AccountManager.get(mContext);
        String token = am.peekAuthToken(account, authTokenType);
        if (token == null) {
            token = am.getPassword(account);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return mContext.getString(R.string.app_name);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }
}
