/*
 * Runs the app-wide SIP manager as a lazily created singleton that starts SipService, binds to it
 * once the service announces itself by broadcast, and routes registration, network and account
 * calls to it. open() opens the message and presence managers and starts the service. The
 * service's broadcast reaches SipServiceReceiver, which posts the action to the bind handler;
 * binding (or, if already bound, the action itself) then leads to onOpen, which registers the
 * registration-state and accounts receivers, and to onReady. close() reverses this: it resets
 * registration, closes the components, unregisters the receivers, unbinds and sends the service a
 * delayed deinit broadcast.
 */
package unique.packagename.sip;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.jalvatra.sip.AbstractSipManager;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipMediaManager;
import com.jalvatra.sip.ISipMessagesManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.presence.WebPresenceManager;
import unique.packagename.service.SipService;
import unique.packagename.service.SipServiceBinder;

public class SipManager extends AbstractSipManager {

	/**
	 * Static, so the bound service outlives any one manager and is readable through getService. A
	 * non-null value means a binding is live: bindToService refuses a second bind, and
	 * stopSipService clears it.
	 */
	private static SipService mService;
	private static SipManager sInstance = null;
	
	protected final Context mContext;
	private SipMediaManager mMediaManager;
	private SipMessagesManager mMessagesManager;
	private ISipPresenceManager mPresenceManager;
	private SipMwiManager mMwiManager;
	
	/**
	 * Set on each open; when true, register skips setRegistering(true). The missed-call flag is
	 * reset to false on each open.
	 */
	private boolean mIsTriggeredFromPushNotification;
	private boolean mIsMissedCallPushDisplayed;

