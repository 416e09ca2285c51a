/*
 * Wraps an Android MediaPlayer that plays audio from a Uri and keeps optional views in step with
 * it: play and pause buttons, a progress bar, time labels, a connecting indicator and a
 * loudspeaker toggle. Callers chain the with* setters, then call build(), which wires click
 * listeners, sets the data source and applies speaker and looping settings. play() or prepare()
 * then prepare asynchronously and report state changes through setState to the views and an
 * AudioPlayerListener. While playing, a Timer runs one-shot tasks that refresh the views on the UI
 * thread every updatePeriod ms until paused or finished. cleanup() restores the saved audio mode
 * and speakerphone setting and releases the player.
 */
package unique.packagename.features.player.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class AudioPlayer {
    private static final int MS_IN_S = 1000;
    private static final int S_IN_M = 60;
    /**
     * Connection states passed to setState; only a change from the last stored state reaches
     * onChangeState and the listener.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTED = 2;

    protected MediaPlayer mediaPlayer;
    protected Uri uri;

    protected Activity activity;
    protected Handler mHandler = new Handler();

    private MediaPlayer.OnCompletionListener mCustomCompletionListener;

    private View pause;
    private View play;
    protected ProgressBar progressBar;


    protected TextView progressText;
    protected TextView leftText;
    protected  TextView durationText;
    protected TextView currentTime;
    protected TextView leftTime;

    protected View connectingView;



    /**
     * Delay between view refreshes while playing; each refresh schedules the next one.
     */
    private int updatePeriod = 1000;//ms

    protected View loudspeakerView;
    private boolean loopingEnabled;
    /**
     * Audio mode and speakerphone flag captured in setupPlayerWithLoudSpeaker so that
     * cleanupLoudspeaker can put them back.
     */
    private int originalAudioMode;


    protected AudioManager audioManager;
    /**
     * Created here for the first playback; stopUiUpdates cancels and nulls it, and
     * scheduleUiUpdate makes a new one because a cancelled Timer cannot take new tasks.
     */
    Timer timer = new Timer();
    private boolean loudspeakerWithoutView;
    private boolean originalSpeakerphoneOn;
    /**
     * Set by the prepared callbacks and cleared by reset; play() uses it to decide whether to
     * prepare first.
     */
    protected boolean isPrepared = false;

    /**
     * Last state given to setState, starting at STATE_NONE, so a first reset() fires no callbacks.
     */
    private int mStateConnect = STATE_NONE;
    protected AudioPlayerListener audioPlayerListener;

    public AudioPlayer(Activity activity) {
            this.activity = activity;
            mediaPlayer = new MediaPlayer();
            // Default stream; setupPlayerWithLoudSpeaker may switch it to the voice-call stream.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * When a loudspeaker view or loudspeakerWithoutView is set, routes playback through the
     * voice-call stream in call mode, first saving the current mode and speakerphone state for
     * cleanupLoudspeaker. It runs in build() before any prepare, since MediaPlayer only honours a
     * stream type set before preparation.
     */
    protected void setupPlayerWithLoudSpeaker() {
        if (loudspeakerView != null || loudspeakerWithoutView) {//check if stream should go over speaker
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            originalAudioMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            originalSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        }

        // The speakerphone flag is saved above before this turns it on, so cleanup restores the
        // value from before playback.
        if(loudspeakerWithoutView) {
            setLoudspeakerOn(true);
        }
    }

    public AudioPlayer withPlayView(View play) {
            this.play = play;
            return this;
    }

    public AudioPlayer withPauseView(View pause) {
            this.pause = pause;
            return this;
    }

    public AudioPlayer withProgressbar(ProgressBar progressBar) {
            this.progressBar = progressBar;
            return this;
    }

    public AudioPlayer withCurrentAndLeftTime(TextView currentTime, TextView leftTime) {
        this.currentTime = currentTime;
        this.leftTime = leftTime;
        return this;
    }

    public AudioPlayer withUri(Uri uri) {
            this.uri = uri;
            return this;
    }

    public AudioPlayer withProgressText(TextView progressText) {
            this.progressText = progressText;
            return this;
    }

    public AudioPlayer withLeftText(TextView leftText) {
            this.leftText = leftText;
            return this;
    }

    public AudioPlayer withDurationText(TextView durationText) {
            this.durationText = durationText;
            return this;
    }
    public AudioPlayer withConnectingView(View connectingText) {
        this.connectingView = connectingText;
        return this;
    }

    /**
     * Refresh delay in ms, used by scheduleUiUpdate.
     */
    public AudioPlayer withUpdatePeriodMs(int updateperiondMs) {
            this.updatePeriod = updateperiondMs;
            return this;
    }

    public AudioPlayer withLoudspeaker(LinearLayout loudspeaker) {
            this.loudspeakerView=loudspeaker;
            return this;
    }

    public AudioPlayer withLooping(Boolean loop) {
            this.loopingEnabled=loop;
            return this;
    }

    public AudioPlayer withLoudspeakerWithoutView(boolean loud) {
            this.loudspeakerWithoutView=loud;
            return this;
    }

    public AudioPlayer withAudioPlayerListener(AudioPlayerListener audioPlayerListener) {
        this.audioPlayerListener=audioPlayerListener;
        return this;
    }

    /**
     * Seeks to a percentage of the duration, e.g. progress 25 on a 200000 ms track seeks to 50000
     * ms, then refreshes the two text labels right away instead of waiting for the next timer
     * tick.
     */
    public void startFromPosiotn(int progress) {
            float progresss = (float) mediaPlayer.getDuration() * progress / 100f;
            mediaPlayer.seekTo((int)progresss);
            if(progressText!=null)progressText.setText(getProgressString(mediaPlayer.getCurrentPosition()));
            if(leftText!=null)leftText.setText("-"+ getProgressString(mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()));
    }

    /**
     * Call after the with* setters, since every step reads fields they fill; play() or prepare()
     * then needs the data source set here.
     */
    public AudioPlayer build() {
            setupClickListeners();
            setupDataSource();
            setupLoudspeaker();
            setupLooping();
            setupPlayerWithLoudSpeaker();
            return this;
    }

    /**
     * An IOException is only logged; build() carries on with the remaining steps.
     */
    protected void setupDataSource() {
        try {
            mediaPlayer.setDataSource(activity,uri);
        } catch (IOException e) {
           Log.e("Audio Play Exception ", e);
        }
        setupLoudspeaker();
    }

    protected void setupClickListeners() {
        if(play != null) { play.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                // Re-reads the speakerphone state into the loudspeaker view after
                                // each play tap.
                                play();
                                setupLoudspeaker();
                            }
                        }
                );
        }

        if(pause != null) { pause.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                    pause();
                            }
        }
                );
        }

        if(loudspeakerView != null) {
            loudspeakerView.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View view) {
                                    onClickLoudspeaker();
                            }
                        }
                );
        }
    }

    /**
     * Pauses first while playing so the timer stops and the buttons flip back, then returns
     * MediaPlayer to idle; a data source must be set again before the next prepare, and clearing
     * isPrepared makes play() prepare anew.
     */
    public void reset(){
        if(mediaPlayer.isPlaying()) {
            pause();
        }

        setState(STATE_NONE);
        mediaPlayer.reset();
        isPrepared = false;
    }

    /**
     * Order matters: reset and stopUiUpdates still use the player and activity, so they run before
     * release and before both are nulled. The instance is not usable afterwards.
     */
    public void cleanup() {
        reset();
        stopUiUpdates();
        cleanupLoudspeaker();
        mCustomCompletionListener = null;
        mediaPlayer.release();
        mediaPlayer = null;
        activity = null;
    }

    private void cleanupLoudspeaker() {
        if (loudspeakerView != null || loudspeakerWithoutView) {
            audioManager.setSpeakerphoneOn(originalSpeakerphoneOn);
            audioManager.setMode(originalAudioMode);
        }
    }

    /**
     * Prepares without starting; on success it marks the player prepared, shows position and
     * duration, and moves to STATE_CONNECTED. Exceptions from prepareAsync, such as calling it in
     * the wrong player state, are only logged.
     */
    public void prepare() {
        setState(STATE_CONNECTING);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {

                onMpPrepared();

                isPrepared = true;
                updateTimerView();

                setState(STATE_CONNECTED);
            }
        });
        mediaPlayer.setOnErrorListener(getOnErrorListener());
        try {
            mediaPlayer.prepareAsync();
        }catch(Exception e) {
            Log.e("AudioPlayer: prepare()", e);
        }
    }
    /**
     * Hook for subclasses, run in both prepared callbacks before isPrepared is set.
     */
    protected void onMpPrepared(){

    }

    /**
     * Unprepared: shows the connecting state and prepares asynchronously, starting playback from
     * the prepared callback. Already prepared: starts at once.
     */
    public void play() {
        if(!isPrepared) {
            setState(STATE_CONNECTING);
            mediaPlayer.setOnErrorListener(getOnErrorListener());
            try {
                mediaPlayer.prepareAsync();
            }catch(Exception e) {
                Log.e("AudioPlayer: play()", e);
            }
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                  public void onPrepared(MediaPlayer mp) {

                                                      onMpPrepared();

                                                      isPrepared = true;
                                                      setState(STATE_CONNECTED);
                                                      start();
                                                    }
                    }
            );
        } else {
            setState(STATE_CONNECTED);
            start();
        }
    }

    /**
     * Any player error drops back to STATE_NONE; returning false makes MediaPlayer go on to call
     * the completion listener, if one is set.
     */
    private MediaPlayer.OnErrorListener getOnErrorListener() {
        return new MediaPlayer.OnErrorListener() {

            public boolean onError(MediaPlayer mp, int what, int extra) {
                setState(STATE_NONE);
                return false;
            }
        };
    }

    /**
     * The caller's listener runs before the UI is marked finished, which stops the timer, shows
     * the play button and sets the bar to 100.
     */
    private MediaPlayer.OnCompletionListener getOnCompletionListener() {
        return new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if(mCustomCompletionListener != null) {
                    mCustomCompletionListener.onCompletion(mp);
                }
                setUIFinished();
                Log.d("AudioPlayer: onCompletion");
            }
        };
    }

    public void setCustomOncompletionListener(MediaPlayer.OnCompletionListener listener) {
        mCustomCompletionListener = listener;
    }

    /**
     * Flips the system speakerphone setting and mirrors it on the view through setLoudspeakerOn.
     */
    private void onClickLoudspeaker() {
        setLoudspeakerOn(!audioManager.isSpeakerphoneOn());
    }

    private void setLoudspeakerOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
        setupLoudspeaker();
    }

    /**
     * Shows the current speakerphone state, read from AudioManager, as the view's selected state.
     */
    protected void setupLoudspeaker() {
        if(loudspeakerView!=null) {
            Log.d("AudioPlayer setupLoudspeaker isSpeakerphoneOn: " + audioManager.isSpeakerphoneOn());
            loudspeakerView.setSelected(audioManager.isSpeakerphoneOn());
        }
    }

    public void setupLooping() {
        mediaPlayer.setLooping(loopingEnabled);
    }

    /**
     * Sets the completion listener and starts the refresh chain through updateTimerView, which
     * reschedules only while isPlaying() is true.
     */
    protected void start() {
        mediaPlayer.start();
        mediaPlayer.setOnCompletionListener(getOnCompletionListener());
        updateTimerView();
        setPlayingFromUiThread(true);
    }

    private void setPlayingFromUiThread(final boolean playing) {
        // Posts to the UI thread so callers need not be on it; views may only be changed there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                setPlaying(playing);
            }
        });
    }

    /**
     * Exactly one of play and pause is visible when both are set: pause while playing, play
     * otherwise.
     */
    private void setPlaying(boolean playing) {

        if(play != null) {
            play.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pause != null) {
            pause.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    public void pause() {
        stopUiUpdates();
        mediaPlayer.pause();
    }

    /**
     * Cancels pending refreshes and nulls the timer so scheduleUiUpdate builds a fresh one; purge
     * drops the cancelled tasks.
     */
    private void stopUiUpdates() {
        if(timer!=null) {
            timer.cancel();
            timer.purge();
            timer=null;
        }
        setPlayingFromUiThread(false);
    }

    /**
     * Label form with unit letters: 125000 ms gives 125 s, 2 min and 5 s, so "2m 05s"; under a
     * minute the minutes part is left out, e.g. 45000 gives "45s". Integer division drops leftover
     * milliseconds.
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

    /**
     * Refreshes all attached progress views from the player's position and duration, then
     * schedules another run if still playing, forming a chain that stops on pause or finish.
     * Progress is a percentage: 30000 ms of 120000 gives 25. A zero duration leaves it at 0
     * instead of dividing by zero.
     */
    private void updateTimerView() {
        if(mediaPlayer!=null) {
            boolean ongoing = mediaPlayer.isPlaying();
            int currentPosition = mediaPlayer.getCurrentPosition();
            float progress = 0f;

            int duration = mediaPlayer.getDuration();
            if (duration != 0) {
                progress = (float) currentPosition / (float) duration * 100;
            }
            if (progressBar != null) {
                progressBar.setProgress((int) progress);
            }

            Log.d("AudioPlayer updateTimerView() isOngoing: " + ongoing + " duration: " + duration + " progress: " + progress + " currentPosition: " + currentPosition);

            if(currentTime !=null)currentTime.setText(formatDuration(currentPosition));
            if(leftTime !=null)leftTime.setText("-"+ formatDuration(duration - currentPosition));
            if(progressText !=null)progressText.setText(getProgressString(currentPosition));
            if(leftText !=null)leftText.setText("-"+ getProgressString(duration - currentPosition));

            setupDurationTime();
            if (ongoing) {
                scheduleUiUpdate();
            }
        }
    }

    /**
     * Clock form: 125000 ms gives "2:05" and 45000 gives "0:45"; minutes are always shown and not
     * capped at 60.
     */
    public String formatDuration(int progressMs) {
        String progress = "";
        int secounds = progressMs / MS_IN_S;
        int minutes = secounds / S_IN_M;
        int secoundsModulo = secounds % S_IN_M;

        progress += Integer.toString(minutes) +":";

        if (secoundsModulo < 10) {
            progress += "0"+Integer.toString(secoundsModulo);
        }else {
            progress += Integer.toString(secoundsModulo);
        }

        return progress;
    }

    private void setUIFinished() {
        stopUiUpdates();
        if(progressBar!=null)progressBar.setProgress(100);
    }

    private void setupDurationTime() {
        if(durationText !=null)durationText.setText(getProgressString(mediaPlayer.getDuration()));
    }

    /**
     * Callbacks fire only on a real change, so repeated calls with the same state are silent.
     */
    private void setState(int state) {
        if(mStateConnect != state) {
            onChangeState(state);
            onStateListener(state);
        }
        mStateConnect = state;
    }

    /**
     * One-shot task after updatePeriod ms; it posts updateTimerView to the UI thread, which
     * schedules the next. The activity check stops posting once cleanup has nulled it.
     */
    private void scheduleUiUpdate() {
            if(timer==null){
                timer=new Timer();
            }
            timer.schedule(new TimerTask(){
                @Override
                public void run(){
                    if(activity!=null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                updateTimerView();
                            }
                        });
                    }
                }
            },updatePeriod);
    }

    private void onStateListener(int status) {
        if(audioPlayerListener != null) {
            audioPlayerListener.onState(status);
        }
    }

    /**
     * Connecting hides the progress widgets and loudspeaker and shows the connecting view;
     * connected does the reverse; STATE_NONE leaves visibility as it is. Subclasses can override
     * this.
     */
    protected void onChangeState(int state) {
        switch (state) {
            case STATE_CONNECTING:
                if(progressBar != null)progressBar.setVisibility(View.GONE);
                if(progressText != null)progressText.setVisibility(View.GONE);
                if(leftText != null)leftText.setVisibility(View.GONE);
                if(connectingView != null) connectingView.setVisibility(View.VISIBLE);
                if(loudspeakerView != null) loudspeakerView.setVisibility(View.GONE);
                break;

            case STATE_CONNECTED:
                if(progressBar != null)progressBar.setVisibility(View.VISIBLE);
                if(progressText != null)progressText.setVisibility(View.VISIBLE);
                if(leftText != null)leftText.setVisibility(View.VISIBLE);
                if(connectingView != null) connectingView.setVisibility(View.GONE);
                if(loudspeakerView != null) loudspeakerView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Receives state changes from setState; onState gets one of the STATE_ constants.
     */
    public interface AudioPlayerListener{
        public void onState(int state);
        public void onPrepare(boolean is_prepare);
        void errorOnSetDataSource();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    public boolean isPrepared() {
        return isPrepared;
    }

}
