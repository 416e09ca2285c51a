package unique.packagename.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the contacts ContactsSyncAdapter for the sync manager (res/xml/syncadapter.xml); the
 * account's contacts sync (ContactsContract.AUTHORITY) runs through it.
 */
public class ContactsSyncAdapterService extends Service {

    private static final Object sLock = new Object();
    private static ContactsSyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
