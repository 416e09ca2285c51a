package unique.packagename.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs tasks one after another on its own looper thread. Tasks may be delayed, tagged (a new task
 * replaces the pending one with the same tag), or held until a named state is signalled.
 */
public class LooperExecutor {

	private static final String TAG = "LooperExecutor";

	private final Object mLock = new Object();
	private HandlerThread mThread;
	private Handler mHandler;
	private final Map<String, List<Runnable>> mWaitingForState = new HashMap<String, List<Runnable>>();

	/**
	 * Starts the thread; later calls do nothing.
	 */
	public void requestStart() {
		synchronized (mLock) {
			if (mThread == null) {
				mThread = new HandlerThread(TAG);
				mThread.start();
				mHandler = new Handler(mThread.getLooper());
			}
		}
	}

	private Handler handler() {
		requestStart();
		return mHandler;
	}

	/**
	 * Runs at once when called on the executor's thread, otherwise queues the task.
	 */
	public void execute(Runnable runnable) {
		Handler handler = handler();
		if (Thread.currentThread() == handler.getLooper().getThread()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	public void execute(long delayMs, Runnable runnable) {
		handler().postDelayed(runnable, delayMs);
	}

	/**
	 * Queues the task under a tag after the delay, dropping a pending task with the same tag.
	 */
	public void execute(String tag, long delayMs, Runnable runnable) {
		Handler handler = handler();
		handler.removeCallbacksAndMessages(tag);
		handler.postAtTime(runnable, tag, SystemClock.uptimeMillis() + delayMs);
	}

	/**
	 * Drops the pending tasks with this tag.
	 */
	public void clearQueue(String tag) {
		handler().removeCallbacksAndMessages(tag);
	}

	/**
	 * Holds the task until triggerState(state) is called.
	 */
	public void executeOnSignal(String state, Runnable runnable) {
		synchronized (mLock) {
			List<Runnable> waiting = mWaitingForState.get(state);
			if (waiting == null) {
				waiting = new ArrayList<Runnable>();
				mWaitingForState.put(state, waiting);
			}
			waiting.add(runnable);
		}
	}

	/**
	 * Queues the tasks held for this state, in the order they were added.
	 */
	public void triggerState(String state) {
		List<Runnable> waiting;
		synchronized (mLock) {
			waiting = mWaitingForState.remove(state);
		}
		if (waiting != null) {
			Log.d(TAG + " state " + state + " releases " + waiting.size() + " task(s)");
			for (Runnable runnable : waiting) {
				handler().post(runnable);
			}
		}
	}
}
