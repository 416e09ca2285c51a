package unique.packagename.features.attachment;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;

import com.jalvatra.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Records one voice sample from the microphone into a fixed file. States: 0 idle, 1 recording;
 * errors: 1 storage not writable, 2 internal (the recorder could not start). Times are in seconds.
 */
public class Recorder {

    public static final int IDLE_STATE = 0;
    public static final int RECORDING_STATE = 1;

    public static final int NO_ERROR = 0;
    public static final int SDCARD_ACCESS_ERROR = 1;
    public static final int INTERNAL_ERROR = 2;

    public interface OnStateChangedListener {
        void onStateChanged(int state);

        void onError(int error);
    }

    private final File mSampleFile;
    private int mState = IDLE_STATE;
    private long mSampleStart;
    private int mSampleLength;
    private MediaRecorder mRecorder;
    private OnStateChangedListener mListener;

    public Recorder(String path) {
        mSampleFile = new File(path);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    public int state() {
        return mState;
    }

    /** Seconds recorded so far, or 0 when not recording. */
    public int progress() {
        if (mState == RECORDING_STATE) {
            return (int) ((SystemClock.elapsedRealtime() - mSampleStart) / 1000);
        }
        return 0;
    }

    /** Length in seconds of the last finished sample. */
    public int sampleLength() {
        return mSampleLength;
    }

    public File sampleFile() {
        return mSampleFile;
    }

    /**
     * Starts a new sample in outputFileFormat (a MediaRecorder.OutputFormat), replacing the file.
     * The extension only picks the encoder: ".3gp" and ".amr" take AMR narrow band, others AAC.
     */
    public void startRecording(int outputFileFormat, String extension, Context context) {
        stop();
        File dir = mSampleFile.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            setError(SDCARD_ACCESS_ERROR);
            return;
        }
        mSampleLength = 0;
        mRecorder = new MediaRecorder();
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(outputFileFormat);
            boolean amr = ".3gp".equals(extension) || ".amr".equals(extension);
            mRecorder.setAudioEncoder(amr ? MediaRecorder.AudioEncoder.AMR_NB : MediaRecorder.AudioEncoder.AAC);
            mRecorder.setOutputFile(mSampleFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e("Recorder: cannot start recording", e);
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            setError(e instanceof IOException ? SDCARD_ACCESS_ERROR : INTERNAL_ERROR);
            return;
        }
        mSampleStart = SystemClock.elapsedRealtime();
        setState(RECORDING_STATE);
    }

    /** Ends the recording, if one runs, and keeps its length. */
    public void stop() {
        if (mRecorder == null) {
            return;
        }
        try {
            mRecorder.stop();
            mSampleLength = (int) ((SystemClock.elapsedRealtime() - mSampleStart) / 1000);
        } catch (RuntimeException e) {
            // stopped before any data was written: there is no sample
            Log.w("Recorder: empty sample", e);
            mSampleLength = 0;
            mSampleFile.delete();
        }
        mRecorder.release();
        mRecorder = null;
        setState(IDLE_STATE);
    }

    private void setState(int state) {
        if (state == mState) {
            return;
        }
        mState = state;
        if (mListener != null) {
            mListener.onStateChanged(state);
        }
    }

    private void setError(int error) {
        if (mListener != null) {
            mListener.onError(error);
        }
    }
}
