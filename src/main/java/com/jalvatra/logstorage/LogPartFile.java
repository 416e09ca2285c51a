/*
 * Wraps one part File and opens it for reading on demand.
 */
package com.jalvatra.logstorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * One file of a log split into parts.
 */
public class LogPartFile {

	private final File mFile;

	public LogPartFile(File file) {
		mFile = file;
	}

	public File getFile() {
		return mFile;
	}

	/**
	 * Each call returns a new stream, which the caller must close; a FileNotFoundException becomes
	 * a LogException that keeps it as the cause.
	 */
	public InputStream getInputStream() throws LogException {
		try {
			return new FileInputStream(mFile);
		} catch (FileNotFoundException e) {
			throw new LogException("Cannot open log part " + mFile, e);
		}
	}
}
