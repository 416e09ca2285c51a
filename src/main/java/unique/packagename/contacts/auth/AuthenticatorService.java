/*
 * Creates one Authenticator when the service starts and returns that authenticator's binder on
 * every bind, so onBind relies on onCreate having already set the field.
 */
package unique.packagename.contacts.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account manager the app's Authenticator (res/xml/authenticator.xml).
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
