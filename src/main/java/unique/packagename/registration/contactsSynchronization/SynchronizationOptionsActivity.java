/*
 * Screen that asks whether contacts upload should be enabled for the app's account. On creation it
 * fills in the title and description. If Authenticator returns no account, it asks AccountManager
 * to add one of the configured type. Accepting stores the flag
 * "contacts_sync_upload_contact_enable" as "true" in the account's user data, while declining
 * stores nothing. Either button, like the back key, opens Main and closes this screen, and
 * onDestroy then turns on automatic contacts sync for the account.
 */
package unique.packagename.registration.contactsSynchronization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.contacts.auth.Authenticator;

public class SynchronizationOptionsActivity extends Activity {

    private static final String TAG = SynchronizationOptionsActivity.class
            .getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.synchronization_options_activity);

        TextView title = (TextView) findViewById(R.id.contacts_synchronization_title);
        // The title resource is a format pattern whose placeholder is filled with the app name.
        String titleMsg = String.format(
                getString(R.string.contacts_synchronization_title),
                getString(R.string.app_name));
        title.setText(titleMsg);

        TextView description = (TextView) findViewById(R.id.contacts_synchronization_description);
        String descriptionMsg = getString(R.string.contacts_synchronization_description);
        description.setText(descriptionMsg);

        // Read once here; both click handlers use this captured value even if an account is added
        // afterwards.
        final Account account = Authenticator.getAccount(this);

        final AccountManager accountManager = AccountManager.get(this);

        if (account == null) {
            Log.d(TAG, "addAccount");
            String accountType = getText(R.string.account_type).toString();
            // Passing this activity lets AccountManager start the add-account screen for the type;
            // the nulls ask for no token type, features, options, callback or handler.
            AccountManager.get(this).addAccount(accountType, null, null, null,
                    this, null, null);
        }

        TextView enableSyncButton = (TextView) findViewById(R.id.button_ok);
        enableSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "contacts sync upload enable");
                // The flag is kept as the string "true" in the account's user data.
                accountManager.setUserData(account,
                        "contacts_sync_upload_contact_enable", "true");

                finishActivity();
            }
        });

        TextView disableSyncButton = (TextView) findViewById(R.id.button_cancel);
        disableSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "contacts sync upload disable");

                // Declining writes no flag, so any earlier stored value stays as it was.
                finishActivity();
            }
        });
    }

    /**
     * Shared exit for both buttons: Main is started before finish so the user lands on Main.
     */
    private void finishActivity() {
        startActivity(new Intent(this, Main.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Runs however the screen closes, so automatic contacts sync is enabled whether the user
        // accepted or declined; the account is looked up again here rather than reusing the one
        // read in onCreate.
        ContentResolver.setSyncAutomatically(Authenticator.getAccount(this), ContactsContract.AUTHORITY, true);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back also goes to Main, matching the two buttons.
        startActivity(new Intent(this, Main.class));
        super.onBackPressed();
    }

}
