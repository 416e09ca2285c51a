/*
 * Presents the input streams of several log part files as one continuous stream, read in array
 * order. The constructor opens every part at once; if one fails, the parts opened so far are
 * closed and the exception is rethrown. Reads draw from the current part and call setNextStream
 * when it reports end, so an exhausted or empty part is passed over. available sums all parts,
 * close closes all of them, and reset rewinds to the first part.
 */
package com.jalvatra.logstorage;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class LogPartFilesInputStream extends InputStream {
	private InputStream mStreams[];

	private InputStream mCurrentStream;
	/**
	 * -1 means no part is chosen yet; setNextStream increments before indexing, so the first call
	 * selects part 0.
	 */
	private int mCurrentStreamIndex = -1;

	public LogPartFilesInputStream(LogPartFile[] logParts) throws LogException {
		int i = 0;
		try {
			mStreams = new InputStream[logParts.length];
			for (i = 0; i < logParts.length; i++)
				mStreams[i] = logParts[i].getInputStream();
		} catch (LogException ex) {
			// close all streams acquired so far
			for (i = 0; i < mStreams.length; i++) {
				// Entries at and after the failing index are still null, which closeSafely skips.
				closeSafely(mStreams[i]);
			}
			// and rethrow exception
			throw ex;
		}
	}

	private void closeSafely(InputStream stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
			Log.w("Could not close stream: " + e);
		}
	}

	@Override
	public int read() throws IOException {
		if (mCurrentStream == null) {
			if (!setNextStream()) {
				// this is the end
				return -1;
			}
		}

		int ret = mCurrentStream.read();

		// Loops so that empty parts are skipped: a part giving -1 at once moves on to the next
		// part.
		while (ret < 0) {
			if (!setNextStream()) {
				// this is the end
				return -1;
			}
			ret = mCurrentStream.read();
		}

		return ret;
	}

	@Override
	public int available() throws IOException {
		int available = 0;
		for (final InputStream stream : mStreams)
			available += stream.available();
		return available;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (mCurrentStream == null) {
			if (!setNextStream()) {
				// this is the end
				return -1;
			}
		}

		int bytesRead = 0;
		// Keeps filling the requested range across part boundaries. After the last part, it
		// returns the count read so far, or -1 if nothing was read.
		do {
			// Example: length 10, part A yields 4 and then -1, part B yields 6; the loop advances
			// once and returns 10.
			int ret = mCurrentStream.read(buffer, offset + bytesRead, length - bytesRead);
			if (ret < 0) {
				if (!setNextStream())
					return bytesRead > 0 ? bytesRead : -1;
			} else
				bytesRead += ret;
		} while (bytesRead != length);

		return bytesRead;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public synchronized void reset() throws IOException {
		mCurrentStream = null;
		mCurrentStreamIndex = -1;
		for (final InputStream stream : mStreams)
			stream.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		int skipped = 0;
		while (skipped < byteCount) {
			if (read() < 0)
				return skipped;
			skipped += 1;
		}
		return skipped;
	}

	@Override
	public void close() throws IOException {
		super.close();
		for (final InputStream stream : mStreams) {
			try {
				stream.close();
			} catch (Exception e) {
				Log.w("Closing stream error: " + e);
			}
		}
	}

	private boolean setNextStream() {
		mCurrentStreamIndex += 1;
		if (mCurrentStreamIndex < mStreams.length) {
			mCurrentStream = mStreams[mCurrentStreamIndex];
			return true;
		}
		return false;
	}
}
