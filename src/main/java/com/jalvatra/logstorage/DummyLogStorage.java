package com.jalvatra.logstorage;

import java.io.ByteArrayInputStream;

/**
 * Storage that keeps nothing: entries are dropped and the log stream is empty.
 */
public class DummyLogStorage implements ILogStorage {

	@Override
	public void addEntry(long timestamp, int level, String tag, String message) {
	}

	@Override
	public void requestLogInputStream(ILogInputStreamHandler handler) {
		if (handler != null) {
			handler.onLogInputStream(new ByteArrayInputStream(new byte[0]));
		}
	}
}
