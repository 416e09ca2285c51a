package com.jalvatra.logstorage;

/**
 * Keeps log entries and hands them back as one stream.
 */
public interface ILogStorage {

	void addEntry(long timestamp, int level, String tag, String message);

	/**
	 * The stream of the stored entries is given to the handler, possibly on another thread.
	 */
	void requestLogInputStream(ILogInputStreamHandler handler);
}
