/*
 * Shows a settings row where the user records, uploads, plays and deletes a voicemail greeting,
 * switching its widgets between three states: none, recording and recorded. getView binds cached
 * child views, re-applies the current state, wires the listeners and builds an audio player that
 * streams the greeting from the GreetingManager URI; the player's callbacks then move the row to
 * recorded or none. Holding the mic records a WAV file into a temp folder while a timer refreshes
 * the elapsed time; releasing it stops recording and uploads the file only if the mic was swiped
 * far enough right. GreetingManager and player callbacks are run on the UI thread, and two
 * progress dialogs cover the network work.
 */
package unique.packagename.settings.preference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import unique.packagename.R;
import unique.packagename.features.attachment.Recorder;
import unique.packagename.features.player.audio.AudioPlayer;
import unique.packagename.features.player.audio.AudioPlayerVippieAuthForGreetingManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.voicemail.greeting.GreetingManager;

@Deprecated
public class PreferenceGreetingVoicemail extends Preference {
    private static final String FILE_NAME_GREETING_VOICEMAIL_TEMPORARY = "greeting_voicemail_temporary"; //$NON-NLS-1$
    private static final String AUDIO_RECORDER_FILE_EXT_WAV = ".wav";

    /**
     * Row states; mState always holds one of these three, and onChangeState maps each to a widget
     * layout.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_RECORDED = 2;
    /**
     * Compared against the seconds part of the recorded time in updateTimerView, not against the
     * total.
     */
    private static final int RECORD_MAX_TIME = 30;
    /**
     * Minutes and zero-padded seconds, for example "1:05".
     */
    private static final String RECORD_TIME_FORMAT = "%s:%s"; //$NON-NLS-1$
    /**
     * Horizontal distance, in view X units, the mic must be dragged right before release for the
     * recording to be uploaded rather than dropped.
     */
    private static final float SWIPE_DISCARD_REC_MAX_DISTANCE = 400f;

    private int mState = STATE_NONE;
    /**
     * Recorder for the current take; stays set after stopping, so updateTimerView keeps reading
     * the last take.
     */
    private AudioRecordWav audioRecordWav = null;

    /**
     * Created on each touch-down and cancelled on release or cancel.
     */
    private Timer timer;
    private ProgressDialog progressDialog;
    /**
     * Shown during downloads and uploads; recreated on each getView and dismissed by
     * GreetingManager and player callbacks.
     */
    private ProgressDialog httpActionProgressDialog;

    private AudioPlayer mAudioPlayer;

    public GreetingManager greetingManager;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PreferenceGreetingVoicemail(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public PreferenceGreetingVoicemail(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PreferenceGreetingVoicemail(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreferenceGreetingVoicemail(Context context) {
        super(context);
        init();
    }

    public void init(){
        setLayoutResource(R.layout.settings_preference_greeting_voicemail);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        //find all child views once and cache them in the view's tag
        View view = super.getView(convertView, parent);
        // The HolderView is stored in the view's tag, so findViewById runs only the first time a
        // view is bound; later binds of the same view reuse it.
        HolderView holderView = (HolderView) view.getTag();
        if (holderView == null) {
            holderView = new HolderView();
            holderView.parent =(LinearLayout) view.findViewById(R.id.parent);
            holderView.mMic = (LinearLayout) view.findViewById(R.id.greeting_voicemail_mic);
            holderView.mTextCenter = (TextView) view.findViewById(R.id.greeting_voicemail_text_center);
            holderView.mTextLeft = (TextView) view.findViewById(R.id.greeting_voicemail_text_left);
            holderView.mPlay = (LinearLayout) view.findViewById(R.id.greeting_voicemail_play);
            holderView.mDelete = (LinearLayout) view.findViewById(R.id.greeting_voicemail_delete);
            holderView.mTime = (TextView) view.findViewById(R.id.greeting_voicemail_time);
            holderView.mRec = (LinearLayout) view.findViewById(R.id.greeting_voicemail_record);
            view.setTag(holderView);
            // Created on the UI thread, so timer ticks posted to it update views on that thread.
            mHandler = new Handler();
            greetingManager = new GreetingManager();
        }
        // Any dialog from an earlier bind is dismissed before a new one replaces it.
        if (httpActionProgressDialog != null) {
            httpActionProgressDialog.dismiss();
        }
        httpActionProgressDialog = new ProgressDialog(getContext());
        // Re-applies mState to the views because a freshly bound view shows the layout defaults,
        // while setState would skip an unchanged state.
        refreshState(holderView);
        setupListeners(holderView);
        setupAudioPlayer(holderView);
        return view;
    }

    private void setupListeners(HolderView holderView) {
        holderView.mMic.setOnTouchListener(getOnTouchListenerMic(holderView));
        holderView.mDelete.setOnClickListener(getOnClickListenerDelete(holderView));
        holderView.mPlay.setOnClickListener(getOnClickListenerPlay());

        // The listener captures this holder, so server responses update the most recently bound
        // views.
        greetingManager.setGreetingManagerListener(getGreetingManagerListener(holderView));
    }

    private GreetingManager.GreetingManagerListener getGreetingManagerListener(final HolderView holderView) {
        return new GreetingManager.GreetingManagerListener() {
            @Override
            public void onResponseStatus(final GreetingManager.Status status) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override public void run() {
                        onResponseFromGreetingManager(holderView, status);
                    }
                });
            }
        };
    }

