package com.jalvatra.logstorage;

import java.io.InputStream;

/**
 * Receives the stream of stored log entries, or the reason it could not be opened.
 */
public interface ILogInputStreamHandler {

	void onLogInputStream(InputStream logStream);

	void onLogInputStreamError(LogException e);
}
