/*
 * Adapts the Logger interface to android.util.Log and tags every forwarded message with TAG. Only
 * the w and e overloads that take a message string forward anything. Every verbose, debug and info
 * call, and each throwable-only overload, has an empty body and produces no log output.
 */
package unique.packagename.util;

import android.util.Log;

import com.jalvatra.util.Logger;

/**
 * Implementation of the <code>com.jalvatra.util.Logger</code> for Android
 * platform.
 */
public class AndroidLogger implements Logger {
	/**
	 * Tag given to android.util.Log for each forwarded line, so logcat filters can select these
	 * messages.
	 */
	public static final String TAG = "YunGO";

	@Override
	public void v(String s) {
	}

	@Override
	public void v(Throwable t) {
	}

	@Override
	public void v(String s, Throwable t) {
	}


	@Override
	public void d(String s) {
	}

	@Override
	public void d(Throwable t) {
	}

	@Override
	public void d(String s, Throwable t) {
	}


	@Override
	public void i(String s) {
	}

	@Override
	public void i(Throwable t) {
	}

	@Override
	public void i(String s, Throwable t) {
	}


	@Override
	public void w(String s) {
		Log.w(TAG, s);
	}

	@Override
	public void w(Throwable t) {
	}

	@Override
	public void w(String s, Throwable t) {
		Log.w(TAG, s, t);
	}


	@Override
	public void e(String s) {
		Log.e(TAG, s);
	}

	@Override
	public void e(Throwable t) {
	}

	@Override
	public void e(String s, Throwable t) {
		Log.e(TAG, s, t);
	}
}
