/*
 * Shows a long toast with the R.string.account_sth_failed message and finishes at once, so this
 * authenticator activity never shows a screen of its own.
 */
package unique.packagename.contacts.auth;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;
import android.widget.Toast;

import unique.packagename.R;

public class AccountAuthenticatorFailActivity extends AccountAuthenticatorActivity{

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        Toast.makeText(this, getString(R.string.account_sth_failed), Toast.LENGTH_LONG).show();
        finish();
    }   
    
}
