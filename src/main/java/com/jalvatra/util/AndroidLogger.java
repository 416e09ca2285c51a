/*
 * Implements Logger by turning each of the fifteen level calls into a timestamped entry, tagged
 * "Vippie", in an ILogStorage. Levels run from 5 for verbose down to 1 for error. A
 * DummyLogStorage stands in when the constructor receives null.
 */
package com.jalvatra.util;

import com.jalvatra.logstorage.DummyLogStorage;
import com.jalvatra.logstorage.ILogInputStreamHandler;
import com.jalvatra.logstorage.ILogStorage;

public class AndroidLogger implements Logger {
	
	public static final int LEVEL_VERBOSE = 5;
	public static final int LEVEL_DEBUG = 4;
	public static final int LEVEL_INFO = 3;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_ERROR = 1;
	
	public static final String TAG = "Vippie";
	
	private ILogStorage mLogStorage = new DummyLogStorage();
	
	public AndroidLogger(ILogStorage logStorage) {
		mLogStorage = (logStorage == null) ? new DummyLogStorage() : logStorage;
	}
	
	public AndroidLogger() {
		this(null);
	}
	
	public ILogStorage getLogStorage() {
		return mLogStorage;
	}
	
	@Override
	public void v(String s) {
		addToLogStorage(LEVEL_VERBOSE, s);
	}
	
	@Override
	public void v(Throwable t) {
		addToLogStorage(LEVEL_VERBOSE, t);
	}
	
	@Override
	public void v(String s, Throwable t) {
		addToLogStorage(LEVEL_VERBOSE, s, t);
	}
	
	@Override
	public void d(String s) {
		addToLogStorage(LEVEL_DEBUG, s);
	}
	
	@Override
	public void d(Throwable t) {
		addToLogStorage(LEVEL_DEBUG, t);
	}
	
	@Override
	public void d(String s, Throwable t) {
		addToLogStorage(LEVEL_DEBUG, s, t);
	}
	
	@Override
	public void i(String s) {
		addToLogStorage(LEVEL_INFO, s);
	}
	
	@Override
	public void i(Throwable t) {
		addToLogStorage(LEVEL_INFO, t);
	}
	
	@Override
	public void i(String s, Throwable t) {
		addToLogStorage(LEVEL_INFO, s, t);
	}
	
	@Override
	public void w(String s) {
		addToLogStorage(LEVEL_WARN, s);
	}
	
	@Override
	public void w(Throwable t) {
		addToLogStorage(LEVEL_WARN, t);
	}
	
	@Override
	public void w(String s, Throwable t) {
		addToLogStorage(LEVEL_WARN, s, t);
	}
	
	@Override
	public void e(String s) {
		addToLogStorage(LEVEL_ERROR, s);
	}
	
	@Override
	public void e(Throwable t) {
		addToLogStorage(LEVEL_ERROR, t);
	}
	
	@Override
	public void e(String s, Throwable t) {
		addToLogStorage(LEVEL_ERROR, s, t);
	}
	
	private void addToLogStorage(int logLevel, String msg) {
		// The timestamp is taken at the moment of the call, in milliseconds since the epoch.
		mLogStorage.addEntry(System.currentTimeMillis(), logLevel, TAG, msg);
	}
	
	private void addToLogStorage(int logLevel, Throwable throwable) {
		// Only the throwable's toString is stored, so no stack trace reaches the storage.
		mLogStorage.addEntry(System.currentTimeMillis(), logLevel, TAG, throwable.toString());
	}
	
	private void addToLogStorage(int logLevel, String msg, Throwable throwable) {
		// Entries read "<msg> e: <throwable>", e.g. "send failed e: java.io.IOException: timeout";
		// a null msg prints as "null".
		mLogStorage.addEntry(System.currentTimeMillis(), logLevel, TAG, String.format("%s e: %s", msg, throwable));
	}

	/**
	 * Delegates to the current storage's requestLogInputStream; what the handler receives depends
	 * on that storage.
	 */
	public void requesLogStorageInputStream(ILogInputStreamHandler logStreamHandler) {
		mLogStorage.requestLogInputStream(logStreamHandler);
	}

	/**
	 * Unlike the constructor, this stores null as given rather than replacing it with a
	 * DummyLogStorage.
	 */
	public void setLogStorage(ILogStorage logStorage) {
		mLogStorage = logStorage;
	}
}
