/*
 * Queues ServiceRunnable requests until SipService is bound, then hands each one the service and
 * posts it to the service's Handler. An execute call made while no service is known triggers
 * application registration and binds with BIND_AUTO_CREATE; onServiceConnected stores the service
 * and handler and drains the queue. Closing the executor, or losing the connection, clears the
 * queue, forgets the service and unbinds, so the next execute binds again.
 */
package unique.packagename.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

import unique.packagename.VippieApplication;

public class ServiceExecutor implements IServiceExecutor {

	private static final String TAG = ServiceExecutor.class.getSimpleName();

	/**
	 * FIFO order: requests are posted in the order execute received them.
	 */
	private final Queue<ServiceRunnable> mRequests = new LinkedList<ServiceRunnable>();

	private SipService mSipService;
	private SipServiceBinder mSipServiceBinder;
	private Handler mSipHandler;
	private ServiceConnection mServiceConnection;

	private Context mContext;

	public ServiceExecutor(Context context) {
		mContext = context;
	}

	@Override
	public void execute(ServiceRunnable request) {
		mRequests.add(request);

		if (mSipService != null) {
			handleWaitingClients();
		} else {
			// While binding is still pending, each further execute calls register again, but
			// connectToService binds only once because mServiceConnection is already set.
			startService();
			connectToService();
		}
	}

	private synchronized void handleWaitingClients() {
		while (!mRequests.isEmpty()) {
			try {
				ServiceRunnable r = mRequests.poll();
				r.setService(mSipService);
				// The request runs later on the Handler's thread, not the caller's; a failure
				// while handing over one request is logged and the loop moves on to the next.
				mSipHandler.post(r);
			} catch (Throwable t) {
				Log.e(TAG, "unhandled error in onServiceReady! ", t);
			}
		}
	}

	@Override
	public synchronized void close() {
		Log.d(TAG, "closing...");
		stopService();
		clean();
	}

	@Override
	public void closeIfInitOnly() {
		Log.d(TAG, "closeIfInitOnly...");
		// Same cleanup as close without calling stopService.
		clean();
	}

	private void clean() {
		mRequests.clear();
		mSipService = null;
		disconnectFromService();
	}

	private void startService() {
		VippieApplication.register();
	}

	private synchronized void connectToService() {
		if (mServiceConnection == null) {
			Log.d(TAG, "connecting to service...");

			mServiceConnection = new ServiceConnectionImpl();
			Intent intent = new Intent(mContext, SipService.class);
			mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private void disconnectFromService() {
		if (mServiceConnection != null) {
			Log.v(TAG, "disconnecting from service...");

			if (mSipServiceBinder != null) {
				mSipServiceBinder = null;
			}

			try {
				mContext.unbindService(mServiceConnection);
				Log.v(TAG, "disconnected from service");
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "disconnection from service failed", e);
			} catch (Exception e) {
				Log.e(TAG, "disconnection from service error", e);
			} finally {
				// Cleared even when unbinding throws, so connectToService can bind again later.
				mServiceConnection = null;
			}
		}
	}

	private void stopService() {
		Log.d(TAG, "stoping service...");
	}

	// Listener for the service connection
	private class ServiceConnectionImpl implements ServiceConnection {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			SipServiceBinder myservice = (SipServiceBinder) binder;
			synchronized (ServiceExecutor.this) {
				mSipServiceBinder = myservice;
				try {
					mSipService = mSipServiceBinder.getSipService();
					mSipHandler = mSipServiceBinder.getHandler();
					Log.d(TAG, "connected to service");
					handleWaitingClients();
				} catch (IllegalStateException e) {
					// Requests stay queued because mSipService was not set.
					Log.w(TAG, "connected to service but the service is not running", e);
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.w(TAG, "Service disconnected");

			synchronized (ServiceExecutor.this) {
				// close clears the queue and unbinds, so the next execute starts a fresh
				// registration and binding.
				close();
			}
		}
	}
}
