/*
 * Unsubscribes from the presence resource list a few seconds after the application goes to the
 * background, and resubscribes when it returns to the foreground. A foreground listener is active
 * between init and release. On a foreground event it subscribes at once and cancels any pending
 * unsubscribe. On a background event it arms a wake-up alarm. The alarm sends a broadcast that
 * this class's own receiver catches; the receiver then unsubscribes and briefly holds a CPU wake
 * lock. The armed alarm is tracked in mAlarmIntent, which is null when no alarm is pending.
 */
package unique.packagename.rlmi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;
import unique.packagename.service.CpuWakeLock;

public class ApplicationBackgroundSubscribeHandler {

	public static final boolean UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND = true;

	/**
	 * Delay in milliseconds (5,000) between a background event and the unsubscribe alarm.
	 */
	public static final int UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND_DELAY = 5 * 1000;

	private static final int ALARM_INTENT_REQUEST_CODE = 1;

	/**
	 * The receiver class name doubles as the broadcast action, so the alarm intent and the
	 * receiver's filter match.
	 */
	public static final String ACTION_ALARM = SubscribeHandlerBroadcastReceiver.class.getName();

	/**
	 * Gate for the foreground listener, which acts only while this is true; it is set by init and
	 * cleared by release.
	 */
	private boolean mAreContactsFirstSynced;

	private RlmiPresenceManager mPresenceManager;

	private Context mContext;

	private AlarmManager mAlarmManager;

	/**
	 * Alarm currently armed for an unsubscribe, or null when none is pending. cancelTimer clears
	 * it, and startTimer refuses to arm a second alarm while it is set.
	 */
	private PendingIntent mAlarmIntent;

	private CpuWakeLock mCpuWakeLock;

	private UnsubsribeTimerTask mUnsubscribeTimerTask;

	/**
	 * Setup subscription
	 */
	public ApplicationBackgroundSubscribeHandler(Context context, RlmiPresenceManager presenceManager) {
		this.mPresenceManager = presenceManager;
		this.mAreContactsFirstSynced = false;
		this.mContext = context;
		this.mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		this.mCpuWakeLock = new CpuWakeLock(context);
	}

	/**
	 * Cancelling first stops a background alarm armed moments ago from unsubscribing right after
	 * this subscribe.
	 */
	private synchronized void scheduleSubscribeAndCancelScheduledUnsubscribe() {
		cancelTimer();
		scheduleSubscribe();
	}

	/**
	 * Despite the name, this subscribes immediately rather than scheduling.
	 */
	private synchronized void scheduleSubscribe() {
		Log.d("AppBackgroundHandler subscribing...");
		this.mPresenceManager.subscribeToResourceList();
	}

	private synchronized void scheduleUnsubscribe() {
		long milisTime = ApplicationBackgroundSubscribeHandler.UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND_DELAY;
		// Cancelling before starting lets repeated background events replace the alarm instead of
		// being refused by startTimer.
		this.cancelTimer();
		this.startTimer(milisTime);
	}

	private void cancelTimer() {
		if (mAlarmIntent != null) {
			try {
				mAlarmManager.cancel(mAlarmIntent);
			} catch (Exception e) {
				Log.w("AppBackgroundHandler cancel alarm intent error: " + e);
			}

			// Cleared even if cancel threw, so startTimer can arm a new alarm.
			this.mAlarmIntent = null;
			Log.d("AppBackgroundHandler current unsubscribe timer cancelled");
		}
	}

