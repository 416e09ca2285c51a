/*
 * Shows an answered incoming SIP call on a full-screen view. onCreate reads the caller number and
 * contact id from the launching intent, fills in the caller name or photo from a JSON contact list
 * in shared preferences, starts a one-second duration counter, takes a proximity wake lock and
 * looks up the call's Session by the "incomingSession" extra. The buttons mute, switch the
 * speaker, toggle the keypad and hang up, and keypad keys are sent as DTMF on that session.
 * EventBus subscriber methods show the call state and connection quality and react to
 * insufficient-funds choices. onDestroy resets the speaker, ends the session through hangUp and
 * stops the wake lock and timers.
 */
package com.norvilia.yungo.view.incomingCall;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.YungoApp;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.local_sp.UserPreference;
import com.norvilia.yungo.model.ContactModel;
import com.norvilia.yungo.service.PoorConnectionEventBus;
import com.norvilia.yungo.utils.ExitActivity;
import com.norvilia.yungo.utils.sip.CallManager;
import com.norvilia.yungo.utils.sip.Ring;
import com.norvilia.yungo.utils.sip.Session;
import com.norvilia.yungo.view.call.CallStateCloseEventBus;
import com.norvilia.yungo.view.call.CallStateEventBus;
import com.norvilia.yungo.view.dialogs.TopUpBalanceDialog;
import com.norvilia.yungo.view.payments.InsufficientFundsEventBus;
import com.norvilia.yungo.view.rates.RatesSeeAllActivity;
import com.github.ivbaranov.mli.MaterialLetterIcon;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.portsip.PortSipSdk;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class IncomingCallActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra holding the caller's number; onCreate closes the screen when it is missing or
     * empty.
     */
    public static final String EXTRA_DESTINATION_NUMBER = "extra_destination_number";
    /**
     * Intent extra holding the caller's contact id; 0, which getInt also returns when the extra is
     * absent, means an unknown caller whose raw number is shown.
     */
    public static final String EXTRA_DESTINATION_ID = "extra_destination_id";
    private static final int SENSOR_SENSITIVITY = 4;
    @BindView(R.id.call_action_mute)
    ImageButton mMuteButton;
    @BindView(R.id.call_action_speaker)
    ImageButton mSpeakerButton;
    @BindView(R.id.hang_up)
    ImageButton mHangUpButton;
    @BindView(R.id.keypad_view)
    ConstraintLayout mKeypadView;
    @BindView(R.id.embedded_constraint_layout)
    ConstraintLayout mEmbeddedConstraintLayout;
    @BindView(R.id.hide_dialpad_button)
    Button hideDialpadButton;
    @BindView(R.id.embedded_linear_layout)
    LinearLayout mEmbeddedLinearLayout;
    @BindView(R.id.call_proximity_screen)
    View callProximityScreen;

    private PortSipSdk portSipSdk;
    /**
     * Session of the answered call. onDestroy and the close timer check it for null before use.
     */
    private Session currentLine;
    private PowerManager mPowerManager;
    /**
     * Proximity wake lock, created lazily in activateSensor and released in onDestroy through
     * deactivateSensor.
     */
    private PowerManager.WakeLock mWakeLock;
    private String mDestinationNumber;
    private int mDestinationId;
    /**
     * Records which of the two layouts showHideKeypad last showed; it starts false, so the first
     * toggle shows the keypad.
     */
    private boolean keypadVisible = false;
    private CompositeDisposable compositeDisposable;
    /**
     * Starts as an empty list so modifyInterface can scan it when no contacts JSON has been saved.
     */
    private List<ContactModel> contactModelList = new ArrayList<>();
    /**
     * Elapsed seconds for the duration label; each tick shows the value and then increments it, so
     * the label starts at 0:00:00.
     */
    private int seconds = 0;
    /**
     * Created on the main thread and shared with showCallDuration, so onDestroy can drop the
     * repeating runnable with removeCallbacksAndMessages(null).
     */
    private final Handler durationHandler = new Handler();
    /**
     * Holds the delayed close started by a CallStateCloseEventBus event so that onDestroy can
     * cancel it.
     */
    private Timer closeTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        // Created before the possible early finish, because onDestroy still runs in that case and
        // disposes it.
        compositeDisposable = new CompositeDisposable();

        // Must come after setContentView, because the binding looks views up in the window's decor
        // view, and before keypadButtonActions, which needs mKeypadView.
        ButterKnife.bind(this);

        // Without a caller number there is nothing to show, so the screen closes before the wake
        // lock, duration counter or keypad listeners are set up.
        if (!extractBundle()) {
            finish();
            return;
        }

        // Must be set before activateSensor, which creates the wake lock from it.
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        modifyInterface();
        showCallDuration();
        keypadButtonActions();
        activateSensor();

        // Lets the call screen appear over the lock screen, wake the display and keep it on while
        // the call lasts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        portSipSdk = YungoApp.getInstance().getPortSipEngine();
        // The answered call's line, which is not line 0 when it came in during another call.
        currentLine = CallManager.Instance().findSessionBySessionID(getIntent().getLongExtra("incomingSession", -1L));
    }

    private void modifyInterface() {
        TextView callReceiver = findViewById(R.id.call_receiver);
        SimpleDraweeView userImage = findViewById(R.id.user_image);
        SimpleDraweeView expandedImage = findViewById(R.id.expanded_image);
        MaterialLetterIcon userIcon = findViewById(R.id.contact_initials);
        ImageView userIconBackground = findViewById(R.id.contact_initials_bg);

        // Contacts are stored as one JSON array under "contacts" in the "contactModel" preferences
        // file and are decoded with Gson into ContactModel objects.
        SharedPreferences pref = getSharedPreferences("contactModel", Context.MODE_PRIVATE);
        String json = pref.getString("contacts", null);

        if (json != null) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<ContactModel>>() {
            }.getType();
            contactModelList = gson.fromJson(json, type);
        }

        // Known contact: the loop keeps the last entry whose id matches, and if none matches, the
        // name and URI come from an empty ContactModel.
        if (mDestinationId != 0) {
            ContactModel contactModel = new ContactModel();
            for (int i = 0; i < contactModelList.size(); i++) {
                if (contactModelList.get(i).getId() == mDestinationId) {
                    contactModel = contactModelList.get(i);
                }
            }
            callReceiver.setText(contactModel.getName());
            String imageUri = contactModel.getUri();
            // With a photo URI, both image views load it; without one, the initials icon is built
            // from the contact name and the expanded image is hidden.
            if (imageUri != null) {
                userImage.setImageURI(Uri.parse(imageUri));
                expandedImage.setImageURI(Uri.parse(imageUri));
            } else {
                userIcon.setVisibility(View.VISIBLE);
                userIconBackground.setVisibility(View.VISIBLE);
                userIcon.setLetter(contactModel.getName());
                userIcon.setShapeColor(Color.TRANSPARENT);
                expandedImage.setVisibility(View.GONE);
            }
        } else {
            // Unknown caller: show the bare number and hide both image views.
            callReceiver.setText(mDestinationNumber);
            userImage.setVisibility(View.GONE);
            expandedImage.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when there are no extras or when the number is null or empty. onCreate then
     * finishes the activity.
     */
    private boolean extractBundle() {
        Bundle bundle = getIntent().getExtras();

        if (bundle == null) {
            return false;
        }

        mDestinationNumber = bundle.getString(EXTRA_DESTINATION_NUMBER);
        mDestinationId = bundle.getInt(EXTRA_DESTINATION_ID);

        return !TextUtils.isEmpty(mDestinationNumber);
    }

    /**
     * Back is ignored, so the screen is left only by hanging up, by a funds choice or by a close
     * event.
     */
    @Override
    public void onBackPressed() {
        //nothing to do but we should not close app
    }

    /**
     * Ends the call whatever closed the screen. It resets the speaker routing, rejects or hangs up
     * the session according to its state, releases the wake lock, stops the duration runnable and
     * the close timer, and disposes subscriptions before the superclass call.
     */
    @Override
    protected void onDestroy() {
        CallManager.Instance().resetSpreaker(portSipSdk);
        if (currentLine != null) {
            hangUp(portSipSdk, currentLine);
        }
        deactivateSensor();
        durationHandler.removeCallbacksAndMessages(null);
        if (closeTimer != null) {
            closeTimer.cancel();
        }

        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }

        super.onDestroy();
    }

    /**
     * The Session's own Mute flag decides the direction. Unmuting passes false for all four
     * muteSession flags; muting sets the second and fourth to true. The flag and the button image
     * and background are updated to match.
     */
    private void muteOnOff(PortSipSdk mSdkPortSip, Session mSessionPortSip) {
        if (mSessionPortSip.Mute) {
            mSdkPortSip.muteSession(mSessionPortSip.SessionID,
                    false,
                    false,
                    false,
                    false);
            mSessionPortSip.Mute = false;
            mMuteButton.setImageResource(R.drawable.ic_call_unmute);
            mMuteButton.setBackgroundResource(R.drawable.selector_call_actions_bg);

        } else {
            mSdkPortSip.muteSession(mSessionPortSip.SessionID,
                    false,
                    true,
                    false,
                    true);
            mSessionPortSip.Mute = true;
            mMuteButton.setImageResource(R.drawable.ic_call_mute);
            mMuteButton.setBackgroundResource(R.drawable.call_action_bg_pressed);
        }
    }

    /**
     * Swaps the keypad with the embedded call controls. The hide-dialpad button is visible only
     * while the keypad is shown.
     */
    private void showHideKeypad(PortSipSdk mSdkPortSip, Session mSessionPortSip) {
        if (keypadVisible) {
            mKeypadView.setVisibility(View.GONE);
            mEmbeddedConstraintLayout.setVisibility(View.VISIBLE);
            mEmbeddedLinearLayout.setVisibility(View.VISIBLE);
            hideDialpadButton.setVisibility(View.GONE);
            keypadVisible = false;
        } else {
            mKeypadView.setVisibility(View.VISIBLE);
            mEmbeddedConstraintLayout.setVisibility(View.GONE);
            mEmbeddedLinearLayout.setVisibility(View.GONE);
            hideDialpadButton.setVisibility(View.VISIBLE);
            keypadVisible = true;
        }
    }

    /**
     * Asks CallManager to flip its current speaker state. The pressed background is shown when
     * that call returns true and the normal one otherwise.
     */
    private void speakerOnOff(PortSipSdk mSdkPortSip, Session mSessionPortSip) {

        boolean speakerSuccess = CallManager.Instance().setSpeakerOn(mSdkPortSip,
                !CallManager.Instance().isSpeakerOn());
        if (speakerSuccess) {
            mSpeakerButton.setBackgroundResource(R.drawable.call_action_bg_pressed);
        } else {
            mSpeakerButton.setBackgroundResource(R.drawable.selector_call_actions_bg);
        }

    }

    /**
     * One handler for all five call buttons, wired through the binding class; it does nothing
     * while the app has no SIP engine.
     */
    @OnClick({R.id.call_action_mute, R.id.call_action_speaker, R.id.hang_up,
            R.id.hide_dialpad_button, R.id.call_action_keypad})
    void callActionClicks(View v) {
        if (YungoApp.getInstance().getPortSipEngine() == null) return;

        switch (v.getId()) {
            case R.id.call_action_mute:
                muteOnOff(portSipSdk, currentLine);
                break;
            case R.id.call_action_speaker:
                speakerOnOff(portSipSdk, currentLine);
                break;
            // Logs an "incoming_call" analytics event with both numbers, then closes. This branch
            // does not end the session itself; when the activity is finished, onDestroy ends it
            // through hangUp.
            case R.id.hang_up:
                Bundle bundle = new Bundle();
                bundle.putString("receiver_number", UserPreference.getPhone());
                bundle.putString("caller_number", mDestinationNumber);
                FirebaseAnalytics.getInstance(this).logEvent("incoming_call", bundle);

                // When this activity is the root of its task, the whole app is exited through
                // ExitActivity; otherwise only this screen closes.
                if (isTaskRoot()) {
                    ExitActivity.exitApplication(getBaseContext());
                } else {
                    finish();
                }
                break;
            // The keypad button and the hide button share one toggle, so either one flips the
            // layout.
            case R.id.call_action_keypad:
            case R.id.hide_dialpad_button:
                showHideKeypad(portSipSdk, currentLine);
                break;
        }
    }

    private void showTips(String tips) {
    }

    /**
     * Stops the ringtone and clears the in-call flag first, then picks the SIP action by session
     * state: an unanswered INCOMING call is rejected with 486 (Busy Here), a CONNECTED or TRYING
     * call is hung up, and any other state sends nothing. Reset runs in every case, last.
     */
    private void hangUp(PortSipSdk mSdkPortSip, Session mSessionPortSip) {
        Ring.getInstance(this).stop();
        SharedPreferencesHelper.setInCall(false);
        switch (mSessionPortSip.state) {
            case INCOMING: {
                mSdkPortSip.rejectCall(mSessionPortSip.SessionID, 486);
                showTips(mSessionPortSip.LineName + ": Rejected call");
            }
            break;
            case CONNECTED:
            case TRYING: {
                mSdkPortSip.hangUp(mSessionPortSip.SessionID);
                showTips(mSessionPortSip.LineName + ": Hang up");
            }
            break;
            default:
                break;
        }
        mSessionPortSip.Reset();
    }

    /**
     * Posts a runnable that redraws the label and reschedules itself every 1000 ms until onDestroy
     * removes it. Example: seconds = 3725 gives hours 1, minutes (3725 % 3600) / 60 = 2 and secs
     * 5, shown as 1:02:05. Hours are not zero-padded.
     */
    private void showCallDuration() {
        TextView duration = findViewById(R.id.call_duration);
        final Handler handler = durationHandler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                int hours = seconds / 3600;
                int minutes = (seconds % 3600) / 60;
                int secs = seconds % 60;
                String time = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs);
                duration.setText(time);
                seconds++;
                handler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * Creates the proximity wake lock once and acquires it only if it is not already held, so
     * repeated calls do not stack acquisitions. While the lock is held, covering the proximity
     * sensor turns the screen off.
     */
    private void activateSensor() {
        if (mWakeLock == null) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "myapp:tagforclassxyz");
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    /**
     * Releases only a lock that exists and is held, so it does nothing when onCreate closed early
     * before activateSensor ran.
     */
    private void deactivateSensor() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Dismiss closes the screen. Subscription opens RatesSeeAllActivity with type 0 and the
     * all-plans title, then closes. Top-up shows the dialog and keeps the call screen open. Any
     * other value does nothing.
     */
    @Subscribe
    public void onEvent(InsufficientFundsEventBus insufficientFundsEventBus) {
        switch (insufficientFundsEventBus.getSelectedButton()) {
            case InsufficientFundsEventBus.BUTTON_DISMISS:
                finish();
                break;
            case InsufficientFundsEventBus.BUTTON_SUBSCRIPTION:
                Intent intent = new Intent(this, RatesSeeAllActivity.class);
                intent.putExtra("seeAllType", 0);
                intent.putExtra("seeAllTitle", getResources().getString(R.string.all_plans));
                startActivity(intent);
                finish();
                break;
            case InsufficientFundsEventBus.BUTTON_TOP_UP:
                new TopUpBalanceDialog().showDialog(this);
                break;
        }
    }

    /**
     * Sticky, so a state posted before this subscriber was registered is still delivered. The
     * sticky copy is removed after it is shown, so a later subscriber does not get the old state.
     */
    @Subscribe(sticky = true)
    public void onEvent(CallStateEventBus callStateEventBus) {
        TextView callStateText = findViewById(R.id.call_state);
        callStateText.setText(callStateEventBus.getCallState());
        CallStateEventBus stickyEvent =
                EventBus.getDefault().getStickyEvent(CallStateEventBus.class);
        if (stickyEvent != null) {
            EventBus.getDefault().removeStickyEvent(stickyEvent);
        }
    }

    /**
     * Shows the final call state, then after 1000 ms resets the session and closes the screen or
     * the whole app. The timer is kept in closeTimer so onDestroy can cancel it. The sticky copy
     * is removed so it is not delivered again.
     */
    @Subscribe(sticky = true)
    public void onEvent(CallStateCloseEventBus callStateCloseEventBus) {
        TextView callStateText = findViewById(R.id.call_state);
        callStateText.setText(callStateCloseEventBus.getCallState());

        Timer timer = new Timer();
        closeTimer = timer;

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (currentLine != null) {
                    currentLine.Reset();
                }
                if (isTaskRoot()) {
                    ExitActivity.exitApplication(getBaseContext());
                } else {
                    finish();
                }
            }
        }, 1000);

        CallStateCloseEventBus stickyEvent =
                EventBus.getDefault().getStickyEvent(CallStateCloseEventBus.class);
        if (stickyEvent != null) {
            EventBus.getDefault().removeStickyEvent(stickyEvent);
        }
    }

    /**
     * Maps the quality score to a label and colour: below 50 is bad, 50 up to below 70 is poor, 70
     * up to below 85 is average, and 85 or more is excellent, so 72 shows average. runOnUiThread
     * keeps the view updates on the main thread whichever thread posted the event. The first event
     * also reveals the network panel.
     */
    @Subscribe
    public void onEvent(PoorConnectionEventBus poorConnectionEventBus) {
        runOnUiThread(() -> {
            TextView textView = findViewById(R.id.call_quality_value);

            String value;
            int color;

            if (poorConnectionEventBus.getResult() < 50) {
                value = getResources().getString(R.string.quality_bad);
                color = getResources().getColor(R.color.network_bad);
            } else if (poorConnectionEventBus.getResult() >= 50 &&
                    poorConnectionEventBus.getResult() < 70) {
                value = getResources().getString(R.string.quality_poor);
                color = getResources().getColor(R.color.network_poor);
            } else if (poorConnectionEventBus.getResult() >= 70 &&
                    poorConnectionEventBus.getResult() < 85) {
                value = getResources().getString(R.string.quality_average);
                color = getResources().getColor(R.color.network_average);
            } else {
                value = getResources().getString(R.string.quality_excellent);
                color = getResources().getColor(R.color.network_excellent);
            }

            textView.setText(value);
            textView.setTextColor(color);

            ConstraintLayout constraintLayout = findViewById(R.id.network_layout);
            constraintLayout.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Routes the twelve keypad keys, found inside mKeypadView, to this activity's onClick.
     */
    private void keypadButtonActions() {
        View one = mKeypadView.findViewById(R.id.one);
        one.setOnClickListener(this);
        View two = mKeypadView.findViewById(R.id.two);
        two.setOnClickListener(this);
        View three = mKeypadView.findViewById(R.id.three);
        three.setOnClickListener(this);
        View four = mKeypadView.findViewById(R.id.four);
        four.setOnClickListener(this);
        View five = mKeypadView.findViewById(R.id.five);
        five.setOnClickListener(this);
        View six = mKeypadView.findViewById(R.id.six);
        six.setOnClickListener(this);
        View seven = mKeypadView.findViewById(R.id.seven);
        seven.setOnClickListener(this);
        View eight = mKeypadView.findViewById(R.id.eight);
        eight.setOnClickListener(this);
        View nine = mKeypadView.findViewById(R.id.nine);
        nine.setOnClickListener(this);
        View zero = mKeypadView.findViewById(R.id.zero);
        zero.setOnClickListener(this);
        View star = mKeypadView.findViewById(R.id.star);
        star.setOnClickListener(this);
        View pound = mKeypadView.findViewById(R.id.pound);
        pound.setOnClickListener(this);
    }

    /**
     * Sends the pressed key as DTMF on the answered session; each digit key passes its own digit.
     * The other arguments (1, 160, true) are the same for every key.
     */
    @Override
    public void onClick(View v) {
        // DTMF codes 10 and 11 stand for '*' and '#'
        switch (v.getId()) {
            case R.id.one:
                portSipSdk.sendDtmf(currentLine.SessionID, 1, 1, 160, true);
                break;
            case R.id.two:
                portSipSdk.sendDtmf(currentLine.SessionID, 1, 2, 160, true);
                break;
            case R.id.three:
                portSipSdk.sendDtmf(currentLine.SessionID, 1, 3, 160, true);
                break;
            case R.id.four:
                portSipSdk.sendDtmf(currentLine.SessionID, 1, 4, 160, true);
                break;
            case R.id.five:
                portSipSdk.sendDtmf(currentLine.SessionID, 1, 5, 160, true);
                break;
            case R.id.six:
                portSipSdk.sendDtmf(currentLine.SessionID, 1, 6, 160, true);
                break;
            case R.id.seven:
                portSipSdk.sendDtmf(currentLine.SessionID, 1, 7, 160, true);
                break;
            case R.id.eight:
                portSipSdk.sendDtmf(currentLine.SessionID, 1, 8, 160, true);
                break;
            case R.id.nine:
                portSipSdk.sendDtmf(currentLine.SessionID, 1, 9, 160, true);
                break;
            case R.id.zero:
                portSipSdk.sendDtmf(currentLine.SessionID, 1, 0, 160, true);
                break;
            case R.id.star:
                portSipSdk.sendDtmf(currentLine.SessionID, 1, 10, 160, true);
                break;
            case R.id.pound:
                portSipSdk.sendDtmf(currentLine.SessionID, 1, 11, 160, true);
                break;
        }
    }
}