	/**
	 * Built with the no-argument Handler constructor, so messages run on the Looper of the thread
	 * that constructed the manager. Each message comes from SipServiceReceiver and carries the
	 * broadcast action in obj.
	 */
	private Handler mServiceBindHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				bindToService();
			} catch (IllegalStateException e) {
				Log.w("SipManager bind interrupted: " + e);
				String action = (String) msg.obj;
				notifyServiceReady(action);
			} catch (Exception e) {
				Log.e("SipManager bind error: " + e);
			}
		}
	};
	
	private BroadcastReceiver mRegStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int regstate = intent.getExtras().getInt("EXTRA_REGSTATE");
			String regstateInfo = intent.getExtras().getString("EXTRA_REGSTATE_INFO");
			onRegistrationResult(regstate, regstateInfo);
		}
	};
	
	private BroadcastReceiver mAccountsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onAccounts();
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.w("ISipService: Disconnected");
			close();
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("ISipService: Connected");
			SipServiceBinder binder = (SipServiceBinder) service;
			// The service is stored before onOpen and onReady run, so getService is non-null by
			// the time they do.
			mService = binder.getSipService();			
			onOpen();
			onReady();
		}
	};

	public SipManager(Context context) {
		Log.i("SipManager.create()");
		mContext = context;
		mMediaManager = new SipMediaManager(mContext);
		mMessagesManager = new SipMessagesManager();
        mMwiManager = new SipMwiManager();
		mPresenceManager = new WebPresenceManager(mContext);

		// The presence manager and the avatar singleton are registered as listeners once, when the
		// manager is constructed.
		registerListener(mPresenceManager);
		registerListener(AvatarManager.getInstance());
	}

	private void notifyServiceReady(String action) {
		// Only the service-initialised action reruns onOpen, which registers the broadcast
		// receivers; every other action just raises onReady.
		if ("com.norvilia.yungo.SERVICE_INITED".equals(action)) {
			onOpen();
		}
		onReady();
	}

	public static ISipManager getInstance() {
		// Lazy creation under the class lock builds at most one instance, always with the
		// application context.
		synchronized (SipManager.class) {
			if (sInstance == null) {
				sInstance = new SipManager(VippieApplication.getContext());
			}
		}
		return sInstance;
	}

	public static SipService getService() {
		return mService;
	}

	@Override
	public synchronized void open(boolean isTriggeredFromPushNotification) {
		Log.d("SipManager opening...");
		this.mIsTriggeredFromPushNotification = isTriggeredFromPushNotification;
		this.mIsMissedCallPushDisplayed = false;
		initSipManagerComponents();
		startSipService();
	}

	private void initSipManagerComponents() {
		mMessagesManager.open(this);
		mPresenceManager.open();
	}

	private void destroySipManagerComponents() {
		// Each close has its own try, so one failing component does not stop the others from
		// closing.
		try {
			mMessagesManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mPresenceManager.close();
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			// Runs before stopSipService clears mService, so the MWI manager still receives the
			// live service.
			mMwiManager.close(mService);
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private void registerSipManagerReceivers() {
		IntentFilter intentFilter;
		try {
			intentFilter = new IntentFilter("com.norvilia.yungo.REGSTATE_CHANGED");
			// From API 33 on, a receiver must declare whether it is exported; these are registered
			// as not exported, so other apps cannot send to them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(mRegStateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mRegStateReceiver, intentFilter);
			}
			Log.d("SipManager registered regStateReceiver");
		} catch (Exception e) {
			Log.w("SipManager regStateReceiver registration error: " + e);
		}
		try {
			intentFilter = new IntentFilter("com.norvilia.yungo.SIP_ACOUNTS_MSG");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(mAccountsReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mAccountsReceiver, intentFilter);
			}
			Log.d("SipManager registered regStateReceiver");
		} catch (Exception e) {
			Log.w("SipManager accountsReceiver registration error: " + e);
		}
	}

	private void unregisterSipManagerReceivers() {
		try {
			mContext.unregisterReceiver(mRegStateReceiver);
		} catch (IllegalArgumentException e2) {
			Log.d("Reciver was not registered");
		} catch (Exception e) {
			Log.e(e);
		}
		try {
			mContext.unregisterReceiver(mAccountsReceiver);
		} catch (IllegalArgumentException e2) {
			Log.d("Reciver was not registered");
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private void startSipService() {
		// The static handler must be set before the service starts, so that its broadcast,
		// delivered to SipServiceReceiver, can trigger the bind.
		SipServiceReceiver.handler = mServiceBindHandler;
		try {
			Log.d("SipManager starting service...");
			mContext.startService(new Intent(mContext, SipService.class));
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private synchronized void bindToService() {
		Log.i("SipManager service initialized, binding to service...");
		if (mService != null) {
			throw new IllegalStateException("SipManager already bound");
		}
		mContext.bindService(new Intent(mContext, SipService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindFromService() {
		try {
			mContext.unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			Log.d("SipManager Unbinding is not possible");
		} catch (Exception e) {
			Log.e(e);
		}
	}

	private void stopSipService() {
		unregisterSipManagerReceivers();
		unbindFromService();
		// The service is not stopped directly: a deinit broadcast asks it to shut down after 1000
		// ms, while mService is cleared at once so later calls see no service.
		int deinitWaitTime = 1000;
		Log.d(String.format("SipManager deinit service in %d ms", deinitWaitTime));
		Intent serviceDeinitIntent = SipService.createDeinitIntent(deinitWaitTime);
		mContext.sendBroadcast(serviceDeinitIntent);
		mService = null;
	}

	@Override
	public void close() {
		// Order matters: registration is reset to 0, components close while mService is still set,
		// the service is released, and only then do onClose and the base close run.
		onRegistrationResult(0);
		destroySipManagerComponents();
		stopSipService();
		onClose();
		super.close();
	}

	@Override
	public void createOrModifyAccount() {
		if (mService != null) {
			mService.createOrModifyAccount();
		}
	}

	@Override
	public void register() throws SipManagerException {
		synchronized (this) {
			// The internet check and the registering flag are handled under the lock, but the
			// stack calls below run outside it.
			if (!VippieApplication.internetConnectionAvailable()) {
				Log.w("SipManager - register call ignored, internet connection not available");
				return;
			}
			if (!mIsTriggeredFromPushNotification) {
				setRegistering(true);
			}
		}
		// Any failure, including a missing service, reports result -1 and is rethrown wrapped in
		// SipManagerException; MWI opens only after the stack registration succeeds.
		try {
			Log.d("SipManager calling sip stack registration...");
			super.register();
			mService.register();
			Log.d("SipManager sip stack registered");
			mMwiManager.open(mService);
		} catch (Exception e) {
			Log.e(e);
			onRegistrationResult(-1);
			throw new SipManagerException(e);
		}
	}

	@Override
	public synchronized void unregister() throws SipManagerException {
		if (isRegistered()) {
			Log.d("SipManager - unregistering...");
			try {
				if (mService != null) {
					mService.unregister();
				}
				super.unregister();
				Log.d("SipManager - unregistered");
			} catch (Exception e) {
				// The result is reset to 0 whether unregistering succeeds or fails; nothing
				// happens when the manager is not registered.
				onRegistrationResult(0);
				throw new SipManagerException(e);
			}
			onRegistrationResult(0);
		}
	}

	@Override
	public synchronized void networkChanged() throws SipManagerException {
		Log.d("SipManager - networkChanged...");
		try {
			if (mService != null) {
				mService.networkChanged();
			}
			super.networkChanged();
		} catch (Exception e) {
			// As with unregister, the result drops to 0 on both the failure path and the success
			// path.
			onRegistrationResult(0);
			throw new SipManagerException(e);
		}
		onRegistrationResult(0);
	}

	@Override
	public ISipMediaManager getMediaManager() {
		return mMediaManager;
	}

	@Override
	public ISipMessagesManager getMassagesManager() {
		return mMessagesManager;
	}

	@Override
	public ISipPresenceManager getPresenceManager() {
		return mPresenceManager;
	}

	@Override
	public AvatarManager getAvatarsManager() {
		return AvatarManager.getInstance();
	}

	@Override
	protected void onOpen() {
		Log.d("SipManager onOpen");
		registerSipManagerReceivers();
		super.onOpen();
	}

	@Override
	public boolean isStartedFromPushNotification() {
		return mIsTriggeredFromPushNotification;
	}

	@Override
	public boolean isMissedCallPushDisplayed() {
		return mIsMissedCallPushDisplayed;
	}

	@Override
	public void setMissedCallPushDisplayed(boolean displayed) {
		this.mIsMissedCallPushDisplayed = displayed;
	}

	@Override
	public void reloadNatTraversal() {
		if (mService != null) {
			mService.reloadNatTraversal();
		}
	}

	public static class SipServiceReceiver extends BroadcastReceiver {

		/**
		 * Static and shared by every receiver instance; while it is null, service broadcasts are
		 * only logged and no bind happens.
		 */
		public static Handler handler = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("SipManager service broadcast received: " + intent);
			if (handler != null) {
				// Uses what 0 with the intent action as obj; the bind handler reads the action
				// back when the bind is refused.
				Message msg = handler.obtainMessage(0, intent.getAction());
				handler.sendMessage(msg);
			} else {
				Log.w("SipManager: no bind handler set");
			}
		}
	}

}
