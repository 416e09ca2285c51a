/*
 * Runs the SIP stack as an Android foreground service and drives its start, stop and teardown on a
 * dedicated HandlerThread. onCreate goes to the foreground and starts that thread with a
 * ServiceHandler. onBind hands clients a SipServiceBinder holding this service and that handler.
 * onStartCommand either updates the notification or schedules INIT. A deinit broadcast schedules a
 * DEINIT, which tears the stack down and then queues FINISH to stop the service.
 * mInitCalledWhileDeinitScheduled, together with the pending-message checks, keeps INIT, DEINIT
 * and FINISH in a safe order. The call and presence methods delegate to static PJSIPManager calls;
 * some are posted to the stack thread and others run on the caller's thread.
 */
package unique.packagename.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.service.pjsip.PJSIPException;
import unique.packagename.service.pjsip.PJSIPManager;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.ServiceForegroundController;

public class SipService extends Service {

	private static final String INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY = "delay";
	/**
	 * Extra keys shared by showStatusNotification, which writes them, and
	 * showNotificationFromIntent, which reads them back; both sides must keep using the same keys.
	 */
	private static final String EXTRA_NOTIFICATION_ICON_RES_ID = "icon_res_id";
	private static final String EXTRA_NOTIFICATION_TITLE = "title";
	private static final String EXTRA_NOTIFICATION_TEXT = "text";
	private static final String EXTRA_NOTIFICATION_TICKER_TEXT = "ticker_text";
	private static final String EXTRA_NOTIFICATION_ACTIVITY_CLASS_NAME = "activity";	
	private static final String EXTRA_NOTIFICATION_ACTIVITY_FLAGS = "activity_flags";	
	private static final String EXTRA_NOTIFICATION_ACTIVITY_EXTRAS = "activity_extras";	
	
	/**
	 * Both actions are prefixed with this class's fully qualified name.
	 */
	private final static String INTENT_ACTION_SERVICE_DEINIT = SipService.class.getName() + ".SERVICE_DEINIT";
	private final static String ACTION_NOTIFICATION = SipService.class.getName() + ".SHOW_NOTIFICATION";
	
	/**
	 * Message codes for ServiceHandler. Because they are handled one at a time on mSipStackThread,
	 * init, deinit and stopSelf never overlap.
	 */
	private static final int MSG_INIT = 1;
	private static final int MSG_DEINIT = 2;
	private static final int MSG_FINISH = 3;
	
	private IBinder mBinderNew;
	
	private ServiceForegroundController mForegroundController;
	
	private PowerManager.WakeLock mWakeLock = null;
	/**
	 * These locks are static, so they outlive a single service instance. A null field means the
	 * lock has not been created yet, or its last create or acquire failed.
	 */
	private static WifiManager.WifiLock mWifiLock = null;
	private static WifiManager.WifiLock mWifiLockHighPerf = null;
	
	private BroadcastReceiver mSipServiceBroadcastReceiver;

	private ServiceHandler mHandler;
	
	private HandlerThread mSipStackThread = null;
	/**
	 * Set when INIT is requested while a DEINIT is still queued. deinit consumes the flag and
	 * re-schedules INIT; scheduleDeinit clears it.
	 */
	private boolean mInitCalledWhileDeinitScheduled = false;
	
	public class SipServiceUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
		
		private Thread.UncaughtExceptionHandler mDefaultHandler;
		
