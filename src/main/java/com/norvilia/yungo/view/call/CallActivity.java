/*
 * Runs the screen for an outgoing call, from asking the server to prepare it to ending the SIP
 * session when the screen closes. onCreate reads the destination from the intent, fills in the
 * contact header, starts the duration ticker, loads the per-minute rate, wires the keypad and
 * holds a proximity wake lock. When microphone permission is granted, prepareCall fetches
 * reference data and passes it to dial(), which places the call through the PortSIP engine on
 * CallManager's current session. The @Subscribe handlers then update the call state, start the
 * timer, redial, show link quality, drive the top-up and plan flows, or close the screen.
 * onDestroy hangs up, restores the speaker, releases the wake lock and disposes pending requests.
 */
package com.norvilia.yungo.view.call;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norvilia.yungo.BaseActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.YungoApp;
import com.norvilia.yungo.data.Permissions;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.ContactModel;
import com.norvilia.yungo.model.remote_requests.PrepareCallRequest;
import com.norvilia.yungo.model.remote_responses.PrepareCallResponse;
import com.norvilia.yungo.service.PoorConnectionEventBus;
import com.norvilia.yungo.service.RestartCallEventBus;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.utils.sip.CallManager;
import com.norvilia.yungo.utils.sip.Ring;
import com.norvilia.yungo.utils.sip.Session;
import com.norvilia.yungo.view.dialogs.InsufficientFundsDialog;
import com.norvilia.yungo.view.dialogs.MicrophonePermissionDialog;
import com.norvilia.yungo.view.dialogs.TopUpBalanceDialog;
import com.norvilia.yungo.view.payments.InAppPaymentEventBus;
import com.norvilia.yungo.view.payments.InAppPurchase;
import com.norvilia.yungo.view.payments.InsufficientFundsEventBus;
import com.norvilia.yungo.view.payments.PayPalPaymentEventBus;
import com.norvilia.yungo.view.payments.PaymentConfirmationActivity;
import com.norvilia.yungo.view.payments.StripePaymentEventBus;
import com.norvilia.yungo.view.payments.TopUpDismissEventBus;
import com.norvilia.yungo.view.rates.RatesSeeAllActivity;
import com.github.ivbaranov.mli.MaterialLetterIcon;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.portsip.PortSipSdk;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import permissions.dispatcher.PermissionRequest;

/**
 * portSipSdk and currentLine are set only by dial(), so DTMF in onClick and the hang-up in
 * onDestroy act on nothing until a call has been placed.
 */
public class CallActivity extends BaseActivity implements View.OnClickListener {

    @BindView(R.id.call_proximity_screen)
    View callProximityScreen;

    @BindView(R.id.hang_up)
    ImageButton mHangUpButton;
    @BindView(R.id.keypad_view)
    ConstraintLayout mKeypadView;
    @BindView(R.id.embedded_constraint_layout)
    ConstraintLayout mEmbeddedConstraintLayout;
    @BindView(R.id.embedded_linear_layout)
    LinearLayout mEmbeddedLinearLayout;
    @BindView(R.id.hide_dialpad_button)
    Button hideDialpadButton;

    /**
     * Looked up only in showHideKeypad, so it stays null until the keypad has been toggled once.
     */
    private TextView dialPadNumbers;

    @BindView(R.id.call_action_mute)
    ImageButton mMuteButton;
    @BindView(R.id.call_action_speaker)
    ImageButton mSpeakerButton;

    private static final int SENSOR_SENSITIVITY = 4;
    private PowerManager mPowerManager;

    private PowerManager.WakeLock mWakeLock;
    /**
     * Gates the duration ticker: seconds only advance after StartTimerEventBus sets this to true.
     */
    private boolean startRun;
    private TextView callDuration;

    /**
     * Callers pass the number to dial under the first key and, for a saved contact, its id under
     * the second.
     */
    public static final String EXTRA_DESTINATION_NUMBER = "extra_destination_number";
    public static final String EXTRA_DESTINATION_ID = "extra_destination_id";

    private String mDestinationNumber;
    /**
     * Bundle.getInt returns 0 when the extra is absent, and modifyInterface treats 0 as "not a
     * saved contact".
     */
    private int mDestinationId;

