/*
 * Hosts the sign-up screens as fragments in one container and runs registration through two
 * handlers that report back by callbacks. The intent extra picks the first fragment, and fragments
 * then call public methods such as fireSendSms, sendCode, register and logIn, which hand the work
 * to the number or username handler. The activity itself listens to the number handler, while an
 * anonymous listener serves the username handler. Callbacks post to the UI thread, dismiss the
 * progress dialog, then show a toast, switch fragment or finish sign-up through setUserDataAndGo.
 */
package unique.packagename.registration.signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.registration.DeviceId;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.signup.action.ISignUpByNumberStateProvider;
import unique.packagename.registration.signup.action.ISignUpByUsernameStateProvider;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.action.SignUpByUsernameHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.registration.signup.fragment.LogInByUsernameFragment;
import unique.packagename.registration.signup.fragment.SignUpByLoginFragment;
import unique.packagename.registration.signup.fragment.SignUpByNumberFragment;
import unique.packagename.registration.signup.fragment.SignUpCodeFragment;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StringUtils;

/**
 * As ISignUpByNumberStateProvider, every number-handler outcome lands in one of the overrides
 * below.
 */
public class SignUpActivity extends FragmentActivity implements ISignUpByNumberStateProvider {

    private static final String TAG = "SignUpActivity";

    /**
     * Intent extra key for the first fragment to show; only onCreate reads it.
     */
    private static final String EXTRA_START_FRAGMENT = "EXTRA_START_FRAGMENT";

    /**
     * Value 0 opens SignUpByNumberFragment, and it is also the default when the extra is missing.
     */
    private static final int START_PHONE_NUMBER_FRAGMENT = 0;

    /**
     * Dialog from showProgressDialog, released by cancelProgressDialog. The username listener
     * keeps a separate dialog of its own.
     */
    private ProgressDialog mProgress;

    /**
     * Both handlers stay null until the first onResumeFragments, because initHandler creates them.
     */
    private SignUpByNumberHandler signUpByNumberHandler;
    private SignUpByUsernameHandler signUpByUsernameHandler;

    /**
     * Any extra value other than 0, this one included, opens SignUpByLoginFragment.
     */
    private static final int START_EMAIL_OR_USERNAME_FRAGMENT = 1;

    /**
     * Builds an intent that starts the flow at phone-number entry; WelcomeActivity uses it.
     */
    public static Intent newInstanceSignUpByPhoneNumber(Context context) {
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra(EXTRA_START_FRAGMENT, START_PHONE_NUMBER_FRAGMENT);
        return intent;
    }

    /**
     * Builds an intent that starts the flow at SignUpByLoginFragment.
     */
    public static Intent newInstanceSignUpByEmailOrUsername(Context context) {
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra(EXTRA_START_FRAGMENT, START_EMAIL_OR_USERNAME_FRAGMENT);
        return intent;
    }