		public SipServiceUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
			mDefaultHandler = defaultHandler;
		}
		
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {

			// Logs every frame of the crash stack first, then passes the crash on to the handler
			// that was installed before this one.
			if (ex != null) {
				StackTraceElement[] stack = ex.getStackTrace();
				if (stack != null) {
					for (StackTraceElement el : stack) {
						Log.e(String.format("%s:%s (%s:%d)", el.getClassName(), el.getMethodName(),
								el.getFileName(), el.getLineNumber()));
					}
				}
			}
			
			if (mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(thread, ex);
			}
		}
	}
	
	private class SipServiceBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (INTENT_ACTION_SERVICE_DEINIT.equals(action)) {
				// The delay defaults to 0, which means an immediate DEINIT. It is passed to
				// sendEmptyMessageDelayed, so it is in milliseconds.
				int delay = intent.getIntExtra(INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY, 0);
				scheduleDeinit(delay);
			}
		}
	}
	
	/**
	 * The receiver is registered only from init until deinit, so this broadcast
	 * has no effect outside that span.
	 */
	public static Intent createDeinitIntent(int delay) {
		Intent i = new Intent(INTENT_ACTION_SERVICE_DEINIT);
		i.putExtra(INTENT_ACTION_SERVICE_DEINIT_EXTRA_DELAY, delay);
		return i;
	}

	public static void showStatusNotification(
			Context context,
			int iconResId,
			String title,
			String text,
			String tickerText,
			String activityClassName,
			int flags,
			Bundle extras
			) {

		// Only the ACTION_NOTIFICATION action keeps this start request from also triggering INIT
		// in onStartCommand. Null strings are left out, so the reading side gets null for them.
		Intent intent = new Intent(context, SipService.class);
		intent.setAction(ACTION_NOTIFICATION);
		intent.putExtra(EXTRA_NOTIFICATION_ICON_RES_ID, iconResId);
		if (title != null) {
			intent.putExtra(EXTRA_NOTIFICATION_TITLE, title);
		}
		if (text != null) {
			intent.putExtra(EXTRA_NOTIFICATION_TEXT, text);
		}
		if (tickerText != null) {
			intent.putExtra(EXTRA_NOTIFICATION_TICKER_TEXT, tickerText);
		}
		if (activityClassName != null) {
			intent.putExtra(EXTRA_NOTIFICATION_ACTIVITY_CLASS_NAME, activityClassName);
		}
		intent.putExtra(EXTRA_NOTIFICATION_ACTIVITY_FLAGS, flags);
		if (extras != null) {
			intent.putExtra(EXTRA_NOTIFICATION_ACTIVITY_EXTRAS, extras);
		}
		context.startService(intent);
	}

	private void showNotificationFromIntent(Intent intent) {
		
		try {
			// The icon falls back to R.drawable.icon only if the extra is absent.
			int iconResId = intent.getIntExtra(EXTRA_NOTIFICATION_ICON_RES_ID, R.drawable.icon);
			String title = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
			String text = intent.getStringExtra(EXTRA_NOTIFICATION_TEXT);
			String tickerText = intent.getStringExtra(EXTRA_NOTIFICATION_TICKER_TEXT);
			
			String activityClassName = intent.getStringExtra(EXTRA_NOTIFICATION_ACTIVITY_CLASS_NAME);
			Class<?> activityClass = Class.forName(activityClassName);
			
			int flags = intent.getIntExtra(EXTRA_NOTIFICATION_ACTIVITY_FLAGS,0);
			Bundle extras = intent.getBundleExtra(EXTRA_NOTIFICATION_ACTIVITY_EXTRAS);				
			
			mForegroundController.startForeground(iconResId, title, text, tickerText, activityClass, flags, extras);
			
		} catch (Throwable e) {
			Log.e("SipService show notification error: " + e,e );
		}
	}
	
	private void registerBroadcastReceiver() {
		// The null check stops a second registration. On failure the field is reset to null so a
		// later init can try again.
		if (mSipServiceBroadcastReceiver == null) {
			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction(INTENT_ACTION_SERVICE_DEINIT);
				mSipServiceBroadcastReceiver = new SipServiceBroadcastReceiver();
				// From Android 13 the receiver is registered as not exported, so broadcasts from
				// other apps do not reach it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					registerReceiver(mSipServiceBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					registerReceiver(mSipServiceBroadcastReceiver, filter);
				}
			} catch (Exception e) {
				Log.e("SipService error while registering receiver");
				mSipServiceBroadcastReceiver = null;
			}
		}
	}
	
	private void unregisterBroadcastReceiver() {
		if (mSipServiceBroadcastReceiver != null) {
			try {
				unregisterReceiver(mSipServiceBroadcastReceiver);
			} catch (Exception e) {
				Log.e("SipService error while unregistering receiver");
			}
			
			// The field is cleared even if unregistering threw, so a later register starts fresh.
			mSipServiceBroadcastReceiver = null;
		}
	}

	@Override
	public synchronized void onCreate() {
		Log.i("SipService: onCreate pid: " + android.os.Process.myPid());
		super.onCreate();

		mForegroundController = new ServiceForegroundController (this);
		final String appName = getString(R.string.app_name);
		// The service goes to the foreground straight away, with the app name and empty text,
		// opening TabsFragmentActivity.
		mForegroundController.startForeground(R.drawable.icon, appName, "", null, TabsFragmentActivity.class, 0, null);

		setupUncaughtExceptionHandler();
		
		if (mSipStackThread == null) {
			// The thread is created only if none exists. It must be started before getLooper,
			// which waits until the thread's looper is ready.
			mSipStackThread = new HandlerThread("SipServiceThread", android.os.Process.THREAD_PRIORITY_DEFAULT);
			mSipStackThread.start();
		}
		
		mHandler = new ServiceHandler(mSipStackThread.getLooper());
		
		mBinderNew = new SipServiceBinder(this, mHandler);
	}
	
	private synchronized void scheduleInit() {
		
		// A new start request cancels a queued FINISH, so stopSelf cannot follow right after it.
		if (mHandler.hasMessages(MSG_FINISH)) {
			Log.d("SipService removed FINISH requests");
			mHandler.removeMessages(MSG_FINISH);
		}
		
		// A plain INIT queued now would run before a delayed DEINIT and then be torn down by it.
		// Setting the flag instead makes the order deinit and then init.
		if (mHandler.hasMessages(MSG_DEINIT)) {
			mInitCalledWhileDeinitScheduled = true;
			Log.d("SipService INIT will be scheduled after pending DEINIT will be finished");
		} else {
			mHandler.sendEmptyMessage(MSG_INIT);
		}
		
	}
	
	private synchronized void scheduleDeinit(int delay) {
		
		Log.d(String.format("SipService scheduling DEINIT - delay:%d", delay));
		
		// A newer deinit request cancels any deferred INIT.
		mInitCalledWhileDeinitScheduled = false;
		
		// A duplicate request is ignored, so the first DEINIT keeps its original delay.
		if (!mHandler.hasMessages(MSG_DEINIT)) {
			mHandler.sendEmptyMessageDelayed(MSG_DEINIT, delay);
			Log.d("SipService scheduled DEINIT");
		} else {
			Log.e("SipService DEINIT already scheduled");
		}
		
	}
	
	private synchronized void scheduleFinish() {

		Log.d("SipService scheduling FINISH");
		// Runs on the stack thread right after deinit. If deinit has just re-sent a deferred INIT,
		// that message is pending here, so FINISH is skipped and the service keeps running.
		if (!mHandler.hasMessages(MSG_INIT)) {
			mHandler.sendEmptyMessage(MSG_FINISH);
			Log.d("SipService scheduled finish");
		} else {
			Log.d("SipService FINISH not scheduled because of pending INIT");
		}
	}

	private void setupUncaughtExceptionHandler() {
	
		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Unwrapping a handler installed by an earlier onCreate keeps the handlers from nesting
		// one inside another on each restart.
		if (defaultHandler instanceof SipServiceUncaughtExceptionHandler) {
			defaultHandler = ((SipServiceUncaughtExceptionHandler) defaultHandler).mDefaultHandler;
		}
		Thread.setDefaultUncaughtExceptionHandler( new SipServiceUncaughtExceptionHandler( defaultHandler));
	}
	
	private synchronized boolean isInited() {
		// The inited state lives in static PJSIPManager state, so it can outlast this service
		// instance.
		return PJSIPManager.isInited();
	}

	
	@Override
	public void onDestroy() {
		Log.v("SipService: onDestroy");

		// Here deinit runs on the thread calling onDestroy, not on the stack thread.
		deinit();
		
		mForegroundController.stopForeground();

		// Quitting the looper drops any queued INIT, DEINIT, FINISH or posted work.
		mSipStackThread.quit();
		mSipStackThread = null;
		
		super.onDestroy();
		Log.v("SipService: onDestroy finished");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v("SipService: onBind: " + intent);
		
		return mBinderNew;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v("SipService: onUnbind: " + intent);
		return super.onUnbind(intent);
	}
	
	private boolean handleIntent(Intent intent) {
		// A null intent, as after a sticky restart, returns false and so leads to INIT.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_NOTIFICATION.equals(action)) {
				showNotificationFromIntent(intent);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			Log.v("SipService: onStartCommand: " + intent);
			
			if (!handleIntent(intent)) {
				scheduleInit();
			}
		} catch (Exception e) {
			Log.e("SipService: onStartCommand error: " + e);
		}
		
		// START_STICKY asks the system to restart the service with a null intent if it is killed.
		return START_STICKY;
	}
	
	private void deinit() {
		
		try {
			
			releaseWifiLock();
			
			// The foreground notification is kept when the settings ask to show the register icon.
			if (!VippieApplication.getSettings().getRegisterIconShow()) {
				stopForeground(true);
			}
			
			Log.d("SipService deiniting...");
			// Unregistering first means further deinit broadcasts are ignored until the next init
			// registers the receiver again.
			unregisterBroadcastReceiver();
			if(isInited()) {
					
				release();
				
	            Log.d("SipService deinited");
			} else {
				Log.w("SipService deinit skipped - service not inited");
			}
			
			// Example: if a start request came while the DEINIT was pending, this sends MSG_INIT,
			// and scheduleFinish then sees it and skips FINISH.
			if (mInitCalledWhileDeinitScheduled) {
				Log.d("SipService scheduling waiting INIT");
				mInitCalledWhileDeinitScheduled = false;
				
				scheduleInit();
			}
			
		} catch (Exception ex) {
			Log.e("SipService: Error while deiniting:"+ex);
		}
	}
	
	private void init() {

		// The context is set on every INIT, before the inited check.
		PJSIPManager.setContext(this);
		
		try {

			// For a fresh start the order is wifi locks, receiver, create, init, account and then
			// the INITED broadcast. A PJSIPException at any step is logged, and no broadcast is
			// sent.
			if (! isInited()) {
				Log.v("SipService: Initializing...");
				
				acquireWifiLock();
				registerBroadcastReceiver();
				
				PJSIPManager.create();
				PJSIPManager.init(getApplicationContext());
				
				PJSIPManager.createOrModifyAccount();

				Log.i("SipService: Initialized");
				
				notifyServiceReady(SipServiceCallbacks.INTENT_SERVICE_INITED);
			} else {

				// On a repeated INIT the account is only created if it is missing.
				if (!PJSIPManager.isCreatedAccount()) {
					PJSIPManager.createOrModifyAccount();
				}
				Log.w("SipService: Already inited");
				
				notifyServiceReady(SipServiceCallbacks.INTENT_SERVICE_ALREADY_INITED);
			}
		} catch (PJSIPException pe) {
			Log.e(pe);
		}

		Log.v("SipService: Initializing - finished");
	}
	
	private void notifyServiceReady(final String action) {
		
		// Posting puts the broadcast after the current message, and setPackage limits delivery to
		// this app.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(action);
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
		});
	}
	
	private void release() {

		Log.v("SipService: Releasing...");
		try {
			PJSIPManager.release();
		} catch (PJSIPException pe) {
			Log.e(pe);
		}
		
		Settings settings = VippieApplication.getSettings();
		// The push service is unregistered only when push is disabled, and this runs even if the
		// stack release threw.
		if (!settings.isPushNotificationEnabled()) {
			VippieApplication.unregisterPushNotificationService();
		}
		
		Log.v("SipService: Releasing - finished");
	}

	private synchronized void acquireWifiLock() {

		final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		// Each lock is created and acquired once. On an exception its field is reset to null so
		// the next call retries.
		if (mWifiLock == null) {
			try {
				Log.d("SipService acquiring WIFI_MODE_FULL wifi lock...");
				mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, VippieApplication.class.getSimpleName());
				if (!mWifiLock.isHeld()) {
					mWifiLock.acquire();
					Log.d("SipService WIFI_MODE_FULL wifi lock acquired");				
				}
			} catch (Exception e) {
				Log.e("SipService Error acquiring WIFI_MODE_FULL wifi lock: " + e);
				mWifiLock = null;
			}
		}
		
		if (mWifiLockHighPerf == null) {
			
			// If creating or acquiring this lock fails, the error is only logged and the plain full
			// lock still applies.
			int WIFI_MODE_FULL_HIGH_PREF = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			
			try {
				Log.d("SipService acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock...");
				mWifiLockHighPerf = wm.createWifiLock(WIFI_MODE_FULL_HIGH_PREF, VippieApplication.class.getSimpleName());
				if (!mWifiLockHighPerf.isHeld()) {
					mWifiLockHighPerf.acquire();
					Log.d("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock acquired");				
				}
			} catch (Exception e) {
				Log.e("SipService Error acquiring WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
				mWifiLockHighPerf = null;
			}
		}
	}
	
	private synchronized void releaseWifiLock() {
		
		// A held lock is released and its field nulled. If release throws, the error is logged and
		// the field is kept.
		if (mWifiLock != null) {
			try {
				if (mWifiLock.isHeld()) {
					mWifiLock.release();
					mWifiLock = null;
					Log.d("SipService WIFI_MODE_FULL wifi lock released");
				}
			} catch (Exception e) {
				Log.e("SipService Error releasing WIFI_MODE_FULL wifi lock: " + e);
			}
		}
		
		if (mWifiLockHighPerf != null) {
			try {
				if (mWifiLockHighPerf.isHeld()) {
					mWifiLockHighPerf.release();
					mWifiLockHighPerf = null;
					Log.d("SipService WIFI_MODE_FULL_HIGH_PREF wifi lock released");
				}
			} catch (Exception e) {
				Log.e("SipService Error releasing WIFI_MODE_FULL_HIGH_PREF wifi lock: " + e);
			}
		}
	}
	
	private final class ServiceHandler extends Handler
	{
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch (msg.what)
			{
				case MSG_INIT:
					init();
					break;
				// The service stops only after a DEINIT, and only if no INIT was queued in the
				// meantime.
				case MSG_DEINIT:
					deinit();
					scheduleFinish();
					break;
				case MSG_FINISH:
					Log.d("SipService stopping...");
					stopSelf();
					break;
			}
		}
	}

	public void acceptCall(int prm_call_id, boolean video) {
		
		// This runs on the caller's thread, and a PJSIPException is only logged.
		try {
			PJSIPManager.acceptCall(prm_call_id, video);
		} catch (PJSIPException pe) {
			Log.e(pe);
		}
	}
    public String getCallInfo(int callId) {
        return "";
    }
	
	public int makeCall(SipUri uri, boolean video, boolean disableIceForCall) {
		
		// The method returns -1 if PJSIPManager throws.
		int callId = -1; //invalid call ID
		
		try {
			callId = PJSIPManager.makeCall(uri, video, disableIceForCall);
		} catch (PJSIPException pe) {
			Log.e(pe);
		}
		
		return callId;
	}

	public int makeCallToParking(SipUri uri, boolean video, String replacesheader) {
		
		int callId = -1; //invalid call ID
		
		try {
			callId = PJSIPManager.makeCallToParking(uri, video, replacesheader);
		} catch (PJSIPException pe) {
			Log.e(pe);
		}
		
		return callId;
	}

	public void rejectCall(int callId) {
		
		try {
			PJSIPManager.rejectCall(callId);
		} catch (PJSIPException pe) {
			Log.e(pe);
		}
	}

	public void releaseCall(int callId) {
		
		try {
			PJSIPManager.releaseCall(callId);
		} catch (PJSIPException pe) {
			Log.e(pe);
		}

		
	}
	
	public void createOrModifyAccount() {
		
		// Posted to the stack thread, so it is ordered with INIT and DEINIT. The method returns
		// before the account change has run.
		mHandler.post(new Runnable() {	
			@Override
			public void run() {
				
				try {
					PJSIPManager.createOrModifyAccount();
				} catch (PJSIPException pe) {
					Log.e(pe);
				}
			}
		});
	}
	
	public void register() {
		
		mHandler.post(new Runnable() {	
			@Override
			public void run() {
				
				try {
					PJSIPManager.register();
				} catch (PJSIPException pe) {
					Log.e(pe);
				}
			}
		});
	}	
	
	public void unregister() {
		
		// Unlike register, this runs directly on the caller's thread.
		PJSIPManager.unregister();
	}
	
	public void networkChanged() {
		
		PJSIPManager.networkChanged();
	}	

	public int getAccountID() {
		
		return PJSIPManager.getAccountID();
	}

	public int getRegistrationStatus() {
		
		return PJSIPManager.getRegistrationStatus();
	}

	public void sendDTMF(int callId, String digits, int duration) {
		
		try {
			PJSIPManager.dialDTMF(callId, digits, duration);
		} catch (PJSIPException pe) {
			Log.e(pe);
		}
	}

	public boolean sendInfo(String content, SipUri number, String mime_type, String subMimeType) {
		
		boolean success = false;
		
		try {
			PJSIPManager.sendInfo(content, number, mime_type, subMimeType);
			// Returns true only when sendInfo did not throw.
			success = true;
		} catch (PJSIPException pe) {
			Log.e(pe);
		}
		
		return success;
	}

	public int sendMessage(EventData messageData) {
		
		return PJSIPManager.sendMessage(messageData);
	}

	public void setCallHold(int callId, boolean hold) {
		
		try {
			PJSIPManager.setCallHold(callId, hold);
		} catch (PJSIPException pe) {
			Log.e(pe);
		}
	}
	
	public void setCallReinvite(int callId) {
		
		try {
			PJSIPManager.setCallReinvite(callId);
		} catch (PJSIPException pe) {
			Log.e(pe);
		}
	}
	
	public void addToConference(int callId) {
		
		PJSIPManager.addToConference(callId);
	}
	
	public void removeFromConference(int callId) {
		
		PJSIPManager.removeFromConference(callId);
	}
	
	public void transferCall(int callId, SipUri number) {
		
		try {
			PJSIPManager.transferCall(callId, number);
		} catch (PJSIPException pe) {
			Log.e(pe);
		}
		
	}

	public void transferCalls(int fromCall, int toCall) {

		try {
			PJSIPManager.transferCalls(fromCall, toCall);
		} catch (PJSIPException pe) {
			Log.e(pe);
		}
		
	}

	public void setCodecPriority(final String codec, final int priority, final int condition) {

		// Posted to the stack thread, so the method returns before the priority is applied.
		mHandler.post(new Runnable() {	
			@Override
			public void run() {
				
					PJSIPManager.setCodecPriority(codec, priority, condition);
			}
		});
	}
	
	public void publishMyPresence(final int presenceStatus, final String presenceText) {

		mHandler.post(new Runnable() {	
			@Override
			public void run() {
				
					// The status returned by PJSIPManager is only logged, since the caller has
					// already returned.
					int status = PJSIPManager.publishMyPresence(presenceStatus, presenceText);
					Log.v(String.format("SipService presence published (%d) status: %d text: %s", status, presenceStatus, presenceText));
			}
		});
	}


	public int subscribeForPresence(SipUri sipUri, boolean subscribe) {

		// The value from PJSIPManager is returned as it is, on the caller's thread.
		return PJSIPManager.subscribeForPresence(sipUri, subscribe);
	}

		public int sendPresenceSubscribeRequestResponse(String sipUri, boolean allow) {
			
			return PJSIPManager.sendPresenceSubscribeRequestResponse(sipUri, allow);
		}

	public void rlmiSubscribeToList(final String listUri) {
		
		mHandler.post(new Runnable() {	
			@Override
			public void run() {
				
					// The status is only logged. A caller that needs it can call
					// rlmiUnsubscribeFromList directly, which does return its value.
					int status = PJSIPManager.rlmiSubscribeToList(listUri);
					Log.d("SipService rlmiSubscribeToList status:"+status);
			}
		});
	}

		public int rlmiUnsubscribeFromList(String listUri) {

			return PJSIPManager.rlmiUnsubscribeFromList(listUri);
		}

	public float getMosCallQuality(int callId) {
		
        return 0.0f;
	}
	
	public void reloadNatTraversal() {
		
		PJSIPManager.reloadNatTraversal();
	}
}