    private boolean keypadVisible = false;
    /**
     * Created only when prepareCall fails with a 406 message; the InAppPaymentEventBus handler
     * relies on it.
     */
    private InAppPurchase inAppPurchase;
    /**
     * Set only by the top-up button of the insufficient-funds flow; TopUpDismissEventBus dismisses
     * this same instance.
     */
    private TopUpBalanceDialog topUpBalanceDialog;
    private List<ContactModel> contactModelList = new ArrayList<>();

    private TextView callReceiver;
    private AlertDialog mPermDialog;

    /**
     * Elapsed call time in whole seconds, read and advanced by the ticker started in
     * showCallDuration.
     */
    private int seconds = 0;
    private Handler durationHandler;

    private PortSipSdk portSipSdk;
    private Session currentLine;
    private int REQUEST_CODE_SELECT_SOURCE = 0;

    private CompositeDisposable compositeDisposable;
    /**
     * Kept from the last successful prepare so that RestartCallEventBus can redial with the same
     * reference id, limit, caller id and destinations.
     */
    private PrepareCallResponse prepareCallResponse;
    /**
     * Copied from the prepare response for the analytics event logged on hang-up; it stays null if
     * prepare has not succeeded.
     */
    private String callerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        compositeDisposable = new CompositeDisposable();
        ButterKnife.bind(this);
        // With no extras or an empty number there is nothing to dial; returning right after
        // finish() keeps the setup below from running with a null destination.
        if (!extractBundle()) {
            finish();
            return;
        }
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // States left from an earlier call that ended with no call screen open (an incoming call
        // withdrawn while ringing) would close this one; they go before this screen subscribes.
        EventBus.getDefault().removeStickyEvent(CallStateEventBus.class);
        EventBus.getDefault().removeStickyEvent(CallStateCloseEventBus.class);

        modifyInterface();
        showCallDuration();
        ratesFor(mDestinationNumber);
        keypadButtonActions();

        activateSensor();


