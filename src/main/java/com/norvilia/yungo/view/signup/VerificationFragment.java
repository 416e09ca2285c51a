/*
 * Runs the phone-verification step of signup. On creation it asks the server for an SMS challenge,
 * stores the returned validation token and reveals a code field. Pressing the complete button
 * sends the typed four-digit code with that token; on success it saves the access and refresh
 * tokens and opens MainActivity. A CountDownTimer drives the resend button's label and enabled
 * state, while the flags requestCall, challengeFailed and is401 choose what a resend press does.
 * When phone-state permissions are held, a call receiver on the application context can fill the
 * code field with a caller's number.
 */
package com.norvilia.yungo.view.signup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.custom_classes.CallReceiver;
import com.norvilia.yungo.custom_view.dot_loading.DotLoadingView;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.local_sp.UserPreference;
import com.norvilia.yungo.data.local_sp.model.User;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_requests.ChallengeRequest;
import com.norvilia.yungo.model.remote_requests.ChallengeValidateRequest;
import com.norvilia.yungo.utils.challenge_types.ChallengeTypes;
import com.norvilia.yungo.view.dialogs.ContactSupportDialog;
import com.norvilia.yungo.view.dialogs.LanguageDialog;
import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class VerificationFragment extends Fragment {

    @BindView(R.id.resend_btn)
    Button mResendButton;
    @BindView(R.id.complete_registration_btn)
    Button mCompleteRegistrationBtn;

    @BindView(R.id.code_input_group)
    Group mCodeInputGroup;
    @BindView(R.id.dot_progress_bar)
    DotLoadingView mLoadingView;
    @BindView(R.id.code_input_layout) TextInputLayout mCodeTextInputLayout;

    /**
     * The first resend press shows the language dialog and starts a 30 s timer. Every later press,
     * or any press after a 401, opens the support email instead. After any other challenge error a
     * press asks for the challenge again first.
     */
    private boolean requestCall = true;
    /**
     * Set when a challenge request fails with anything but a 401; the next resend press clears it
     * and retries the challenge.
     */
    private boolean challengeFailed = false;
    /**
     * Once true, timer ticks and onFinish leave the button label (the contact-support text) alone,
     * and onCreateView keeps the button enabled.
     */
    private boolean is401 = false;
    /**
     * Holds both network subscriptions so onDestroy can cancel them together.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    /**
     * Null when no countdown is pending; onFinish resets it, and onCreateView uses that to decide
     * whether to enable resend.
     */
    private CountDownTimer mResendTimer;
    /**
     * Because the instance is retained, this survives view recreation, so the first 60 s countdown
     * starts only once.
     */
    private boolean mTimerStarted = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the flags, timer and subscriptions across configuration
        // changes, so rotating neither repeats the challenge request nor restarts the countdown.
        setRetainInstance(true);
        // The receiver is registered only when both phone-state permissions are granted; otherwise
        // no call events arrive.
        if (hasPermission()) {
            registerCallListener();
        }
        // The stored user supplies the device fields and phone number; an SMS challenge is
        // requested whether or not permission is held.
        User user = UserPreference.getUser();
        if (hasPermission()) {
            doChallengeRequest(user, ChallengeTypes.VerificationType.SMS);
        } else {
            doChallengeRequest(user, ChallengeTypes.VerificationType.SMS);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is caught and logged here.
        try {
            if (getActivity() != null && callReceiver != null) {
                getActivity().getApplicationContext().unregisterReceiver(callReceiver);
            }
        } catch (IllegalArgumentException ignore) {
            ignore.printStackTrace();
        }
        // Disposing cancels pending challenge or validation calls so their callbacks do not run
        // against views after destruction.
        mDisposables.dispose();

        super.onDestroy();
    }

    /**
     * Below API 23 permissions are granted at install, so the check passes; otherwise
     * READ_PHONE_STATE and PROCESS_OUTGOING_CALLS must both be granted, and a missing context
     * counts as not granted.
     */
    private boolean hasPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                getContext() != null &&
                        ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getContext(), Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Registers on the application context, so the registration outlives the activity and is
     * undone in onDestroy; with no activity attached nothing is registered.
     */
    private void registerCallListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        if (getActivity() != null) {
            getActivity().getApplicationContext().registerReceiver(callReceiver, filter);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verification, container, false);
        ButterKnife.bind(this, view);
        // The first view creation starts a 60 s countdown with re_send_code_text; later
        // recreations rebind the views, and the running timer writes to the newly bound button
        // field.
        if (!mTimerStarted) {
            mTimerStarted = true;
            initTimer(60 * 1000, R.string.re_send_code_text);
        }
        // Stays disabled while a countdown runs, until its onFinish enables it.
        mResendButton.setEnabled(mResendTimer == null || is401);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Timer callbacks use this so the label is not set once the fragment is detached.
     */
    private void setTextSafe(TextView view, String text) {
        if (!isDetached()) {
            view.setText(text);
        }
    }

    /**
     * Stores the validation token that doValidationRequest later sends. For SMS it reveals the
     * code input. An error message containing "401" offers support; after other errors the loader
     * stops and the resend button asks again.
     */
    private void doChallengeRequest(User user, ChallengeTypes.VerificationType verificationType) {
        // The challenge type comes from the enum's value; device class, id, OS and phone number
        // come from the stored user.
        ChallengeRequest.ChallengeModel model = new ChallengeRequest.ChallengeModel();
        model.setChallengeType(verificationType.getValue());
        model.setDeviceClass(user.getDevice().getDeviceType());
        model.setDeviceId(user.getDevice().getDeviceId());
        model.setDeviceOs(user.getDevice().getOsType());
        model.setPhoneNumber(user.getPhone());
        // The call runs on the io scheduler and both outcomes are handled on the main thread,
        // since they change views.
        mDisposables.add(YungoApi.Provider.getApi().challengeUser(SharedPreferencesHelper.getApiVersion(), new ChallengeRequest(model))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(challengeResponse -> {
                    UserPreference.setValidationToken(challengeResponse.getValidationToken());
                    if (verificationType == ChallengeTypes.VerificationType.SMS) {
                        updateCodeInputLayout(true, "");
                    }
                }, throwable -> {
                    // Errors are classified by a substring of the message; String.valueOf turns a
                    // null message into "null", so contains cannot throw.
                    if (String.valueOf(throwable.getMessage()).contains("401")) {
                        mResendButton.setText(getResources().getString(R.string.contact_support));
                        mResendButton.setEnabled(true);
                        // Clearing requestCall and setting is401 makes every later resend press
                        // open the support email and stops timer callbacks from overwriting this
                        // label.
                        requestCall = false;
                        is401 = true;
                        mLoadingView.setVisibility(View.GONE);
                        new ContactSupportDialog().showDialog(getContext(), getResources().getString(R.string.something_went_wrong), getResources().getString(R.string.please_contact_support));
                    } else {
                        // With challengeFailed set, the next resend press shows the loader and
                        // requests the challenge again instead of following the call or support
                        // path.
                        challengeFailed = true;
                        mLoadingView.setVisibility(View.GONE);
                    }
                    throwable.printStackTrace();
                }));
    }

    /**
     * Sends the typed code with the validation token saved on challenge success; on success the
     * returned access and refresh tokens are stored before MainActivity starts.
     */
    private void doValidationRequest(User user) {
        ChallengeValidateRequest.ChallengeValidateModel model = new ChallengeValidateRequest.ChallengeValidateModel();
        // onClick calls this only after isInputCodeValid has confirmed a four-digit code in a
        // visible field.
        model.setChallengeResponse(mCodeTextInputLayout.getEditText().getText().toString());
        model.setValidationToken(user.getValidationToken());
        mDisposables.add(YungoApi.Provider.getApi().challengeUserValidate(SharedPreferencesHelper.getApiVersion(), new ChallengeValidateRequest(model))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(challengeResponse -> {
                    UserPreference.setToken(challengeResponse.getToken(), challengeResponse.getRefreshToken());
                    startMainActivity();
                }, throwable -> {
                    // Message substrings select the dialog: 400 shows a wrong-code notice, 403
                    // offers an email about exceeded devices, 401 offers an email about the
                    // registration limit; any other error shows nothing.
                    if (String.valueOf(throwable.getMessage()).contains("400")) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setTitle(getContext().getResources().getString(R.string.error))
                                .setMessage(getContext().getResources().getString(R.string.wrong_verification_code))
                                .setCancelable(false)
                                .setPositiveButton(getContext().getResources().getString(R.string.ok), (d, which) -> {

                                });
                        AlertDialog alertDialog = dialog.create();
                        alertDialog.show();

                    } else if (String.valueOf(throwable.getMessage()).contains("403")) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setTitle(getContext().getResources().getString(R.string.error))
                                .setMessage(getContext().getResources().getString(R.string.exceeded_devices_error))
                                .setCancelable(false)
                                .setPositiveButton(getContext().getResources().getString(R.string.contact_now), (d, which) -> {
                                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "helpdesk@support.example"));
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getResources().getString(R.string.exceeded_devices_email));
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                                    // The chooser lets the user pick which mail app sends the
                                    // prefilled message.
                                    getContext().startActivity(Intent.createChooser(emailIntent, getContext().getResources().getString(R.string.choose_app)));
                                })
                                .setNegativeButton(getContext().getResources().getString(R.string.cancel), (d, which) -> {
                                });
                        AlertDialog alertDialog = dialog.create();
                        alertDialog.show();

                    } else if (String.valueOf(throwable.getMessage()).contains("401")) {

                        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                        dialog.setTitle(getContext().getResources().getString(R.string.error))
                                .setMessage(getContext().getResources().getString(R.string.exceeded_registration_limit))
                                .setCancelable(false)
                                .setPositiveButton(getContext().getResources().getString(R.string.contact_now), (d, which) -> {
                                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "helpdesk@support.example"));
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getResources().getString(R.string.exceeded_registration_limit));
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                                    getContext().startActivity(Intent.createChooser(emailIntent, getContext().getResources().getString(R.string.choose_app)));
                                })
                                .setNegativeButton(getContext().getResources().getString(R.string.cancel), (d, which) -> {
                                });
                        AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    }
                    throwable.printStackTrace();
                    // Re-enabling here undoes the disable done in onClick, so another attempt is
                    // possible after any failure.
                    mCompleteRegistrationBtn.setEnabled(true);
                }));
    }

    /**
     * Finishing the hosting activity after the start means Back does not return to signup.
     */
    private void startMainActivity() {
        startActivity(new Intent(getActivity(), MainActivity.class));
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @OnClick({R.id.complete_registration_btn, R.id.resend_btn})
    void onClick(View v) {
        // Both bound buttons route here, and the view id picks the action.
        switch (v.getId()) {
            case R.id.complete_registration_btn:
                // Hidden or invalid input is ignored without feedback; otherwise the button stays
                // disabled until the validation error callback enables it again, since success
                // leaves the screen.
                if (isInputCodeValid()) {
                    User user = UserPreference.getUser();
                    doValidationRequest(user);
                    mCompleteRegistrationBtn.setEnabled(false);
                }
                break;
            case R.id.resend_btn:
                // challengeFailed is checked first, so a failed challenge is retried before the
                // call or support sequence advances; after a successful retry, requestCall is
                // still true and the next press shows the language dialog.
                if (challengeFailed) {
                    challengeFailed = false;
                    mLoadingView.setVisibility(View.VISIBLE);
                    doChallengeRequest(UserPreference.getUser(), ChallengeTypes.VerificationType.SMS);
                } else if (requestCall) {
                    new LanguageDialog().showDialog(getContext());
                    // The 30 s countdown uses contact_support_in and keeps the button disabled
                    // until onFinish enables it.
                    initTimer(30 * 1000, R.string.contact_support_in);
                    mResendButton.setEnabled(false);
                    requestCall = false;
                } else {
                    initContactSupport();
                }
                break;
        }
    }

    /**
     * Passes only when the code group is shown and the text is exactly four characters, all
     * digits: "0427" passes, while "427" or "04a7" fails. A missing EditText counts as empty.
     */
    private boolean isInputCodeValid() {
        if (mCodeInputGroup.getVisibility() != View.VISIBLE) {
            return false;
        }

        String inputCode = mCodeTextInputLayout.getEditText() != null ? mCodeTextInputLayout.getEditText().getText().toString() : "";

        boolean isValidCode = inputCode.length() == 4 && TextUtils.isDigitsOnly(inputCode);
        return isValidCode;
    }

    private void initContactSupport() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + "helpdesk@support.example"));
        // The subject is registration_issue followed by the stored phone number.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getContext().getResources().getString(R.string.registration_issue) + UserPreference.getUser().getPhone());
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        getContext().startActivity(Intent.createChooser(emailIntent, getContext().getResources().getString(R.string.choose_app)));
    }

    private void initTimer(long timeLimit, int stringId) {
        // Replaces mResendTimer with a new countdown that ticks every second.
        mResendTimer = new CountDownTimer(timeLimit, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (getContext() != null) {
                    if (!is401) {
                        // The format string receives whole minutes and total seconds remaining: at
                        // 65000 ms it gets 1 and 65, since toSeconds is not reduced modulo a
                        // minute.
                        setTextSafe(mResendButton, getString(stringId,
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished)));
                    }
                }
            }

            @Override
            public void onFinish() {
                if (getContext() != null) {
                    if (!is401) {
                        // Strip the countdown part from the button label
                        if (getResources().getConfiguration().locale.getLanguage().contains("ar")) {
                            // Arabic locales drop the last 6 characters of the label; others cut
                            // at the last occurrence of resend_key.
                            setTextSafe(mResendButton, mResendButton.getText().subSequence(0, mResendButton.getText().length() - 6).toString());
                        } else {
                            setTextSafe(mResendButton, mResendButton.getText().subSequence(0, mResendButton.getText().toString().lastIndexOf(getResources().getString(R.string.resend_key))).toString());
                        }
                    }
                }
                // Clearing the reference lets onCreateView enable the button on later view
                // recreations; the button is enabled here even in the 401 case.
                mResendTimer = null;
                mResendButton.setEnabled(true);

            }
        }.start();
    }

    /**
     * Each call event with a non-empty number writes that number into the code field and reveals
     * it, but only while the field is still hidden; once it is shown, later events change nothing.
     */
    CallReceiver callReceiver = new CallReceiver() {

        @Override
        protected void onIncomingCallStarted(Context ctx, String number, Date start) {
            super.onIncomingCallStarted(ctx, number, start);
            if (!TextUtils.isEmpty(number)) {
                updateCodeInputLayout(true, number);
            }
        }

        @Override
        protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
            super.onIncomingCallEnded(ctx, number, start, end);
            if (!TextUtils.isEmpty(number)) {
                updateCodeInputLayout(true, number);
            }
        }

        @Override
        protected void onMissedCall(Context ctx, String number, Date start) {
            super.onMissedCall(ctx, number, start);
            if (!TextUtils.isEmpty(number)) {
                updateCodeInputLayout(true, number);
            }
        }
    };

    /**
     * Returning early when show is true and the group is already visible means a later call, such
     * as the challenge success after a call event, never overwrites text already there. With show
     * false the group is hidden, the loader shown and the text cleared.
     */
    private void updateCodeInputLayout(boolean show, String text) {
        if (show && mCodeInputGroup.getVisibility() == View.VISIBLE) {
            return;
        }

        if (show) {
            mCodeInputGroup.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            if (mCodeTextInputLayout.getEditText() != null) {
                mCodeTextInputLayout.getEditText().setText(text);
            }
        } else {
            mCodeInputGroup.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
            if (mCodeTextInputLayout.getEditText() != null) {
                mCodeTextInputLayout.getEditText().setText("");
            }
        }
    }
}