    /**
     * Starts as a plain Fragment so the first openFragment has a class to compare against, and any
     * real sign-up fragment counts as different.
     */
    private Fragment currentFragment = new Fragment();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_activity);
        // Keeps currentFragment in step with the container after back navigation, for example when
        // back pops the code screen, so openFragment's duplicate check sees the fragment really
        // shown. A null lookup keeps the previous value.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.contentFragment);
                if (shown != null) {
                    currentFragment = shown;
                }
            }
        });
        int startFragmentInt = getIntent().getIntExtra(EXTRA_START_FRAGMENT, START_PHONE_NUMBER_FRAGMENT);
        // Neither start fragment goes on the back stack, so back from the first screen leaves the
        // activity.
        if (startFragmentInt == START_PHONE_NUMBER_FRAGMENT) {
            openFragment(SignUpByNumberFragment.newInstance(), false);
        } else {
            openFragment(SignUpByLoginFragment.newInstance(), false);
        }
    }

    /**
     * The handlers are rebuilt each time fragments resume, so a handler from before a pause is
     * replaced rather than reused.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        initHandler();
    }

    private void initHandler() {
        // The previous number handler is closed before a new one is made, so only one is open at a
        // time. The username handler is simply replaced by a new instance.
        if (signUpByNumberHandler != null) {
            signUpByNumberHandler.close();
        }
        signUpByNumberHandler = new SignUpByNumberHandler(this, this);
        // The number handler is opened with a device id built from this context and is closed when
        // replaced or in onDestroy.
        signUpByNumberHandler.open(DeviceId.generateVippieRegistrationLikeUdidNew(this));

        signUpByUsernameHandler = new SignUpByUsernameHandler(this, createSignUpByUsernameStateProvider());
    }

    private void openFragment(Fragment fragment, boolean addToBackStack) {
        // Compares classes only. A second openSignUpCodeFragment while the code screen is shown is
        // therefore ignored, even for a different number.
        if (!fragment.getClass().equals(currentFragment.getClass())) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.contentFragment, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            // commitAllowingStateLoss lets handler callbacks switch screens after the state was
            // saved, where commit would throw IllegalStateException. Such a switch may not survive
            // recreation.
            transaction.commitAllowingStateLoss();
            // Set at once, not when the transaction runs later, so the next openFragment already
            // sees the new class.
            currentFragment = fragment;
        }
    }

    public void openSignUpByNumberFragment() {
        openFragment(SignUpByNumberFragment.newInstance(), false);
    }

    /**
     * Because openFragment compares classes only, new parameters are dropped if
     * LogInByUsernameFragment is already shown.
     */
    public void openLogInByUsernameFragment(RegistrationParameters registrationParameters,
                                            RegistrationNumber registrationNumber) {
        openFragment(LogInByUsernameFragment.newInstance(registrationParameters, registrationNumber),
                false);
    }

    public void openSignUpByLoginFragment() {
        openFragment(SignUpByLoginFragment.newInstance(), false);
    }

    /**
     * Only the code screen goes on the back stack, so back returns to the previous screen and the
     * listener updates currentFragment.
     */
    public void openSignUpCodeFragment(RegistrationNumber registrationNumber) {
        openFragment(SignUpCodeFragment.newInstance(registrationNumber), true);
    }

    /**
     * The dialog opened here stays up until one of the listener callbacks below calls
     * cancelProgressDialog.
     */
    public void sendCode(RegistrationNumber registrationNumber, String smsCode){
        showProgressDialog(R.string.profile_progress_title, R.string.please_wait);
        signUpByNumberHandler.registerStepTwo(registrationNumber, smsCode, false);
    }

    public void registrationCall(RegistrationNumber registrationNumber) {
        // Unlike fireSendSms, this path shows no progress dialog.
        signUpByNumberHandler.registerStepOne(registrationNumber, SignUpByNumberHandler.REGISTRATION_CREATE_CODE_CALLBACK, false);
    }

    /**
     * Requests the code by SMS. The outcome comes back through the listener callbacks below, and
     * onSmsState or onSmsPending open the code screen.
     */
    public void fireSendSms(RegistrationNumber registrationNumber) {
        showProgressDialog(R.string.profile_progress_title, R.string.please_wait);
        signUpByNumberHandler.registerStepOne(registrationNumber, SignUpByNumberHandler.REGISTRATION_CREATE_CODE_SMS, false);
    }

    /**
     * Delegates to the number handler, so it needs initHandler to have run.
     */
    public boolean wasSmsSent(String number) {
        return signUpByNumberHandler.wasSmsSent(number);
    }

    /**
     * Each call replaces mProgress, so cancelProgressDialog dismisses only the dialog from the
     * latest call.
     */
    public void showProgressDialog(@StringRes int resIdTitle, @StringRes int resIdMessage) {
        mProgress = ProgressDialog.show(this, getText(resIdTitle), getText(resIdMessage));
    }

    protected void cancelProgressDialog() {
        // Does nothing when no dialog is held or the activity is finishing. In the finishing case
        // mProgress is left set.
        if (mProgress != null && !isFinishing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers destruction before the first resume, when no handler was ever
        // opened.
        if (signUpByNumberHandler != null) {
            signUpByNumberHandler.close();
        }
        super.onDestroy();
    }

    @Override
    public void onRegistrationStepOneResponse() {
        // Callbacks may arrive off the main thread, so each UI step is posted with runOnUiThread,
        // which runs at once when already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onRedistrationStepTwoResponse() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onAccountAlreadyExists(final String login,
                                       final String password, final RegistrationNumber registrationNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                setUserDataAndGo(login, password, "", registrationNumber);
            }
        });
    }

    @Override
    public void onNoAccountForNumber(RegistrationNumber registrationNumber) {
    }

    @Override
    public void onBadlyDeactivatedAccount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast tost = Toast.makeText(SignUpActivity.this,
                        "Badly deactivated account error",
                        Toast.LENGTH_LONG);
                tost.show();
            }
        });
    }

    @Override
    public void onApiErrorSmsSentError() {
        runOnUiThread(new Runnable() {
            public void run() {
                cancelProgressDialog();
                Toast tost = Toast.makeText(SignUpActivity.this,
                        R.string.registration_try_in_hour,
                        Toast.LENGTH_LONG);
                tost.show();
            }
        });
    }

    @Override
    public void onWrongNumberSmsSentError() {
        runOnUiThread(new Runnable() {
            public void run() {
                cancelProgressDialog();
                Toast tost = Toast.makeText(SignUpActivity.this,
                        R.string.registration_wrong_number,
                        Toast.LENGTH_LONG);
                tost.show();
            }
        });
    }

    @Override
    public void onBlacklistedNumberSmsSentError(RegistrationNumber registrationNumber) {
        //TODO unhandled state
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onConnectionError() {
        runOnUiThread(new Runnable() {
            public void run() {
                cancelProgressDialog();
                Toast toast = Toast.makeText(
                        SignUpActivity.this, getText(R.string.registration_problem_with_internet_connection),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    public void seServerInternalError() {
        //TODO unhandled state
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onUnknownError() {
        //TODO unhandled state
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onTooManySmsRequests(RegistrationNumber registrationNumber) {
        runOnUiThread(new Runnable() {
            public void run() {
                cancelProgressDialog();
                Toast.makeText(SignUpActivity.this,
                        getText(R.string.registration_too_many_sms_request_from_the_same_device),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onWrongAuthorizationCode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast toast = Toast.makeText(
                        SignUpActivity.this, getText(R.string.registration_wrong_authorisation_code),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    public void onTooManyAuthorizationAttempts() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast toast = Toast.makeText(
                        SignUpActivity.this, getText(R.string.registration_too_many_authorisation_attempts),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    public void onSmsState(Boolean sent, final RegistrationNumber registrationNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                openSignUpCodeFragment(registrationNumber);
            }
        });
    }

    @Override
    public void onSmsPending(final RegistrationNumber registrationNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                openSignUpCodeFragment(registrationNumber);
            }
        });
    }

    @Override
    public void onAccountActivated(final String login, final String password,
                                   final RegistrationNumber registrationNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                setUserDataAndGo(login, password, "", registrationNumber);
            }
        });
    }

    @Override
    public void onCallbackUsed(RegistrationNumber registrationNumber) {
        //TODO unhandled state
        cancelProgressDialog();
    }

    @Override
    public void onFeedbackSent(final boolean sent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast;
                if (sent) {
                    toast = Toast.makeText(SignUpActivity.this, getText(R.string.registration_we_will_get),
                            Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(SignUpActivity.this, getText(R.string.registration_we_will_get_error),
                            Toast.LENGTH_LONG);
                }
                toast.show();
            }
        });
    }

    @Override
    public void onCallbackStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast toast = Toast.makeText(SignUpActivity.this,
                        getText(R.string.registration_callback_started), Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    public void onAccountActivationError() {
        //TODO unhandled state
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
            }
        });
    }

    @Override
    public void onAlreadyExistNumberError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast toast = Toast.makeText(SignUpActivity.this,
                        getText(R.string.registration_already_exist_number), Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    public void onAlreadyAssignedNumberError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgressDialog();
                Toast toast = Toast.makeText(SignUpActivity.this,
                        getText(R.string.registration_already_assigned_number), Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    /**
     * Completes sign-up by saving credentials and number data to settings, setting the profile
     * login, registering the app account and opening Main. registrationNumber must be non-null,
     * since its fields are read. Traced: displayname "" with preparedNumber "48500" gives "48500";
     * if preparedNumber is also empty, the login is used; a non-empty displayname is kept as is.
     */
    protected void setUserDataAndGo(String login, String password,
                                    String displayname, RegistrationNumber registrationNumber) {

        Log.d(TAG, "saving userData to prefs");
        String finalDisplayname;
        if (StringUtils.isNullOrEmpty(displayname)) {
            finalDisplayname = registrationNumber.preparedNumber;
        } else {
            finalDisplayname = displayname;
        }

        // Every value is staged on one editor and written by the single commit below, before the
        // profile and account steps run.
        SettingsEditor editor = VippieApplication.getSettings().getEditor();

        editor.get("settings_key_user_name").setValue(login);
        editor.get("settings_key_password").setValue(password);
        editor.get("settings_key_country_code").setValue(registrationNumber.countryCode);
        editor.get("settings_key_country_iso").setValue(registrationNumber.countryIso);
        editor.get("settings_key_registration_username").setValue(registrationNumber.preparedNumber);
        if (TextUtils.isEmpty(finalDisplayname)) {
            editor.get("settings_key_display_name").setValue(login);
        } else {
            editor.get("settings_key_display_name").setValue(finalDisplayname);
        }
        editor.commit();

        MyProfileProvider.getProfile().edit().setLogin(login).commit();

        // The password is passed for both password arguments of registerAppAccount.
        Authenticator.registerAppAccount(this, login, password, password);

        Intent i = new Intent(this, Main.class);
        // CLEAR_TOP removes activities above an existing Main in the task. finishAffinity then
        // closes this activity and those below it that share its affinity.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // Finish all onBoarding-activities
        ActivityCompat.finishAffinity(this);
    }

    /**
     * The outcome arrives through the listener built in createSignUpByUsernameStateProvider; this
     * needs the handler from initHandler.
     */
    public void register(RegistrationParameters registrationParameters, RegistrationNumber registrationNumber){
        signUpByUsernameHandler.register(registrationParameters, registrationNumber);
    }

    /**
     * Like register, this needs the handler from initHandler, and its result comes through the
     * same listener.
     */
    public void logIn(String login, String password, RegistrationNumber registrationNumber) {
        signUpByUsernameHandler.loginWithVippieIdFP(this, login, password, registrationNumber);
    }

    /**
     * Builds the username handler's listener. It keeps its own dialog, shown in onStart and
     * cancelled in onEnd. cancelProgressDialog in onNotActivated touches only the activity's
     * mProgress, not this one.
     */
    private ISignUpByUsernameStateProvider createSignUpByUsernameStateProvider(){
        return new ISignUpByUsernameStateProvider() {
            // Shadows the activity field of the same name; only onStart and onEnd use it.
            private ProgressDialog mProgress;
            @Override
            public void seServerInternalError() {

            }

            @Override
            public void onUnknownError() {

            }

            @Override
            public void onConnectionError() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(SignUpActivity.this,
                                getText(R.string.registration_problem_with_internet_connection),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }

            @Override
            public void onBadlyDeactivatedAccount() {

            }

            @Override
            public void onAccount(final String login, final String password, final String vippieId,
                                  final RegistrationNumber registrationNumber) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(SignUpActivity.this,
                                getText(R.string.registration_activated_account), Toast.LENGTH_LONG);
                        toast.show();
                        setUserDataAndGo(login, password, vippieId, registrationNumber);
                    }
                });
            }

            @Override
            public void onWrongUserPass() {
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(SignUpActivity.this,
                                getText(R.string.registration_wrong_user_pass),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }


            @Override
            public void onUsedVippieId(String vippieId) {
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The message is formatted with the app name, not with the vippieId
                        // received.
                        String text = getString(R.string.registration_used_vippie_id, getString(R.string.app_name));
                        Toast toast = Toast.makeText(SignUpActivity.this, text, Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }

            @Override
            public void onUsedEmail(String email) {
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(SignUpActivity.this,
                                getText(R.string.registration_used_email), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

            }

            @Override
            public void onWrongEmail(String email) {
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast toast = Toast.makeText(SignUpActivity.this,
                                getText(R.string.registration_incorrect_email), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }

            @Override
            public void onWaitingForActivation(final RegistrationParameters registrationParameters,
                                               final RegistrationNumber registrationNumber) {
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAccountActivationInProgress(registrationParameters, registrationNumber);
                    }
                });

            }

            @Override
            public void onNotActivated() {
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        Toast toast = Toast.makeText(SignUpActivity.this,
                                getText(R.string.registration_not_activated), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }

            @Override
            public void onTooManyDevices() {

            }

            @Override
            public void onEnd() {
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgress != null && mProgress.isShowing()){
                            mProgress.cancel();
                        }
                        mProgress = null;
                    }
                });
            }

            @Override
            public void onStart() {
                SignUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress = ProgressDialog.show(SignUpActivity.this,
                                getText(R.string.profile_progress_title), getText(R.string.registration_loging_in));
                    }
                });
            }
        };
    }

    /**
     * The positive button opens LogInByUsernameFragment and dismisses; the negative button only
     * dismisses.
     */
    protected void showAccountActivationInProgress(
            final RegistrationParameters registrationParameters, final RegistrationNumber registrationNumber) {
        // setLayout runs on the window after show(), so full width and wrapped height replace the
        // dialog's default size.
        RegistrationDialogProvider
                .getAccountActivationInProgressDialog(this, new RegistrationDialogProvider.DialogListener() {
                    @Override
                    public void onPositive(DialogInterface dialog, Object... data) {
                        openLogInByUsernameFragment(registrationParameters, registrationNumber);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNegative(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).show().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
