/*
 * Runs the events sync outside the sync framework. Each start queues a delayed message on a
 * background HandlerThread, and the handler calls onPerformSync on a single process-wide
 * EventsSyncAdapter with the app account and a fresh SyncResult. A network monitor starts the
 * service again whenever connectivity returns, so a sync follows each reconnect.
 */
package unique.packagename.events.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;
import unique.packagename.util.connection.NetworkConnectionMonitor;

public class EventsSyncService extends Service {
    static final String TAG = EventsSyncService.class.getSimpleName();

    /**
     * Delay in milliseconds; each start posts its own message, so several starts within this delay
     * give several syncs.
     */
    private static final int MSG_SYNC_EVENTS_DELAY = 3000;

    /**
     * Guards lazy creation of the static adapter, which is shared by every instance of this
     * service.
     */
    private static final Object sSyncAdapterLock = new Object();

    private static EventsSyncAdapter sSyncAdapter = null;

    private ServiceHandler mServiceHandler;

    private NetworkConnectionMonitor mNetworkConnectionMonitor;

    public EventsSyncService() {
        super();
    }

    public static void startService(Context context){
        Log.d(TAG, "startService");
        Intent intent = new Intent(context, EventsSyncService.class);
        context.startService(intent);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the background looper, keeping network work off the main thread; the null
            // arguments are not read by onPerformSync, and the SyncResult is dropped afterwards.
            sSyncAdapter.onPerformSync(Authenticator.getAccount(EventsSyncService.this), null, null, null, new SyncResult());
        }
    }

    /**
     * Static and holding no service reference; it starts the service through the context it is
     * given.
     */
    private static final INetworkConnectionMonitorListener mNetworkConnectionMonitorListener = new INetworkConnectionMonitorListener() {
        @Override
        public void onNetworkConnectionStateChanged(INetworkConnectionMonitor networkConnectionMonitor, boolean connected, Context context) {
            if(connected){
                EventsSyncService.startService(context);
            }
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        HandlerThread thread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_DEFAULT);
        thread.start();

        mServiceHandler = new ServiceHandler(thread.getLooper());

        mNetworkConnectionMonitor = new NetworkConnectionMonitor(this);
        mNetworkConnectionMonitor.init();
        mNetworkConnectionMonitor.addListener(mNetworkConnectionMonitorListener);

        synchronized (sSyncAdapterLock){
            if(sSyncAdapter == null){
                // Built with the application context, so the shared adapter does not keep this
                // service alive.
                sSyncAdapter = new EventsSyncAdapter(getApplicationContext(), true);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mNetworkConnectionMonitor.release();
        mNetworkConnectionMonitor = null;
        // Quitting the looper drops any delayed sync messages still queued and ends the background
        // thread.
        mServiceHandler.getLooper().quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessageDelayed(msg, MSG_SYNC_EVENTS_DELAY);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