        // Without microphone permission only the dialog is shown: no prepare request is sent and
        // no call is placed from this screen.
        if (!Permissions.getMicrophonePermission(CallActivity.this)) {
            MicrophonePermissionDialog microphonePermissionDialog = new MicrophonePermissionDialog();
            microphonePermissionDialog.showDialog(CallActivity.this);
        } else {
            // The prepare request goes out before the connectivity check, so the no-internet
            // dialog only lets the user close the screen when they tap OK.
            prepareCall(mDestinationNumber);
            if (!isNetworkAvailable()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.no_internet_call))
                        .setPositiveButton(getResources().getString(R.string.ok),
                                (dialog, which) -> finish());
                builder.create().show();
            }
        }
    }

    /**
     * Reports true only when there is an active network that is also connected; no active network
     * counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    private void modifyInterface() {
        callReceiver = findViewById(R.id.call_receiver);
        SimpleDraweeView userImage = findViewById(R.id.user_image);
        SimpleDraweeView expandedImage = findViewById(R.id.expanded_image);
        MaterialLetterIcon materialLetterIcon = findViewById(R.id.contact_initials);
        ImageView contactInitialsBg = findViewById(R.id.contact_initials_bg);

        // Saved contacts are read as a JSON list of ContactModel from the "contactModel"
        // preferences; without that key the list stays empty.
        SharedPreferences sp = getSharedPreferences("contactModel", MODE_PRIVATE);
        String json = sp.getString("contacts", null);

        if (json != null) {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<ContactModel>>() {
            }.getType();
            contactModelList = gson.fromJson(json, listType);
        }

        // The loop keeps the last entry whose id matches, so with duplicate ids the later one
        // wins; with no match a fresh ContactModel is used.
        if (mDestinationId != 0) {
            ContactModel contactModel = new ContactModel();
            for (int j = 0; j < contactModelList.size(); j++) {
                if (contactModelList.get(j).getId() == mDestinationId) {
                    contactModel = contactModelList.get(j);
                }
            }

            callReceiver.setText(contactModel.getName());
            String uri = contactModel.getUri();

            // A photo URI fills both the small and the expanded image; without one, initials of
            // the name are shown and the expanded image is hidden.
            if (uri != null) {
                userImage.setImageURI(Uri.parse(uri));
                expandedImage.setImageURI(Uri.parse(uri));
            } else {
                materialLetterIcon.setVisibility(View.VISIBLE);
                contactInitialsBg.setVisibility(View.VISIBLE);
                materialLetterIcon.setLetter(contactModel.getName());
                materialLetterIcon.setShapeColor(Color.TRANSPARENT);
                expandedImage.setVisibility(View.GONE);
            }

        } else {
            // For a raw number the screen shows the number itself and hides both images.
            callReceiver.setText(mDestinationNumber);
            userImage.setVisibility(View.GONE);
            expandedImage.setVisibility(View.GONE);
        }
    }

    private boolean extractBundle() {
        Bundle args = getIntent().getExtras();
        if (args == null) return false;
        mDestinationNumber = args.getString(EXTRA_DESTINATION_NUMBER);
        mDestinationId = args.getInt(EXTRA_DESTINATION_ID);
        return !TextUtils.isEmpty(mDestinationNumber);
    }

    @Override
    protected void onDestroy() {
        // Finishing the screen is what ends the call: the hang-up button, the close event and the
        // payment handlers all call finish(), and this step hangs up.
        CallManager.Instance().resetSpreaker(portSipSdk);
        // If dial() never ran, currentLine is null and switching on its state throws; the catch
        // lets teardown go on. By then hangUp has already stopped the ring and cleared the in-call
        // flag.
        try {
            hangUp(portSipSdk, currentLine);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        deactivateSensor();
        // Removing all callbacks stops the one-second ticker, which would otherwise keep posting
        // itself after the screen is gone.
        if (durationHandler != null) durationHandler.removeCallbacksAndMessages(null);
        if (mPermDialog != null && mPermDialog.isShowing()) mPermDialog.dismiss();

        if (compositeDisposable != null && !compositeDisposable.isDisposed())
            compositeDisposable.dispose();
        super.onDestroy();
    }

    // Back navigation is disabled while on the call screen.
    @Override
    public void onBackPressed() {
    }

    /**
     * Shows why contacts access is needed; Allow resumes the pending permission request and Deny
     * cancels it. The dialog is kept so onDestroy can dismiss it.
     */
    void showRationaleForContacts(PermissionRequest request) {
        mPermDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.permission_contacts_rationale)
                .setPositiveButton(R.string.button_allow, (dialog, button) -> request.proceed())
                .setNegativeButton(R.string.button_deny, (dialog, button) -> request.cancel())
                .show();
    }


    /**
     * A denied contacts permission closes the call screen after a short toast.
     */
    void showDeniedForContacts() {
        Toast.makeText(this, R.string.permission_contacts_denied, Toast.LENGTH_SHORT).show();
        finish();
    }


    /**
     * When the system will not ask again, an indefinite snackbar offers this app's details page in
     * system settings, where the permission can be granted by hand.
     */
    void showNeverAskForContacts() {
        Snackbar.make(findViewById(android.R.id.content),
                "Allow Contacts permission from Settings",
                Snackbar.LENGTH_INDEFINITE)
                .setAction("Settings", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }).show();
    }


    /**
     * Attaches the prepared call data as custom SIP headers, then places the call and records it
     * on the shared session. Any failed check returns early and leaves the session idle.
     */
    private void dial(String referenceId, String maxDuration, String callerId, List<String> buddyDestinations) {
        // With no engine, nothing is changed: currentLine and portSipSdk keep their old values.
        if (YungoApp.getInstance().getPortSipEngine() == null) {
            return;
        }

        portSipSdk = YungoApp.getInstance().getPortSipEngine();
        currentLine = CallManager.Instance().getCurrentSession();
        // The headers are added with session id -1 before the call exists, so they are already in
        // place when call() creates the session below.
        currentLine.SessionID = -1;
        String callingID = "ALL";

        // Custom SIP headers carrying the prepared call data
        portSipSdk.addSipMessageHeader(currentLine.SessionID, callingID, 3, "referenceId", referenceId);
        portSipSdk.addSipMessageHeader(currentLine.SessionID, callingID, 3, "maxDuration", maxDuration);
        portSipSdk.addSipMessageHeader(currentLine.SessionID, callingID, 3, "callerId", callerId);

        // The first destination goes under "realexten" and each later one gets its 1-based
        // position as a suffix. For three destinations the headers are realexten, realexten2 and
        // realexten3.
        for (int i = 0; i < buddyDestinations.size(); i++) {
            if (i == 0) {
                portSipSdk.addSipMessageHeader(currentLine.SessionID, callingID, 3, "realexten", buddyDestinations.get(i));
            } else {
                portSipSdk.addSipMessageHeader(currentLine.SessionID, callingID, 3, "realexten" + (i + 1), buddyDestinations.get(i));

            }
        }

        String address = mDestinationNumber;
        if (address.length() <= 0) {
            showTips("The phone number is empty.");
            return;
        }

        // A session still in use from another call is never overwritten.
        if (!currentLine.IsIdle()) {
            showTips("Current line is busy now, please switch a line.");
            return;
        }

        if (portSipSdk.isAudioCodecEmpty()) {
            showTips("Audio Codec Empty,add audio codec at first");
            return;
        }

        // A result of zero or less means the engine did not start the call; the session keeps
        // SessionID -1.
        long sessionID = portSipSdk.call(address, true, true);
        if (sessionID <= 0) {

            showTips("Call failure");
            return;
        }

        portSipSdk.sendVideo(sessionID, true);

        // The session is marked TRYING so that hangUp knows to send a hang-up rather than only
        // reset it.
        currentLine.Remote = address;
        currentLine.SessionID = sessionID;
        currentLine.state = Session.CALL_STATE_FLAG.TRYING;
        currentLine.HasVideo = false;
        showTips(currentLine.LineName + ": Calling...");
    }

    private void showTips(String tips) {
    }


    /**
     * Asks the server to prepare a call to the destination. On success the response is stored and
     * dial() runs on the main thread. On failure only the error message text picks the path: "404"
     * shows a check-the-number toast and "406" starts the insufficient-funds flow. Any other error
     * is only logged.
     */
    private void prepareCall(String destination) {
        PrepareCallRequest callRequest = new PrepareCallRequest();
        callRequest.setDestination(destination);

        Disposable d = YungoApi.Provider.getApi().prepareCall(EAuth.AUTHORIZE.get(), callRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(prepareCallResponse -> {
                    this.prepareCallResponse = prepareCallResponse;
                    this.callerId = prepareCallResponse.getCallerId();
                    dial(prepareCallResponse.getReferenceId(), String.valueOf(prepareCallResponse.getMaxDuration()),
                            prepareCallResponse.getCallerId(), prepareCallResponse.getBuddyDestinations());
                }, e -> {
                    if (e.getMessage() != null && e.getMessage().contains("404")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_number_try_again), Toast.LENGTH_LONG).show();
                    } else if (e.getMessage() != null && e.getMessage().contains("406")) {
                        showInsufficientFoundsDialog();
                        // Billing is set up here so that product choices made in the top-up
                        // dialog, which arrive as InAppPaymentEventBus, have a client to act on.
                        inAppPurchase = new InAppPurchase();
                        inAppPurchase.initBillingClient(this);
                    }
                    e.printStackTrace();
                });
        compositeDisposable.add(d);
    }

    /**
     * Fetches the rate for the number and shows it in the insufficient-funds dialog.
     */
    private void showInsufficientFoundsDialog() {
        String destination;
        // A leading "00" international prefix is rewritten to "+" before the rates lookup, for
        // example "00441234" becomes "+441234".
        if (mDestinationNumber.startsWith("00")) {
            destination = "+" + mDestinationNumber.substring(2);
        } else {
            destination = mDestinationNumber;
        }

        compositeDisposable.add(YungoApi.Provider.getApi().getRatesFor(EAuth.AUTHORIZE.get(), destination)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ratesForResponse -> {
                    // Three decimals in the device locale, so 0.0456 becomes "0.046", and some
                    // locales print a comma as the separator.
                    String callPrice = String.format(Locale.getDefault(), "%.3f", ratesForResponse.getPrice());
                    InsufficientFundsDialog insufficientFundsDialog = new InsufficientFundsDialog();
                    insufficientFundsDialog.showDialog(this, callPrice);
                }, e -> e.printStackTrace()));

    }

    /**
     * Flips the session's Mute flag; the icon and background always follow the new state, pressed
     * style while muted.
     */
    private void muteOnOff(PortSipSdk portSipSDK, Session activeLine) {
        if (activeLine.Mute) {
            portSipSDK.muteSession(activeLine.SessionID, false, false, false, false);
            activeLine.Mute = false;
            mMuteButton.setImageResource(R.drawable.ic_call_unmute);
            mMuteButton.setBackgroundResource(R.drawable.selector_call_actions_bg);
        } else {
            portSipSDK.muteSession(activeLine.SessionID, false, true, false, true);
            activeLine.Mute = true;
            mMuteButton.setImageResource(R.drawable.ic_call_mute);
            mMuteButton.setBackgroundResource(R.drawable.call_action_bg_pressed);
        }
    }


    /**
     * Swaps between the call controls and the keypad, and between the contact name and the typed
     * digits. Hiding clears the digits, so each reopen starts empty.
     */
    private void showHideKeypad() {
        dialPadNumbers = findViewById(R.id.dial_pad_numbers);

        if (keypadVisible) {
            mKeypadView.setVisibility(View.GONE);
            mEmbeddedConstraintLayout.setVisibility(View.VISIBLE);
            mEmbeddedLinearLayout.setVisibility(View.VISIBLE);
            hideDialpadButton.setVisibility(View.GONE);
            keypadVisible = false;

            callReceiver.setVisibility(View.VISIBLE);
            dialPadNumbers.setVisibility(View.GONE);
            if (dialPadNumbers.length() != 0) dialPadNumbers.setText("");
        } else {
            mKeypadView.setVisibility(View.VISIBLE);
            mEmbeddedConstraintLayout.setVisibility(View.GONE);
            mEmbeddedLinearLayout.setVisibility(View.GONE);
            hideDialpadButton.setVisibility(View.VISIBLE);
            keypadVisible = true;

            callReceiver.setVisibility(View.GONE);
            dialPadNumbers.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The button takes its style from the value setSpeakerOn returns, not from the state that was
     * asked for.
     */
    private void speakerOnOff(PortSipSdk portSipSDK, Session activeLine) {
        if (CallManager.Instance().setSpeakerOn(portSipSDK, !CallManager.Instance().isSpeakerOn())) {
            mSpeakerButton.setBackgroundResource(R.drawable.call_action_bg_pressed);
        } else {
            mSpeakerButton.setBackgroundResource(R.drawable.selector_call_actions_bg);
        }
    }

    /**
     * Shared handler for the call control buttons, bound by ButterKnife.
     */
    @OnClick({R.id.call_action_mute, R.id.call_action_speaker, R.id.call_action_keypad, R.id.hang_up, R.id.hide_dialpad_button})
    void callActionClicks(View view) {
        // Without an engine every button here does nothing, hang-up included.
        if (YungoApp.getInstance().getPortSipEngine() == null) {
            return;
        }
        PortSipSdk portSipSDK = YungoApp.getInstance().getPortSipEngine();
        Session activeLine = CallManager.Instance().getCurrentSession();
        switch (view.getId()) {
            case R.id.call_action_mute:
                muteOnOff(portSipSDK, activeLine);
                break;
            case R.id.call_action_keypad:
                showHideKeypad();
                break;
            case R.id.hide_dialpad_button:
                showHideKeypad();
                break;
            case R.id.call_action_speaker:
                speakerOnOff(portSipSDK, activeLine);
                break;
            // Hang-up logs the analytics event and finishes; the SIP hang-up itself happens in
            // onDestroy.
            case R.id.hang_up:
                Bundle params = new Bundle();
                params.putString("caller_number", callerId);
                params.putString("receiver_number", mDestinationNumber);
                FirebaseAnalytics.getInstance(CallActivity.this).logEvent("outgoing_call", params);
                finish();
                break;
        }
    }

    /**
     * Stops the ring tone and clears the in-call flag before looking at the line state. An
     * incoming line is rejected with SIP 486 (Busy Here), a trying or connected line is hung up,
     * and any other state is only reset.
     */
    private void hangUp(PortSipSdk PortSipSDK, Session line) {
        Ring.getInstance(CallActivity.this).stop();
        SharedPreferencesHelper.setInCall(false);
        switch (line.state) {
            case INCOMING:
                PortSipSDK.rejectCall(line.SessionID, 486);
                showTips(line.LineName + ": Rejected call");
                break;
            case CONNECTED:
            case TRYING:
                PortSipSDK.hangUp(line.SessionID);
                showTips(line.LineName + ": Hang up");
                break;

        }
        line.Reset();
    }


    /**
     * Shows the destination's description and per-minute price, using the number exactly as
     * dialled, without the "00" rewrite.
     */
    private void ratesFor(String destination) {

        compositeDisposable.add(YungoApi.Provider.getApi().getRatesFor(EAuth.AUTHORIZE.get(), destination)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ratesForResponse -> {

                    TextView callCountry = findViewById(R.id.call_country);
                    TextView callPrice = findViewById(R.id.call_price);

                    // A zero price hides the price text and still shows the description; otherwise
                    // it reads as the currency string, then the price to three decimals (0.12
                    // becomes "0.120"), then the per-minute string.
                    if (ratesForResponse.getPrice() != 0) {
                        String price = String.format(Locale.getDefault(), "%.3f", ratesForResponse.getPrice());
                        callCountry.setText(ratesForResponse.getDescription());
                        callPrice.setText(getResources().getString(R.string.dollar) + price + getResources().getString(R.string.per_minute));
                    } else {
                        callCountry.setText(ratesForResponse.getDescription());
                        callPrice.setVisibility(View.INVISIBLE);
                    }
                }, e -> e.printStackTrace()));
    }


    /**
     * Starts a self-reposting runnable that redraws the duration every second from onCreate on. It
     * shows 0:00:00 until startRun is set and keeps running until onDestroy removes it.
     */
    private void showCallDuration() {
        callDuration = findViewById(R.id.call_duration);
        final Handler handler = durationHandler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // For example, seconds = 3725 gives 1 hour, 2 minutes and 5 seconds, shown as
                // "1:02:05".
                int hours = seconds / 3600;
                int minutes = (seconds % 3600) / 60;
                int secs = seconds % 60;

                String time = String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs);
                callDuration.setText(time);

                // The value is drawn before it is advanced, so the text always shows the count as
                // of the previous tick.
                if (startRun) {
                    seconds++;
                }
                handler.postDelayed(this, 1000);
            }
        });
    }


    private void activateSensor() {
        if (mWakeLock == null) {
            // Turns the screen off while the phone is held close to the ear
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "myapp:tagforclassxyz");
        }

        // Acquired with no timeout, so the lock is held until deactivateSensor runs in onDestroy.
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
    }

    private void deactivateSensor() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    @Subscribe
    public void onEvent(StartTimerEventBus bus) {
        callDuration.setVisibility(View.VISIBLE);
        startRun = true;
    }

    @Subscribe
    public void onEvent(InsufficientFundsEventBus bus) {
        switch (bus.getSelectedButton()) {
            case InsufficientFundsEventBus.BUTTON_DISMISS:
                finish();
                break;
            case InsufficientFundsEventBus.BUTTON_SUBSCRIPTION:
                Intent intent = new Intent(CallActivity.this, RatesSeeAllActivity.class);
                intent.putExtra("seeAllType", 0);
                intent.putExtra("seeAllTitle", getResources().getString(R.string.all_plans));
                startActivity(intent);
                finish();
                break;
            case InsufficientFundsEventBus.BUTTON_TOP_UP:
                topUpBalanceDialog = new TopUpBalanceDialog();
                topUpBalanceDialog.showDialog(this);
                break;
        }
    }

    @Subscribe(sticky = true)
    public void onEvent(CallStateEventBus bus) {
        TextView callState = findViewById(R.id.call_state);
        callState.setText(bus.getCallState());

        CallStateEventBus stickyEvent =
                EventBus.getDefault().getStickyEvent(CallStateEventBus.class);
        if (stickyEvent != null) {
            EventBus.getDefault().removeStickyEvent(stickyEvent);
        }
    }

    @Subscribe(sticky = true)
    public void onEvent(CallStateCloseEventBus bus) {
        TextView callState = findViewById(R.id.call_state);
        callState.setText(bus.getCallState());

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (currentLine != null) {
                    currentLine.Reset();
                }
                finish();
            }
        }, 1000);

        CallStateCloseEventBus stickyEvent =
                EventBus.getDefault().getStickyEvent(CallStateCloseEventBus.class);
        if (stickyEvent != null) {
            EventBus.getDefault().removeStickyEvent(stickyEvent);
        }
    }

    private void keypadButtonActions() {
        mKeypadView.findViewById(R.id.one).setOnClickListener(this);
        mKeypadView.findViewById(R.id.two).setOnClickListener(this);
        mKeypadView.findViewById(R.id.three).setOnClickListener(this);
        mKeypadView.findViewById(R.id.four).setOnClickListener(this);
        mKeypadView.findViewById(R.id.five).setOnClickListener(this);
        mKeypadView.findViewById(R.id.six).setOnClickListener(this);
        mKeypadView.findViewById(R.id.seven).setOnClickListener(this);
        mKeypadView.findViewById(R.id.eight).setOnClickListener(this);
        mKeypadView.findViewById(R.id.nine).setOnClickListener(this);
        mKeypadView.findViewById(R.id.zero).setOnClickListener(this);
        mKeypadView.findViewById(R.id.star).setOnClickListener(this);
        mKeypadView.findViewById(R.id.pound).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        try {

            switch (view.getId()) {
                case R.id.one:
                    portSipSdk.sendDtmf(currentLine.SessionID, 1, 1, 160, true);
                    dialPadNumbers.append("1");
                    break;
                case R.id.two:
                    portSipSdk.sendDtmf(currentLine.SessionID, 1, 2, 160, true);
                    dialPadNumbers.append("2");
                    break;
                case R.id.three:
                    portSipSdk.sendDtmf(currentLine.SessionID, 1, 3, 160, true);
                    dialPadNumbers.append("3");
                    break;
                case R.id.four:
                    portSipSdk.sendDtmf(currentLine.SessionID, 1, 4, 160, true);
                    dialPadNumbers.append("4");
                    break;
                case R.id.five:
                    portSipSdk.sendDtmf(currentLine.SessionID, 1, 5, 160, true);
                    dialPadNumbers.append("5");
                    break;
                case R.id.six:
                    portSipSdk.sendDtmf(currentLine.SessionID, 1, 6, 160, true);
                    dialPadNumbers.append("6");
                    break;
                case R.id.seven:
                    portSipSdk.sendDtmf(currentLine.SessionID, 1, 7, 160, true);
                    dialPadNumbers.append("7");
                    break;
                case R.id.eight:
                    portSipSdk.sendDtmf(currentLine.SessionID, 1, 8, 160, true);
                    dialPadNumbers.append("8");
                    break;
                case R.id.nine:
                    portSipSdk.sendDtmf(currentLine.SessionID, 1, 9, 160, true);
                    dialPadNumbers.append("9");
                    break;
                case R.id.zero:
                    portSipSdk.sendDtmf(currentLine.SessionID, 1, 0, 160, true);
                    dialPadNumbers.append("0");
                    break;
                case R.id.star:
                    portSipSdk.sendDtmf(currentLine.SessionID, 1, 10, 160, true);
                    dialPadNumbers.append("*");
                    break;
                case R.id.pound:
                    portSipSdk.sendDtmf(currentLine.SessionID, 1, 11, 160, true);
                    dialPadNumbers.append("#");
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(InAppPaymentEventBus bus) {
        inAppPurchase.initProductAdapter(bus.getIndex());
    }

    @Subscribe
    public void onEvent(TopUpDismissEventBus bus) {
        topUpBalanceDialog.dismissDialog();
    }

    @Subscribe
    public void onEvent(StripePaymentEventBus bus) {
        startConfirmationActivity();
    }

    @Subscribe
    public void onEvent(PoorConnectionEventBus bus) {
        CallActivity.this.runOnUiThread(() -> {
            String counterText;

            int color;

            TextView callQualityValue = findViewById(R.id.call_quality_value);

            if (bus.getResult() < 50) {
                counterText = getResources().getString(R.string.quality_bad);
                color = getResources().getColor(R.color.network_bad);
            } else if (bus.getResult() >= 50 && bus.getResult() < 70) {
                counterText = getResources().getString(R.string.quality_poor);
                color = getResources().getColor(R.color.network_poor);
            } else if (bus.getResult() >= 70 && bus.getResult() < 85) {
                counterText = getResources().getString(R.string.quality_average);
                color = getResources().getColor(R.color.network_average);
            } else {
                counterText = getResources().getString(R.string.quality_excellent);
                color = getResources().getColor(R.color.network_excellent);
            }

            callQualityValue.setText(counterText);
            callQualityValue.setTextColor(color);

            ConstraintLayout networkLayout = findViewById(R.id.network_layout);
            networkLayout.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Opens the payment confirmation screen with type "top_up".
     */
    private void startConfirmationActivity() {
        Intent intent = new Intent(getApplicationContext(), PaymentConfirmationActivity.class);
        intent.putExtra("type", "top_up");
        startActivity(intent);
    }

    @Subscribe
    public void onEvent(RestartCallEventBus bus) {
        dial(prepareCallResponse.getReferenceId(), String.valueOf(prepareCallResponse.getMaxDuration()),
                prepareCallResponse.getCallerId(), prepareCallResponse.getBuddyDestinations());
    }

    @Subscribe
    public void onEvent(PayPalPaymentEventBus bus) {
        finish();
    }

}
