/*
 * Wraps an Android partial wake lock that is created lazily on first acquire and dropped once
 * nothing holds it. Callers take a reference either indefinitely or for a fixed period; the timed
 * form schedules a java.util.Timer whose task, when it fires, releases every outstanding reference
 * at once. The public methods are synchronized on the instance, and platform errors are logged
 * rather than thrown.
 */
package unique.packagename.service;

import android.content.Context;
import android.os.PowerManager;

import com.jalvatra.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class CpuWakeLock {

	private static final String WAKE_LOCK_TAG = "YunGO";

	private Context mContext;
	private PowerManager.WakeLock mWakeLock;

	private Timer mReleaseTimer;
	/**
	 * Identifies the currently scheduled task, so a task from a timer that was since cancelled or
	 * replaced can recognise itself as stale and do nothing.
	 */
	private TimerTask mReleaseTimerTask;

	public CpuWakeLock(Context context) {
		mContext = context;
	}

	/**
	 * Grab a wake lock
	 */
	public synchronized void acquire() {
		Log.v("CpuWakeLock acquiring...");
		try {
			createWakeLockIfNeeded();
			mWakeLock.acquire();
			Log.d("CpuWakeLock acquired");
		} catch (Exception e) {
			Log.w("CpuWakeLock error acquiring wake lock: " + e);
		}
	}

	/**
	 * Adds one reference and replaces any earlier release timer, so the period from the latest
	 * call wins. When the timer fires, all references are released, including ones taken through
	 * acquire().
	 */
	public synchronized void acquireForSpecificTimePeriod(long heldTimeInMillis) {
		Log.v(String.format("CpuWakeLock acquiring for %d ms...", heldTimeInMillis));
		try {
			createWakeLockIfNeeded();
			mWakeLock.acquire();
			Log.d("CpuWakeLock acquired");
			startReleaseTimer(heldTimeInMillis);
		} catch (Exception e) {
			Log.w("CpuWakeLock error acquiring wake lock: " + e);
		}
	}

	private synchronized void startReleaseTimer(long timeInMillis) {
		cancelReleaseTimer();

		Log.v("CpuWakeLock scheduling relase timer...");
		mReleaseTimer = new Timer();
		mReleaseTimerTask = new TimerTask() {
			@Override
			public void run() {
				handleReleaseTimerTaskLaunched(this);
			}
		};

		try {
			mReleaseTimer.schedule(mReleaseTimerTask, timeInMillis);
			Log.d(String.format("CpuWakeLock relase timer scheduled for %d ms", timeInMillis));
		} catch (Exception e) {
			Log.w("CpuWakeLock release timer schedule error: " + e);
			// Drops the timer that was never scheduled, so a later cancelReleaseTimer finds
			// nothing to cancel.
			cleanTimer();
		}
	}

	private synchronized void cancelReleaseTimer() {
		Log.v("CpuWakeLock cancelling relase timer");
		if (mReleaseTimer != null) {
			try {
				mReleaseTimer.cancel();
				Log.d("CpuWakeLock relase timer cancelled");
			} catch (Exception e) {
				Log.w("CpuWakeLock relase timer cancel error: " + e);
			}

			cleanTimer();
		} else {
			Log.v("CpuWakeLock no relase timer scheduled");
		}
	}

	private void cleanTimer() {
		mReleaseTimer = null;
		mReleaseTimerTask = null;
	}

	private synchronized void handleReleaseTimerTaskLaunched(TimerTask task) {
		// A task can still run after its timer was replaced, for example when
		// acquireForSpecificTimePeriod is called again before the first period ends; only the
		// current task may release.
		if (task == mReleaseTimerTask) {
			Log.v("CpuWakeLock relase timer launched");
			cancelReleaseTimer();
			releaseUntilRefCountIsZero();
		}
	}

	/**
	 * Builds the lock on first use, and again after nullifyIfNotHeld has discarded a fully
	 * released one.
	 */
	private void createWakeLockIfNeeded() {
		if (mWakeLock == null) {
			Log.v("CpuWakeLock initializing");
			PowerManager mgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
		}
	}

	/**
	 * Releases one reference of the wake lock
	 */
	public synchronized void release() {
		Log.v("CpuWakeLock: releasing wake lock");
		if (mWakeLock != null) {
			try {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
					Log.i("CpuWakeLock: wake lock released");
				} else {
					Log.v("CpuWakeLock: wake lock already released");
				}
			} catch (Exception e) {
				Log.w("CpuWakeLock error releasing wake lock: " + e);
			}

			// Discarding the lock once it is no longer held makes the next acquire create a fresh
			// one. A pending timed release is cancelled even when references remain held.
			nullifyIfNotHeld();
			cancelReleaseTimer();
		} else {
			Log.v("CpuWakeLock: no wake lock");
		}
	}

	/**
	 * Requires mWakeLock to be non-null; both callers check this first.
	 */
	private void nullifyIfNotHeld() {
		if (!mWakeLock.isHeld()) {
			mWakeLock = null;
		}
	}

	public synchronized void releaseUntilRefCountIsZero() {
		Log.v("CpuWakeLock: releasing wake lock until ref count is zero");
		if (mWakeLock != null) {
			try {
				// Platform wake locks are reference counted by default, so two acquire calls need
				// two release calls; the loop keeps releasing until isHeld reports false.
				while (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
				Log.i("CpuWakeLock: wake lock released");
			} catch (Exception e) {
				Log.w("CpuWakeLock error releasing wake lock: " + e);
			}

			nullifyIfNotHeld();
			cancelReleaseTimer();
		} else {
			Log.v("CpuWakeLock: no wake lock");
		}
	}
}
