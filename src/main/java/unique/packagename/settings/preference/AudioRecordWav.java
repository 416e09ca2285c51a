/*
 * Records microphone audio to a WAV file on a background thread. startRecording() stamps the start
 * time, sets the volatile state to recording and starts a thread that runs record(). That loop
 * writes PCM after a 44-byte placeholder until stopRecording() changes the state, then writes the
 * real header over the placeholder. stopRecording() joins the thread; a failure inside the thread
 * sets the error state instead.
 */
package unique.packagename.settings.preference;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a WAV file (PCM, 16 bit, mono, 8000 Hz), on its own thread, from
 * startRecording() to stopRecording().
 */
public class AudioRecordWav {

	public static final int STATE_IDLE = 0;
	public static final int STATE_RECORDING = 1;
	public static final int STATE_STOPPED = 2;
	public static final int STATE_ERROR = 3;

	private static final int SAMPLE_RATE = 8000;
	private static final int HEADER_SIZE = 44;

	private final File mFile;
	/**
	 * Volatile because the recording thread polls it on each loop pass and may set it to error,
	 * while start and stop write it from other threads.
	 */
	private volatile int mState = STATE_IDLE;
	private long mStartTime;
	private long mStopTime;
	private Thread mThread;

	public AudioRecordWav(File file) {
		mFile = file;
	}

	public int getState() {
		return mState;
	}

	/**
	 * @return the seconds recorded so far (or in all, once stopped)
	 */
	public long progress() {
		if (mState == STATE_RECORDING) {
			// While recording, the count runs on from the start stamp, e.g. 2500 ms elapsed gives
			// 2.
			return (SystemClock.elapsedRealtime() - mStartTime) / 1000;
		}
		// After an error the stop stamp still equals the start stamp, so this gives 0; before any
		// start both are 0.
		return (mStopTime - mStartTime) / 1000;
	}

	public synchronized void startRecording() {
		if (mState == STATE_RECORDING) {
			return;
		}
		mStartTime = SystemClock.elapsedRealtime();
		// Resetting the stop stamp keeps progress() from using a previous recording's stop time.
		mStopTime = mStartTime;
		mState = STATE_RECORDING;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				record();
			}
		}, "AudioRecordWav");
		mThread.start();
	}

	public synchronized void stopRecording() {
		if (mState != STATE_RECORDING) {
			return;
		}
		mStopTime = SystemClock.elapsedRealtime();
		mState = STATE_STOPPED;
		try {
			// Joining makes the header written and the file closed before the caller goes on.
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void record() {
		// At least SAMPLE_RATE / 5 = 1600 bytes, i.e. 800 16-bit mono samples or 0.1 s of audio.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
		AudioRecord recorder = null;
		RandomAccessFile out = null;
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			out = new RandomAccessFile(mFile, "rw");
			out.setLength(0);
			// Reserves the header space; writeHeader() overwrites it once the data size is known.
			out.write(new byte[HEADER_SIZE]);
			recorder.startRecording();
			byte[] buffer = new byte[bufferSize];
			int dataSize = 0;
			// The loop ends on the state change made by stopRecording(); a read in progress
			// finishes first and is still written.
			while (mState == STATE_RECORDING) {
				int read = recorder.read(buffer, 0, buffer.length);
				if (read > 0) {
					out.write(buffer, 0, read);
					dataSize += read;
				}
			}
			writeHeader(out, dataSize);
		} catch (IOException | RuntimeException e) {
			Log.e("AudioRecordWav recording failed", e);
			mState = STATE_ERROR;
		} finally {
			if (recorder != null) {
				try {
					// stop() throws IllegalStateException when the recorder never started, e.g.
					// when construction or startRecording() failed.
					recorder.stop();
				} catch (IllegalStateException e) {
					// never started
				}
				recorder.release();
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w("AudioRecordWav cannot close " + mFile);
				}
			}
		}
	}

	/**
	 * WAV fields are little-endian while RandomAccessFile writes big-endian, hence every
	 * reverseBytes call.
	 */
	private static void writeHeader(RandomAccessFile out, int dataSize) throws IOException {
		// 8000 samples per second times 2 bytes times 1 channel = 16000 bytes per second.
		int byteRate = SAMPLE_RATE * 2;
		out.seek(0);
		out.writeBytes("RIFF");
		// RIFF size counts the 36 header bytes after this field plus the data, e.g. 16000 data
		// bytes give 16036.
		out.writeInt(Integer.reverseBytes(36 + dataSize));
		out.writeBytes("WAVE");
		out.writeBytes("fmt ");
		out.writeInt(Integer.reverseBytes(16));
		// Format 1 (PCM), then 1 channel.
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		out.writeInt(Integer.reverseBytes(byteRate));
		// Block align of 2 bytes per sample frame, then 16 bits per sample.
		out.writeShort(Short.reverseBytes((short) 2));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(dataSize));
	}
}