    private void onResponseFromGreetingManager(HolderView holderView, GreetingManager.Status status) {
        if (status == GreetingManager.Status.UPLOAD_OK) {
            // A successful upload rebuilds the player so it streams the newly stored greeting,
            // which in turn moves the row to recorded.
            setupAudioPlayer(holderView);
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.uploading_success), Toast.LENGTH_LONG).show();
        } else if (status == GreetingManager.Status.DELETE_OK) {
            setState(holderView, STATE_NONE);
            if (httpActionProgressDialog != null) {
                httpActionProgressDialog.dismiss();
            }
            Toast.makeText(holderView.parent.getContext(), R.string.greeting_deleted, Toast.LENGTH_SHORT).show();
        } else {
            if (httpActionProgressDialog != null) {
                httpActionProgressDialog.dismiss();
            }
            Toast.makeText(holderView.parent.getContext(), R.string.voicemail_server_error, Toast.LENGTH_SHORT).show();
        }

        // Every response, success or failure, closes the "please wait" dialog.
        hideProgressDialog();
    }

    private void setState(HolderView holderView, int state) {
        // Views are updated only on a real change, and before mState is written, so onChangeState
        // sees the new target.
        if (mState != state) {
            onChangeState(holderView, state);
            mState = state;
        }
    }

    private void refreshState(HolderView holderView) {
        onChangeState(holderView, mState);
    }

    private void onChangeState(HolderView holderView, int state) {
        switch (state) {
            case STATE_NONE:
                onChangeStateNone(holderView);
                break;
            case STATE_RECORDING:
                onChangeStateRecording(holderView);
                break;
            case STATE_RECORDED:
                onChangeStateRecorded(holderView);
                break;
        }
    }

    private void onChangeStateNone(HolderView holderView) {
        holderView.mMic.setVisibility(View.VISIBLE);
        holderView.mMic.setSelected(false);
        holderView.mTextCenter.setVisibility(View.GONE);
        holderView.mTextLeft.setVisibility(View.VISIBLE);
        holderView.mTextLeft.setText(R.string.voicemail_record_welcome_greeting);
        holderView.mPlay.setVisibility(View.GONE);
        holderView.mDelete.setVisibility(View.GONE);
        holderView.mTime.setVisibility(View.GONE);
        holderView.mRec.setVisibility(View.GONE);
    }

    private void onChangeStateRecording(HolderView holderView) {
        holderView.mMic.setVisibility(View.VISIBLE);
        holderView.mMic.setSelected(true);
        holderView.mTextCenter.setVisibility(View.VISIBLE);
        holderView.mTextLeft.setVisibility(View.GONE);
        holderView.mPlay.setVisibility(View.GONE);
        holderView.mDelete.setVisibility(View.GONE);
        holderView.mTime.setVisibility(View.VISIBLE);
        holderView.mRec.setVisibility(View.VISIBLE);

    }

    private void onChangeStateRecorded(HolderView holderView) {
        holderView.mMic.setVisibility(View.GONE);
        holderView.mTextCenter.setVisibility(View.GONE);
        holderView.mTextLeft.setVisibility(View.VISIBLE);
        holderView.mTextLeft.setText(R.string.voicemail_play_greeting_message);
        holderView.mPlay.setVisibility(View.VISIBLE);
        holderView.mDelete.setVisibility(View.VISIBLE);
        holderView.mTime.setVisibility(View.GONE);
        holderView.mRec.setVisibility(View.GONE);
    }

    /**
     * Touch-down starts recording and the timer; dragging moves the mic horizontally; release
     * stops recording and uploads only past the swipe threshold; cancel stops without uploading.
     */
    private View.OnTouchListener getOnTouchListenerMic(final HolderView holderView) {
        // press to record, swipe right past the threshold and release to upload
        return new View.OnTouchListener() {
            private float mLastTouchX = 0, mLastTouchY = 0;
            private int viewOriginalX, viewOriginalY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        mLastTouchX = event.getX();
                        mLastTouchY = event.getY();
                        // The mic's starting position, so it can be snapped back on release or
                        // cancel.
                        viewOriginalX = (int) v.getX();
                        viewOriginalY = (int) v.getY();
                        startRecording(holderView);
                        timer = new Timer(true);
                        // First tick after 1500 ms, then every 500 ms; the daemon timer thread
                        // only posts to mHandler because views must be touched on the UI thread.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mHandler.post(new UpdateTimer(holderView));
                            }
                        }, 1500, 500);
                        handled = true;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Shifts the mic by the finger's offset from the touch-down point; Y is
                        // left unchanged, so the drag is horizontal only.
                        v.setX(v.getX() + event.getX() - mLastTouchX);
                        v.setY(v.getY());
                        handled = true;
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        // Total rightward travel: how far the mic moved plus the finger's offset
                        // inside it. For example, mic moved 350 and finger 60 past its touch-down
                        // point gives 410, which exceeds 400 and triggers the upload.
                        float dx = v.getX() - viewOriginalX + event.getX() - mLastTouchX;
                        float dy = event.getY() - mLastTouchY;
                        v.setX(viewOriginalX);
                        v.setY(viewOriginalY);
                        stopRecording(holderView);
                        // Cancelling stops further ticks, so the time view stays at its last
                        // value.
                        timer.purge();
                        timer.cancel();
                        Log.d("PreferenceGreetingVoicemail distanceX: " + dx);
                        if (SWIPE_DISCARD_REC_MAX_DISTANCE < dx) {
                            sendVoicemailGreeting(holderView);
                        }
                        handled = true;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        v.setX(viewOriginalX);
                        v.setY(viewOriginalY);
                        stopRecording(holderView);
                        timer.purge();
                        timer.cancel();
                        handled = true;
                        break;
                    }
                    default:
                        // Other actions are not consumed; the parent is redrawn.
                        holderView.parent.invalidate();
                        handled = false;
                        break;
                }
                return handled;
            }
        };
    }

    private View.OnClickListener getOnClickListenerDelete(final HolderView holderView) {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                deleteGreetingVoicemail(holderView);
            }
        };
    }

    private View.OnClickListener getOnClickListenerPlay() {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                playGreetingVoicemail();
            }
        };
    }

    private void playGreetingVoicemail() {
        // Ignored while no player exists or one is already playing, so repeated taps do not
        // restart playback.
        if (mAudioPlayer != null && !mAudioPlayer.isPlaying()) {
            startPlayback();
        }
    }

    private void setupAudioPlayer(HolderView holder) {
        // The URI is read before the old player is torn down; it is passed only to a player that
        // still needs preparing.
        Uri uri = greetingManager.getUriToStreaming();

        if (mAudioPlayer != null) {
            stopPlayback();
            mAudioPlayer.cleanup();
        }
        mAudioPlayer = new AudioPlayerVippieAuthForGreetingManager((Activity) getContext());
        // An already prepared player means a greeting is available, so the row goes straight to
        // recorded without any dialog.
        if (mAudioPlayer.isPrepared()) {
            setState(holder, STATE_RECORDED);
        } else {
            showProgressDialog(holder.mPlay.getContext());
            // The download dialog is shown only if not already up, for example while an upload
            // dialog is still open.
            if (!httpActionProgressDialog.isShowing()) {
                httpActionProgressDialog.setMessage(getContext().getResources().getString(R.string.download_from_server));
                httpActionProgressDialog.show();
            }
            mAudioPlayer.withUri(uri)
                    .withLoudspeakerWithoutView(true)
                    .withAudioPlayerListener(getAudioPlayerListener(holder))
                    .build();
        }
    }

    private AudioPlayer.AudioPlayerListener getAudioPlayerListener(final HolderView holderView) {
        return new AudioPlayer.AudioPlayerListener() {
            @Override public void onState(final int status) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override public void run() {
                        onAudioPlayerChangeStatus(holderView, status);
                    }
                });
            }

            // Preparation finishing, whether it succeeded or not, ends the download wait; the
            // state change itself comes through onState.
            @Override public void onPrepare(boolean isPrepared) {
                if (httpActionProgressDialog != null) {
                    httpActionProgressDialog.dismiss();
                }
            }

            @Override public void errorOnSetDataSource() {
                if (httpActionProgressDialog != null) {
                    httpActionProgressDialog.dismiss();
                }
            }
        };
    }

    private void onAudioPlayerChangeStatus(final HolderView holderView, int status) {
        // Connected means a greeting can be played, so play and delete are shown; STATE_NONE goes
        // back to the record prompt; other statuses leave the state unchanged.
        if (AudioPlayer.STATE_CONNECTED == status) {
            setState(holderView, STATE_RECORDED);
        } else if (status == AudioPlayer.STATE_NONE) {
            setState(holderView, STATE_NONE);
        }
        hideProgressDialog();
    }

    private void startPlayback() {
        if (mAudioPlayer != null) {
            mAudioPlayer.play();
        }
    }

    private void stopPlayback() {
        if (mAudioPlayer != null) {
            mAudioPlayer.reset();
        }
    }

    private void deleteGreetingVoicemail(HolderView holder) {
        showProgressDialog(holder.mPlay.getContext());
        // Completion is reported through the GreetingManager listener, which closes the dialog and
        // resets the state.
        greetingManager.sendDeleteFile();
    }

    private void startRecording(HolderView holder) {
        // Recording needs mounted external storage; otherwise the row stays at none and a toast
        // asks for an SD card.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            setState(holder, STATE_NONE);
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.insert_sd_card), Toast.LENGTH_LONG).show();
        } else {
            setState(holder, STATE_RECORDING);
            // Each take overwrites the same temp file, which sendVoicemailGreeting later uploads.
            audioRecordWav = new AudioRecordWav(getFilePathTemporary());
            audioRecordWav.startRecording();
            // Shows the time right away instead of waiting for the first timer tick.
            updateTimerView(holder);
        }
    }

    private void stopRecording(HolderView holderView) {
        // Stops only an active recording, so a release after a failed start, or a second stop
        // after the time limit, does nothing.
        if (audioRecordWav == null || mState != STATE_RECORDING) {
            return;
        }
        audioRecordWav.stopRecording();
        // After stopping, the row returns to none, not recorded; recorded is reached only after an
        // upload through the rebuilt player.
        setState(holderView, STATE_NONE);
    }

    private Recorder.OnStateChangedListener getRecorderListener(final HolderView holderView) {
        return new Recorder.OnStateChangedListener() {
            @Override
            public void onStateChanged(int state) {
            }

            @Override
            public void onError(int error) {
                setState(holderView, STATE_NONE);
            }
        };
    }

    private File getFilePathTemporary() {
        // Fixed name and extension in the "temp/" storage folder, for example
        // greeting_voicemail_temporary.wav.
        return new File(StorageUtils.getFolder("temp/"), FILE_NAME_GREETING_VOICEMAIL_TEMPORARY + AUDIO_RECORDER_FILE_EXT_WAV);
    }

    protected Handler mHandler;

    /**
     * Posted by the timer task so the elapsed time is redrawn on the handler's thread.
     */
    private class UpdateTimer implements Runnable {
        HolderView holderView;

        public UpdateTimer(HolderView holderView) {
            this.holderView = holderView;
        }

        @Override
        public void run() {
            updateTimerView(holderView);
        }
    }

    private void sendVoicemailGreeting(HolderView holderView) {
        // Shows both the "please wait" dialog and the upload dialog; the GreetingManager response
        // closes them.
        showProgressDialog(holderView.mPlay.getContext());
        httpActionProgressDialog.setMessage(getContext().getResources().getString(R.string.uploading_on_server));
        httpActionProgressDialog.show();
        greetingManager.sendFile(getFilePathTemporary());
    }

    private void deleteFileFromTemporary() {
        File tmp = getFilePathTemporary();
        tmp.delete();
    }

    private void showProgressDialog(Context context) {
        // A new "please wait" dialog is created only when none is showing, so nested calls do not
        // stack dialogs.
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait));
            }
        } else {
            progressDialog = ProgressDialog.show(context, null, context.getString(R.string.please_wait));
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void updateTimerView(HolderView holderView) {
        if (audioRecordWav == null) {
            return;
        }

        audioRecordWav.getState();
        // Progress is treated as seconds: 75 gives sec 15 and minutes 1, shown as "1:15"; 7 gives
        // "0:07".
        long mTimeRecorded = audioRecordWav.progress();
        int sec = (int) mTimeRecorded % 60;
        String secc;
        if (sec < 10) secc = "0" + sec;
        else secc = String.valueOf(sec);
        String  recordTime = String.format(RECORD_TIME_FORMAT, mTimeRecorded / 60, secc);
        holderView.mTime.setText(recordTime);

        // Stops once the seconds part reaches 30, for example at 30 or 45 seconds.
        if (sec >= RECORD_MAX_TIME) {
            stopRecording(holderView);
        }
    }

    @Override
    protected void onPrepareForRemoval() {
        // Releases the player and closes the wait dialog before the preference leaves its screen.
        mAudioPlayer.cleanup();
        mAudioPlayer = null;
        hideProgressDialog();
        super.onPrepareForRemoval();
    }

    /**
     * Cached child views of one bound row, kept in that view's tag by getView.
     */
    private class HolderView {
        private LinearLayout parent;
        private LinearLayout mMic;
        private TextView mTextCenter, mTextLeft;
        private LinearLayout mPlay;
        private LinearLayout mDelete;
        private TextView mTime;
        private LinearLayout mRec;
    }
}
