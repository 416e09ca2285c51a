package unique.packagename.util;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * Starts a background thread with a looper, for handlers that must not run on the main thread.
 */
public class LooperCreator {

	private final HandlerThread mThread;

	public LooperCreator() {
		mThread = new HandlerThread("LooperCreator");
		mThread.start();
	}

	public Looper getLooper() {
		return mThread.getLooper();
	}
}