	private void startTimer(long time) {
		if (this.mAlarmIntent == null) {
			try {
				Log.d(String.format("AppBackgroundHandler unsubscribe will occur in %d ms", time));

				Calendar cal = Calendar.getInstance();
				// Wall-clock target time, for example now plus 5,000 ms; RTC_WAKEUP wakes the
				// device at that time.
				cal.add(Calendar.MILLISECOND, (int) time);
				Intent intent = new Intent(ACTION_ALARM);
				// FLAG_CANCEL_CURRENT replaces any existing pending intent with the same request
				// code and action.
				PendingIntent sender = PendingIntent.getBroadcast(mContext, ALARM_INTENT_REQUEST_CODE, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				mAlarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
				this.mAlarmIntent = sender;
			} catch (Exception e) {
				Log.w("AppBackgroundHandler start timer error: " + e);
				// On failure no alarm is recorded, so a later call may try again.
				this.mAlarmIntent = null;
			}
		} else {
			Log.w("AppBackgroundHandler unsubscribe timer start interrupted - already started");
		}

	}

	private void unsubscribeFromPresence() {
		Log.d("AppBackgroundHandler unsubscribing...");
		this.mPresenceManager.unsubscribeFromResourceList();
	}

	/**
	 * Start subscription handling by this class
	 */
	public void init() {
		// Set before the listener is attached so that the first foreground event is acted on.
		this.mAreContactsFirstSynced = true;
		if (ApplicationBackgroundSubscribeHandler.UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND) {
			this.startListeningForApplicationBackgroundEvents();
		}

		mReceiver.register();
	}
	
	/**
	 * Stops subscription handling
	 */
	public void release() {
		this.mAreContactsFirstSynced = false;
		this.cancelTimer();

		if (ApplicationBackgroundSubscribeHandler.UNSUBSCRIBE_WHEN_APPLICATION_IN_BACKGROUND) {
			this.stopListeningForApplicationBackgroundEvents();
		}

		mReceiver.unregister();
		// Drops any wake lock still held from a recent alarm.
		this.mCpuWakeLock.releaseUntilRefCountIsZero();
	}
	
	private void stopListeningForApplicationBackgroundEvents() {
		VippieApplication.setApplicationForegroundListener(null);
	}

	private void startListeningForApplicationBackgroundEvents() {
		VippieApplication.setApplicationForegroundListener(this.foregroundListener);
	}

	public void onRegistered(boolean registered) {
	}

	/**
	 * Subscribing is allowed only while the application reports itself in the foreground.
	 */
	public boolean isSubscribeAllowed() {
		return VippieApplication.isApplicationInForeground();
	}

	VippieApplication.ApplicationForegroundListener foregroundListener = new VippieApplication.ApplicationForegroundListener() {
		@Override
		public void onApplicationInForeground(boolean foreground) {
			if (mAreContactsFirstSynced) {
				if (foreground) {
					scheduleSubscribeAndCancelScheduledUnsubscribe();
				} else {
					scheduleUnsubscribe();
				}
			}
		};
	};

	private class UnsubsribeTimerTask extends TimerTask {

		@Override
		public void run() {
			synchronized (ApplicationBackgroundSubscribeHandler.this) {
				if (mUnsubscribeTimerTask == this) {
					unsubscribeFromPresence();
					mUnsubscribeTimerTask = null;
				}
			}
		}

	}

	private final SubscribeHandlerBroadcastReceiver mReceiver = new SubscribeHandlerBroadcastReceiver();

	private class SubscribeHandlerBroadcastReceiver extends BroadcastReceiver {

		private void register() {
			try {
				IntentFilter filter = new IntentFilter(ACTION_ALARM);
				mContext.registerReceiver(mReceiver, filter);
			} catch (Exception e) {
				Log.w("ApplicationBackgroundSubscribeHandler registering receiver error: " + e);
			}
		}

		private void unregister() {
			try {
				mContext.unregisterReceiver(mReceiver);
			} catch (Exception e) {
				Log.w("ApplicationBackgroundSubscribeHandler unregistering receiver error: " + e);
			}
		}

		@Override
		public void onReceive(Context context, Intent data) {
			unsubscribeFromPresence();
			// Keeps the CPU awake for 10,000 ms after the alarm has woken the device.
			mCpuWakeLock.acquireForSpecificTimePeriod(TimeUnit.SECONDS.toMillis(10));
		}

	};
}
