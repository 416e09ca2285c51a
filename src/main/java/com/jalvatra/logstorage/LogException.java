/*
 * Checked exception holding a message and, optionally, the underlying cause; LogPartFile uses it
 * to wrap a file it cannot open.
 */
package com.jalvatra.logstorage;

/**
 * A log storage operation failed.
 */
public class LogException extends Exception {

	private static final long serialVersionUID = 1L;

	public LogException(String message) {
		super(message);
	}

	public LogException(String message, Throwable cause) {
		super(message, cause);
	}
}
