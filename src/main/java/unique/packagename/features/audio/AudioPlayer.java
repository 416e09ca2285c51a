/*
 * Drives a MediaPlayer for one audio URI and keeps optional play, pause, progress, connecting and
 * loudspeaker views in step with it. Callers chain the with setters and then call build, which
 * wires click listeners, sets the data source and applies looping and loudspeaker settings;
 * prepare or play then loads the media asynchronously. A connection state of none, connecting or
 * connected decides which views are visible, and while playback runs a one-shot Timer task keeps
 * rescheduling itself to refresh progress on the UI thread. cleanup releases the player and drops
 * the activity, after which the instance cannot be used again.
 */
package unique.packagename.features.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer {
    private static final int S_IN_M = 60;
    private static final int MS_IN_S = 1000;
    private View play;
    private View pause;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView leftText;
    private View connectingView;
    private View loudspeakerView;
    /**
     * Delay in milliseconds between progress refreshes, 1000 unless withUpdatePeriodMs sets
     * another value.
     */
    private int updatePeriod = 1000;
    private boolean loudspeakerWithoutView;
    protected AudioManager audioManager;
    /**
     * This and originalSpeakerphoneOn are recorded by setupPlayerWithLoudSpeaker and written back
     * by cleanupLoudspeaker.
     */
    private int originalAudioMode;
    private boolean originalSpeakerphoneOn;
    private boolean loopingEnabled;
    /**
     * Set to null by stopUiUpdates and recreated by scheduleUiUpdate, because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    Timer timer = new Timer();
    /**
     * True once a prepared callback has run; play uses it to decide whether to prepare first, and
     * reset clears it.
     */
    private boolean isPrepared = false;
    protected static final int STATE_NONE = 0;
    protected static final int STATE_CONNECTING = 1;
    protected static final int STATE_CONNECTED = 2;
    private int mStateConnect = STATE_NONE;
    protected Activity activity;
    protected MediaPlayer mediaPlayer;
    protected Uri uri;
    protected AudioPlayerListener audioPlayerListener;

    public AudioPlayer(Activity activity) {
        this.activity = activity;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    protected void setupPlayerWithLoudSpeaker() {
        // Applies only when a loudspeaker view or the loudspeakerWithoutView flag is set: output
        // is routed through the voice call stream in MODE_IN_CALL, and the previous mode and
        // speakerphone state are recorded first.
        if (loudspeakerView != null || loudspeakerWithoutView) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            originalAudioMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            originalSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        }
    }

    public AudioPlayer withPlayView(View playView) {
        this.play = playView;
        return this;
    }

    public AudioPlayer withPauseView(View pauseView) {
        this.pause = pauseView;
        return this;
    }

    public AudioPlayer withProgressbar(ProgressBar progressbar) {
        this.progressBar = progressbar;
        return this;
    }

    public AudioPlayer withUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    public AudioPlayer withProgressText(TextView progressView) {
        this.progressText = progressView;
        return this;
    }

    public AudioPlayer withLeftText(TextView progressView) {
        this.leftText = progressView;
        return this;
    }

    public AudioPlayer withConnectingView(View connectingText) {
        this.connectingView = connectingText;
        return this;
    }

    public AudioPlayer withUpdatePeriodMs(int updateperiondMs) {
        this.updatePeriod = updateperiondMs;
        return this;
    }

    public AudioPlayer withLoudspeaker(LinearLayout loudspeaker) {
        this.loudspeakerView = loudspeaker;
        return this;
    }

    public AudioPlayer withLooping(Boolean loopingEnabled) {
        this.loopingEnabled = loopingEnabled;
        return this;
    }

    /**
     * The click listeners and data source come first, and setupPlayerWithLoudSpeaker runs last; it
     * still has to come before prepare, since MediaPlayer takes the stream type when it prepares.
     */
    public AudioPlayer build() {

        setupClickListeners();

        setupDataSource();

        setupLoudspeaker();

        setupLooping();

        setupPlayerWithLoudSpeaker();

        return this;
    }

    protected void setupDataSource() {
        try {
            // Returning false from onError also makes MediaPlayer call its completion listener;
            // the listener hears about setup failures and later playback errors alike.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (audioPlayerListener != null)
                        audioPlayerListener.errorOnSetDataSource();

                    return false;
                }
            });
            // Requires withUri to have been called before build.
            mediaPlayer.setDataSource(activity, uri);
        } catch (IOException e) {
            Log.e("Audio Play Exception ", e);
            if (audioPlayerListener != null)
                audioPlayerListener.errorOnSetDataSource();
        }

        setupLoudspeaker();
    }

    protected void setupClickListeners() {
        if (play != null) {
            this.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play();
                    setupLoudspeaker();
                }
            });
        }

        if (pause != null) {
            this.pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pause();
                }
            });
        }

        if (loudspeakerView != null) {
            loudspeakerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickLoudspeaker();
                }
            });

        }
    }

    public void reset() {
        // Pausing first cancels progress updates and shows the play button; after
        // mediaPlayer.reset the player is idle and needs a data source again before it can be
        // prepared.
        if (mediaPlayer.isPlaying()) {
            pause();
        }
        setState(STATE_NONE);
        mediaPlayer.reset();
        isPrepared = false;
    }

    /**
     * reset and stopUiUpdates still use the player and the activity, so those are released and
     * nulled only at the end; afterwards only updateTimerView checks for a null player.
     */
    public void cleanup() {
        reset();
        stopUiUpdates();
        cleanupLoudspeaker();
        mediaPlayer.release();
        mediaPlayer = null;
        activity = null;
    }

    private void cleanupLoudspeaker() {
        if (loudspeakerView != null) {
            audioManager.setSpeakerphoneOn(originalSpeakerphoneOn);
            audioManager.setMode(originalAudioMode);
        }
    }

    public void prepare() {
        setState(STATE_CONNECTING);
        // When the callback fires, start followed by pause leaves the player paused at the
        // beginning, and only then are isPrepared, the connected state and onPrepare(true)
        // reported.
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onMpPrepared();
                mp.start();
                mp.pause();
                isPrepared = true;
                setState(STATE_CONNECTED);
                if (audioPlayerListener != null) {
                    audioPlayerListener.onPrepare(true);
                }
            }
        });
    }

    /**
     * Hook for subclasses, run before playback starts in both prepare paths.
     */
    protected void onMpPrepared() {

    }


    public void play() {
        // If not prepared, prepareAsync is attempted and any exception, such as calling it in the
        // wrong player state, drops back to STATE_NONE without playing; otherwise playback starts
        // in the prepared callback. If already prepared, playback starts at once.
        if (!isPrepared) {
            setState(STATE_CONNECTING);
            try {
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e("AudioPlayer: play()", e);
                setState(STATE_NONE);
                return;
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    onMpPrepared();
                    isPrepared = true;
                    setState(STATE_CONNECTED);
                    start();
                }
            });
        } else {
            setState(STATE_CONNECTED);
            start();
        }
    }


    private void onClickLoudspeaker() {
        // Flips the system speakerphone, then shows the new value as the loudspeaker view's
        // selected state.
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
        setupLoudspeaker();
    }

    protected void setupLoudspeaker() {
        if (loudspeakerView != null) {
            Log.d("AudioPlayer setupLoudspeaker isSpeakerphoneOn: " + audioManager.isSpeakerphoneOn());
            loudspeakerView.setSelected(audioManager.isSpeakerphoneOn());
        }
    }

    public void setupLooping(){
        mediaPlayer.setLooping(loopingEnabled);
    }

    /**
     * updateTimerView reads isPlaying right after start, so it schedules the next refresh and the
     * loop runs while playback continues.
     */
    private void start() {
        mediaPlayer.start();
        updateTimerView();
        setPlayingFromUiThread(true);
    }

    /**
     * Called from Timer and player callbacks, which may not run on the main thread, so the view
     * changes are posted to the UI thread.
     */
    private void setPlayingFromUiThread(final boolean playing) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPlaying(playing);
            }
        });
    }

    private void setPlaying(boolean playing) {
        if (play != null) {
            play.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pause != null) {
            pause.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void pause() {
        stopUiUpdates();
        mediaPlayer.pause();
    }

    private void stopUiUpdates() {
        // The timer is cancelled, purged and dropped so no pending refresh runs; scheduleUiUpdate
        // makes a new one when playback resumes.
        if (timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
        setPlayingFromUiThread(false);
    }


    /**
     * Formats milliseconds as optional minutes plus two-digit seconds: 5000 gives "05s", 65000
     * gives "1m 05s" and 135000 gives "2m 15s". Hours are not split out, so 3700000 gives "61m
     * 40s".
     */
    private String getProgressString(int progressMs) {
        StringBuilder progress = new StringBuilder(5);
        int secounds = progressMs / MS_IN_S;
        int minutes = secounds / S_IN_M;
        int secoundsModulo = secounds % S_IN_M;

        if (minutes > 0) {
            progress.append(minutes);
            progress.append("m ");
        }

        if (secoundsModulo < 10) {
            progress.append("0");
        }
        progress.append(secoundsModulo);
        progress.append("s");
        return progress.toString();
    }

    private void updateTimerView() {
        if (mediaPlayer != null) {
            boolean ongoing = mediaPlayer.isPlaying();
            int currentPosition = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            float progress = 0;
            // A duration of 0 leaves progress at 0; otherwise it is a percentage, so 45000 of
            // 180000 ms gives 25, shown as "45s" elapsed and "-2m 15s" left.
            if (duration != 0) {
                progress = ((float) currentPosition / duration) * 100;
            }

            if (progressBar != null) {
                progressBar.setProgress((int) (progress));
            }

            Log.d("AudioPlayer updateTimerView() isOngoing: " + ongoing + " duration: " + duration + " progress: " + progress + " currentPosition: " + currentPosition);

            if (progressText != null) {
                progressText.setText(getProgressString(currentPosition));
            }

            if (leftText != null) {
                leftText.setText("-" + getProgressString(duration - currentPosition));
            }


            // Refreshes are chained one at a time and only while playing, so the chain stops by
            // itself when playback pauses or ends.
            if (ongoing) {
                scheduleUiUpdate();
            }
            // At 99 percent or more the buttons switch back to the play state; no completion
            // listener in this class does that.
            if (progress >= 99) {
                setPlayingFromUiThread(false);
            }

        }
    }

    private void setState(int state) {
        // onChangeState runs only on an actual change, so repeating the same state leaves the
        // views alone.
        if (mStateConnect != state) {
            onChangeState(state);
        }
        mStateConnect = state;
    }

    private void scheduleUiUpdate() {
        if (timer == null) {
            this.timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread and posts the refresh to the UI thread;
                // the null check skips it once cleanup has dropped the activity.
                if (activity != null)
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTimerView();
                        }
                    });
            }
        }, updatePeriod);
    }


    /**
     * Connecting hides the progress bar, both texts and the loudspeaker view and shows the
     * connecting view; connected reverses this; STATE_NONE leaves visibility unchanged. Subclasses
     * may override it.
     */
    protected void onChangeState(int state) {
        switch (state) {
            case STATE_CONNECTING:
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (progressText != null) {
                    progressText.setVisibility(View.GONE);
                }

                if (leftText != null) {
                    leftText.setVisibility(View.GONE);
                }

                if (connectingView != null) {
                    connectingView.setVisibility(View.VISIBLE);
                }

                if (loudspeakerView != null) {
                    loudspeakerView.setVisibility(View.GONE);
                }
                break;

            case STATE_CONNECTED:
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                if (progressText != null) {
                    progressText.setVisibility(View.VISIBLE);
                }
                if (leftText != null) {
                    leftText.setVisibility(View.VISIBLE);
                }
                if (connectingView != null) {
                    connectingView.setVisibility(View.GONE);
                }
                if (loudspeakerView != null) {
                    loudspeakerView.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    public interface AudioPlayerListener {
        void errorOnSetDataSource();

        void onPrepare(boolean state);

        void onState(int state);
    }
}
