/*
 * Drives a two-step phone-number sign-up, login or number change against a web service and reports
 * every outcome through an ISignUpByNumberStateProvider. Step one posts the number and a request
 * code from a worker thread and saves some reply codes for the number in private
 * SharedPreferences. When the reply says an SMS is pending, it polls an SMS-state checker through
 * a Handler, waiting longer between checks each time. Step two posts the activation code with a
 * generated password and maps the reply to activation or error callbacks. open must run before any
 * call that reads or writes saved states, and close commits them and stops polling.
 */
package unique.packagename.registration.signup.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.registration.RegistrationUtils;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.util.StringUtils;

/**
 * Holds one flow at a time: mRegistrationNumber and mCode from the last registerStepOne feed the
 * polling loop, so a new registerStepOne replaces them and restarts the loop.
 */
public class SignUpByNumberHandler {

    /**
     * Request codes sent as the code parameter. Only REGISTRATION_CREATE_CODE_CALLBACK and
     * REGISTRATION_LOGIN_NUMBER are acted on here. The first picks the saved-state path in
     * registerStepOne, and the second is the code that sendLoginRequest sends.
     */
    public static final String REGISTRATION_LOGIN_CODE = "0";
    public static final String REGISTRATION_LOGIN_NUMBER = "-4";
    public static final String REGISTRATION_CREATE_CODE_SMS = "-1";
    public static final String REGISTRATION_CREATE_CODE_CALLBACK = "-2";
    public static final String REGISTRATION_CREATE_EMAIL = "-3";

    /**
     * Default returned for a number with no saved state; registerStepOne treats it as a first
     * attempt and always sends the request.
     */
    private static final String REGISTRATION_NUMBER_STATE_NONE = "-1";
    /**
     * Preferences file mapping each preparedNumber to the last saved reply code for it, kept as a
     * decimal string.
     */
    private static final String REGISTRATION_SHARED_PREFERENCES = "registration_prefs_vippie";
    private static final String REGISTRATION_CURRENT_NUMBER = "registration_current_number";
    private static final String JSON_RESPONSE_LOGIN = "l";
    private static final String JSON_RESPONSE_PASSWORD = "p";

    /**
     * Reply codes of step one and step two, compared after Integer.parseInt of the body;
     * saveSmsState stores these strings and handleSavedNumberState reads them back.
     */
    private static final int REGISTRATION_NUMBER_STATE_SENT = 201;
    private static final int REGISTRATION_NUMBER_STATE_CALLBACK = 202;
    private static final int REGISTRATION_NUMBER_STATE_TOO_MANY_SMS = 403;
    private static final int REGISTRATION_NUMBER_STATE_TOO_MANY_AUTHORISATIONS = 412;
    private static final int REGISTRATION_NUMBER_STATE_WRONG_AUTHORISATION_CODE = 405;
    private static final int REGISTRATION_NUMBER_STATE_SERVER_ERROR = 414;
    private static final int REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER = 422;
    private static final int REGISTRATION_NUMBER_STATE_WRONG_NUMBER = 421;
    private static final int REGISTRATION_NO_ACCOUNT = 427;
    /**
     * Saved as "1100" once an account is activated or found to exist. No saved-state switch has a
     * case for it, so a later registerStepOne for that number sends a fresh request.
     */
    private static final int REGISTRATION_NUMBER_STATE_ACTIVE = 1100;
    private static final int UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED = 441;
    private static final int UPDATE_PHONE_NUMBER_ALREADY_EXIST = 436;

    /**
     * The only message type mHandler handles; its obj is the IRegistrationSmsStateChecker to run.
     */
    private static final int REGISTRATION_HANDLER_MSG_CHECK_SMS = 1;
    /**
     * Cap in milliseconds on the summed polling delays, compared against mHandlerAliveTime.
     */
    private static final int SMS_STATE_CHECKER_ALIVE_TIME = 120000;
    private static final String WS_CREATE_LINK = "/register.ashx";
    private static final String WS_UPDATE_PHONE_LINK = "/spn.ashx";
    private static final String WS_NEVER_GOT_LINK = "/nc.ashx";

    RegistrationNumber mRegistrationNumber;
    private Context mContext;
    private ISignUpByNumberStateProvider stateProvider;
    /**
     * Last polling delay in ms, stepped by getProperSmsDelay through 1000, 2000, 5000 and 10000.
     */
    private int mHandlerLastDelay = 1000;
    /**
     * Sum of every delay scheduled since the last resetHandler.
     */
    private int mHandlerAliveTime = 0;
    /**
     * Bumped by resetHandler. Checker callbacks that captured an older value are dropped, so
     * results of checks started before a reset never reach the provider. It is volatile because it
     * is written and read on different threads.
     */
    private volatile int mPollGeneration = 0;
    /**
     * Set only by open; every method that reads or writes saved states dereferences these, so
     * calling one before open throws NullPointerException.
     */
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * Request code of the last registerStepOne, reused for each checker created while polling.
     */
    private String mCode;
    /**
     * Device id from open, sent as udid in both steps and passed to every SMS check.
     */
    private String mDeviceId;


    /**
     * Uses a provider whose callbacks do nothing, so results are dropped until setStateProvider is
     * called.
     */
    public SignUpByNumberHandler(Context context) {
        this.mContext = context;
        stateProvider = getEmptyStateProvider();
    }

    public SignUpByNumberHandler(Context context, ISignUpByNumberStateProvider provider) {
        this.mContext = context;
        stateProvider = provider;
    }

    /**
     * True while the summed delay is at most 120000 ms. It is checked before scheduling, so the
     * last check may land past the cap. Delays of 2000, 5000 and then 10000 each give totals of
     * 2000, 7000, 17000 … 117000 and 127000, so at most 14 checks run.
     */
    private boolean isSmsCheckHandlerStillAlive() {
        return mHandlerAliveTime <= SMS_STATE_CHECKER_ALIVE_TIME;
    }

    /**
     * Drops any queued check message and invalidates in-flight checker callbacks, then restarts
     * the delay sequence and zeroes the time budget.
     */
    private void resetHandler() {
        mHandler.removeMessages(REGISTRATION_HANDLER_MSG_CHECK_SMS);
        mPollGeneration++;
        mHandlerAliveTime = 0;
        mHandlerLastDelay = 1000;
    }

    private void resetSmsDelay() {
        mHandlerLastDelay = 1000;
    }

    /**
     * Advances the delay one step and returns the new value: 1000 gives 2000, 2000 gives 5000 and
     * 5000 gives 10000. From 10000, or any other value, it leaves the field alone and returns
     * 10000. The first check after a reset therefore waits 2000 ms, never 1000.
     */
    private int getProperSmsDelay() {
        int delay = 10000;
        switch (mHandlerLastDelay) {
            case 1000:
                mHandlerLastDelay = 2000;
                break;
            case 2000:
                mHandlerLastDelay = 5000;
                break;
            case 5000:
                mHandlerLastDelay = 10000;
                break;
            default:
                return delay;
        }
        delay = mHandlerLastDelay;
        return delay;
    }

    /**
     * Must run before registerStepOne, wasSmsSent, clearSavedStates or close. It opens the private
     * preferences file and keeps one editor that every later write commits through.
     */
    public void open(String deviceId) {
        mPreferences = mContext.getSharedPreferences(REGISTRATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
        mDeviceId = deviceId;
    }

    /**
     * Commits pending edits, then stops polling; checks already running are ignored afterwards
     * because resetHandler bumps the generation.
     */
    public void close() {
        mEditor.commit();
        resetHandler();
    }

    public void setStateProvider(ISignUpByNumberStateProvider stateProvider) {
        this.stateProvider = stateProvider;

    }

    /**
     * Removes the saved state of every number, so each one is treated as a first attempt again;
     * returns the result of commit.
     */
    public Boolean clearSavedStates() {
        mEditor.clear();
        return mEditor.commit();
    }

    /**
     * Saved reply code for the number, or "-1" when none is saved.
     */
    private String getNumberState(String number) {
        return mPreferences.getString(number, REGISTRATION_NUMBER_STATE_NONE);
    }

    /**
     * True only if the saved code is 201; an unsaved number reads as -1. A stored value that is
     * not an integer makes parseInt throw NumberFormatException.
     */
    public boolean wasSmsSent(String number) {
        int state = Integer.parseInt(getNumberState(number));
        return REGISTRATION_NUMBER_STATE_SENT == state;
    }

    /**
     * Decides between sending step one and acting on the number's saved state. With no saved state
     * the request is always sent. Otherwise a callback request goes through hadleCallbackRequest
     * and any other code through handleSavedNumberState, and each returns whether to send anyway.
     * The polling reset comes first, so a loop for an earlier number stops before a new one can
     * start.
     */
    public void registerStepOne(RegistrationNumber registrationNumber, String code, boolean isUpdatePhone) {
        mRegistrationNumber = registrationNumber;
        mCode = code;
        resetHandler();
        String state = getNumberState(mRegistrationNumber.preparedNumber);
        Boolean normalRegister = false;
        if (REGISTRATION_NUMBER_STATE_NONE.equals(state)) {
            normalRegister = true;
            resetSmsDelay();
        } else if (code.equals(REGISTRATION_CREATE_CODE_CALLBACK)) {
            normalRegister = hadleCallbackRequest(state, registrationNumber);
        } else {
            normalRegister = handleSavedNumberState(state, registrationNumber);
        }
        if (normalRegister) {
            sendRegisterStepOneRequest(mRegistrationNumber, code, isUpdatePhone);
        }
    }

    /**
     * Decides whether a callback request goes out for a number that already has a saved state. A
     * saved 202 reports onCallbackUsed and sends nothing, and a saved 421 sends nothing and
     * reports nothing. Any other code, including an unparseable one read as 0, is logged and the
     * request is sent. Example: a number saved as 201 after an SMS request still gets a callback
     * request.
     */
    private Boolean hadleCallbackRequest(String state, RegistrationNumber registrationNumber) {
        Boolean sendRequest;
        int stateCode = 0;
        try {
            stateCode = Integer.valueOf(state);
        } catch (Exception e) {
            Log.e("SignUpByNumberHandler: error parsing saved state (int convertison error): " + state);
        }
        switch (stateCode) {
            case REGISTRATION_NUMBER_STATE_CALLBACK:
                stateProvider.onCallbackUsed(registrationNumber);
                sendRequest = false;
                break;
            case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
                sendRequest = false;
                break;
            default:
                Log.e("SignUpByNumberHandler: starting callback, last state was: " + state);
                sendRequest = true;
        }
        return sendRequest;
    }

    /**
     * Returns false when the saved code is handled here and true to send a new request. A saved
     * 201 reports the pending SMS and resumes polling instead of asking again, while 414, 421 and
     * 422 replay their error callbacks. Every other code, such as 202, 403 or 1100, and a value
     * that fails to parse, falls through with true.
     */
    private boolean handleSavedNumberState(String state, RegistrationNumber registrationNumber) {
        boolean handled = true;
        int response_code = 0;
        try {
            response_code = Integer.parseInt(state);
            Log.d("SignUpActivity: on saved state " + response_code);
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (response_code) {
            case REGISTRATION_NUMBER_STATE_SENT:
                stateProvider.onSmsPending(registrationNumber);
                handled = handleCheckSmsState();
                break;
            case REGISTRATION_NUMBER_STATE_SERVER_ERROR:
                showTryAgainDialog();
                handled = false;
                break;
            case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
                showWrongNumberDialog();
                handled = false;
                break;
            case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
                showCallbackLanguageDialog(registrationNumber);
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Schedules one more check if the time budget allows and returns false in every case, which
     * tells registerStepOne not to send again. Once the budget is spent it does nothing, and
     * polling reports no further state.
     */
    private boolean handleCheckSmsState() {
        if (isSmsCheckHandlerStillAlive()) {
            String code = mCode;
            IRegistrationSmsStateChecker checker = prepareSmsCheckerProvider(mRegistrationNumber, code);
            int delay = getProperSmsDelay();
            checkSmsState(checker, delay);
        }
        return false;
    }

    /**
     * Wraps the callback so each result is handed to mHandler's thread and applied only if no
     * reset happened since this checker was built; the generation is captured at creation, not
     * when the result arrives.
     */
    private IRegistrationSmsStateChecker prepareSmsCheckerProvider(final RegistrationNumber registrationNumber, final String code) {
        final int generation = mPollGeneration;
        IRegistrationSmsStateChecker provider = new IRegistrationSmsStateChecker() {
            public void onSmsState(final String udid, final RegistrationSmsStateChecker.RegistrationSmsState state) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the handler thread; after a reset this result is dropped, and
                        // the polling chain it would continue ends here.
                        if (generation == mPollGeneration) {
                            doHandleSmsState(udid, state, registrationNumber, code);
                        }
                    }
                });
            }
        };
        return provider;
    }

    /**
     * Maps a checker result to provider callbacks. Codes 0, 4 and 6 end polling with onSmsState
     * true or false, and 9, 11 and 15 end it with the wrong-number error. Any other code schedules
     * the next check, so polling stops only on these codes or when the time budget runs out.
     */
    private void doHandleSmsState(String udid, final RegistrationSmsStateChecker.RegistrationSmsState state,
                                  final RegistrationNumber registrationNumber, final String code) {
        Log.e("Registration test: " + udid + " " + state.toString());
        int smsCode = state.code;
        switch (smsCode) {
            case 0:
                // SMS was sent.
                stateProvider.onSmsState(true, registrationNumber);
                break;
            case 4:
            case 6:
                stateProvider.onSmsState(false, registrationNumber);
                break;
            case 9:
            case 11:
            case 15:
                showWrongNumberDialog();
                break;
            default:
                // any other state: keep polling
                handleCheckSmsState();
                break;
        }

    }

    private void showTooManySmsDialog(RegistrationNumber registrationNumber) {
        stateProvider.onTooManySmsRequests(registrationNumber);
    }

    private void showCallbackLanguageDialog(RegistrationNumber registrationNumber) {
        stateProvider.onBlacklistedNumberSmsSentError(registrationNumber);
    }

    private void showCallbackStarted() {
        stateProvider.onCallbackStarted();
    }

    private void showTryAgainDialog() {
        stateProvider.onApiErrorSmsSentError();
    }

    private void showWrongNumberDialog() {
        stateProvider.onWrongNumberSmsSentError();
    }

    /**
     * Created in a field initializer, so it binds to the Looper of the thread that constructs this
     * object, and that thread must have one. Check messages and posted checker results both run
     * there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case REGISTRATION_HANDLER_MSG_CHECK_SMS:
                    // Each network check runs on a new thread so the Looper thread is not blocked;
                    // its result comes back through onSmsState, which posts to this handler again.
                    final IRegistrationSmsStateChecker iChecker = (IRegistrationSmsStateChecker) msg.obj;
                    final RegistrationSmsStateChecker checker = new RegistrationSmsStateChecker(iChecker);
                    //this check should be runnnig on different thread (blocks all things)
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checker.check(mDeviceId);
                        }
                    }).start();
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Adds the delay to the budget when the check is scheduled, not when it runs, so the budget
     * counts planned waiting time.
     */
    private void checkSmsState(IRegistrationSmsStateChecker checker, int delay) {
        Message msg = mHandler.obtainMessage(REGISTRATION_HANDLER_MSG_CHECK_SMS, checker);
        mHandlerAliveTime += delay;
        mHandler.sendMessageDelayed(msg, delay);

    }

    /**
     * Posts step one on a new thread. With isUpdatePhone set it goes to the number-change endpoint
     * with user authentication, otherwise to the create endpoint. Provider callbacks for the reply
     * run on this worker thread.
     */
    private void sendRegisterStepOneRequest(final RegistrationNumber registrationNumber, final String code, final boolean isUpdatePhone) {
        new Thread() {
            @Override
            public void run() {
                List<NameValuePair> nameValuePairs = createRegistrationStepOneParameters(registrationNumber, mDeviceId, code);

                Log.d("SignUpByNumberHandler: step 1" + nameValuePairs.toString());
                FastPostHttp httpPoster;
                String link;
                if (isUpdatePhone) {
                    httpPoster = new FastPostHttpUserAuth();
                    link = VippieApplication.getWAServersProvider().createUri(WS_UPDATE_PHONE_LINK);
                } else {
                    httpPoster = new FastPostHttp();
                    link = VippieApplication.getWAServersProvider().createUri(WS_CREATE_LINK);
                }

                String response = "";
                try {

                    response = httpPoster.request(nameValuePairs, link);
                    if (StringUtils.isNullOrEmpty(response)) {
                        // An empty body becomes the same reply as a thrown exception, "001", which
                        // parses to 1 and reports onConnectionError rather than onUnknownError.
                        response = "001";
                    }

                } catch (Exception e) {
                    Log.e("Error sending registration set one request ", e);
                    response = handleResponseAsError();
                }

                handleStepOneResponse(registrationNumber, response);
            }
        }.start();

    }

    /**
     * Same flow as step one with code "-4", always to the create endpoint without user
     * authentication, and without resetting the polling state.
     */
    public void sendLoginRequest(final RegistrationNumber registrationNumber) {
        new Thread() {
            @Override
            public void run() {
                List<NameValuePair> nameValuePairs = createRegistrationStepOneParameters(registrationNumber, mDeviceId, REGISTRATION_LOGIN_NUMBER);
                FastPostHttp httpPoster = new FastPostHttp();
                String link = VippieApplication.getWAServersProvider().createUri(WS_CREATE_LINK);
                String response = "";
                try {
                    response = httpPoster.request(nameValuePairs, link);
                    if (StringUtils.isNullOrEmpty(response)) {
                        response = "001";
                    }

                } catch (Exception e) {
                    Log.e("Error sending login set one request ", e);
                    response = handleResponseAsError();
                }
                handleStepOneResponse(registrationNumber, response);
            }
        }.start();
    }

    /**
     * A body longer than three characters is read as JSON account data, anything else as a numeric
     * code. So "201" takes the code path, while a padded " 201" of four characters takes the JSON
     * path and ends in onUnknownError.
     */
    private void handleStepOneResponse(RegistrationNumber registrationNumber, String response) {
        if (response.length() > 3) {
            handleCreateResponseAsJson(response, registrationNumber);
        } else {
            handleCreateResponseAsCode(response, registrationNumber);
        }
    }

    /**
     * Builds the step one form: platform, device id, the three number fields of RegistrationNumber
     * and the request code.
     */
    private List<NameValuePair> createRegistrationStepOneParameters(final RegistrationNumber registrationNumber,
                                                                    String deviceId, String code) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
        nameValuePairs.add(new BasicNameValuePair("os", "and"));
        nameValuePairs.add(new BasicNameValuePair("udid", deviceId));
        nameValuePairs.add(new BasicNameValuePair("cc", registrationNumber.countryCode));
        nameValuePairs.add(new BasicNameValuePair("cn", registrationNumber.countryIso));
        nameValuePairs.add(new BasicNameValuePair("pn", registrationNumber.preparedNumber));
        nameValuePairs.add(new BasicNameValuePair("code", code));
        return nameValuePairs;
    }

    /**
     * Reply used when the request throws; it matches the one used for an empty body, so both end
     * in onConnectionError.
     */
    private String handleResponseAsError() {
        return "001";
    }

    /**
     * Parses the short reply and reports it; a non-numeric reply parses to 0 and reports
     * onUnknownError. Only 201, 202, 403, 421 and 422 are saved for the number. For 1, 414, 427,
     * 441, 436 and 500 the earlier saved state stays. Example: "403" reports onTooManySmsRequests
     * and saves "403", which handleSavedNumberState has no case for, so the next attempt sends
     * again.
     */
    private void handleCreateResponseAsCode(String response,
                                            RegistrationNumber registrationNumber) {
        int response_code = 0;
        try {
            response_code = Integer.parseInt(response);
            Log.d("SignUpActivity: step 1 response code " + response);
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (response_code) {
            case 1: // any connection errors
                stateProvider.onConnectionError();
                break;
            // Polling reads mRegistrationNumber and mCode from the last registerStepOne, not the
            // registrationNumber argument, and it is started before the state is saved.
            case REGISTRATION_NUMBER_STATE_SENT:
                stateProvider.onSmsPending(registrationNumber);
                handleCheckSmsState();
                saveSmsState(registrationNumber, response);
                break;
            case REGISTRATION_NUMBER_STATE_CALLBACK:
                stateProvider.onCallbackStarted();
                saveSmsState(registrationNumber, response);
                break;
            case REGISTRATION_NUMBER_STATE_TOO_MANY_SMS:
                showTooManySmsDialog(registrationNumber);
                saveSmsState(registrationNumber, response);
                break;
            case REGISTRATION_NUMBER_STATE_SERVER_ERROR:
                showTryAgainDialog();
                break;
            case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
                showWrongNumberDialog();
                saveSmsState(registrationNumber, response);
                break;
            case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
                showCallbackLanguageDialog(registrationNumber);
                saveSmsState(registrationNumber, response);
                break;
            case REGISTRATION_NO_ACCOUNT:
                stateProvider.onNoAccountForNumber(registrationNumber);
                break;
            case UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
                stateProvider.onAlreadyAssignedNumberError();
                break;
            case UPDATE_PHONE_NUMBER_ALREADY_EXIST:
                stateProvider.onAlreadyExistNumberError();
                break;
            case 500:
                stateProvider.seServerInternalError();
                break;
            default:
                stateProvider.onUnknownError();
                break;
        }
    }

    /**
     * Writes the reply under the number's preparedNumber key and commits at once, so the state
     * survives even if close is never called.
     */
    private void saveSmsState(RegistrationNumber registrationNumber, String response) {
        mEditor.putString(registrationNumber.preparedNumber, response);
        mEditor.commit();
    }

    /**
     * The object must hold string keys "l" and "p". If either is missing or the body is not JSON,
     * the exception is logged and onUnknownError is reported.
     */
    private void handleCreateResponseAsJson(String response, RegistrationNumber registrationNumber) {
        try {
            JSONObject accountData = new JSONObject(response);
            String login = accountData.getString(JSON_RESPONSE_LOGIN);
            String password = accountData.getString(JSON_RESPONSE_PASSWORD);
            // Both keys must be present to get here; an empty value still arrives and is rejected
            // by the emptiness check that follows.
            handleCreateResponseAsExisting(password, login, registrationNumber);

        } catch (JSONException e) {
            Log.d("Registration Activity: error or not a JsonObject " + response);
            e.printStackTrace();
            stateProvider.onUnknownError();

        }

    }

    /**
     * Accepts the credentials only when both are non-empty: it then reports the existing account
     * and saves 1100 for the number. Otherwise it reports onBadlyDeactivatedAccount and saves
     * nothing, so an empty p ends there.
     */
    private void handleCreateResponseAsExisting(String password, String login, RegistrationNumber registrationNumber) {
        if (!StringUtils.isNullOrEmpty(password)
                && !StringUtils.isNullOrEmpty(login)) {

            stateProvider.onAccountAlreadyExists(login, password, registrationNumber);
            String state = String.valueOf(REGISTRATION_NUMBER_STATE_ACTIVE);
            saveSmsState(registrationNumber, state);
        } else {
            stateProvider.onBadlyDeactivatedAccount();
            Log.d("SignUpByNumberHandler: login:" + login + " pass empty:" + StringUtils.isNullOrEmpty(password));
        }
    }

    /**
     * Sends the activation code without checking saved state or touching polling; callbacks arrive
     * on a worker thread.
     */
    public void registerStepTwo(RegistrationNumber registrationNumber, String activationCode, boolean isUpdatePhone) {
        sendRegisterStepTwoRequest(registrationNumber, activationCode, isUpdatePhone);
    }

    /**
     * Posts step two with a generated password. A reply of seven or more characters counts as
     * success, with the whole reply used as the login. A trimmed "200" means the number change
     * succeeded and reuses the stored credentials. Anything else goes to the code path, including
     * "001" from an empty reply or an exception. Example: "200\n" has four characters and trims to
     * "200".
     */
    private void sendRegisterStepTwoRequest(final RegistrationNumber registrationNumber, final String activationCode, final boolean isUpdatePhone) {
        new Thread() {
            @Override
            public void run() {
                // Generated per call; only the long-reply success path hands it back to the
                // provider.
                String password = RegistrationUtils.generatePass();
                List<NameValuePair> nameValuePairs = createRegistrationStepTwoParameters(password, mDeviceId, registrationNumber,
                        activationCode);
                Log.d("SignUpByNumberHandler step 2: sending activation request");
                FastPostHttp httpPoster;
                String link;
                if (isUpdatePhone) {
                    httpPoster = new FastPostHttpUserAuth();
                    link = VippieApplication.getWAServersProvider().createUri(WS_UPDATE_PHONE_LINK);
                } else {
                    httpPoster = new FastPostHttp();
                    link = VippieApplication.getWAServersProvider().createUri(WS_CREATE_LINK);
                }


                String response = "";
                try {

                    response = httpPoster.request(nameValuePairs, link);
                    Log.d("response: " + response);
                    if (StringUtils.isNullOrEmpty(response)) {
                        response = "001";
                    }

                } catch (Exception e) {
                    Log.e("Error sending registration set one request ", e);
                    response = handleResponseAsError();
                }
                if (response.length() >= 7) {
                    handleFinalizeResponseAsSucces(password, response, registrationNumber);
                } else if ("200".equals(response.trim())) {
                    handleRegisterNewNumberAsSuccess(registrationNumber);
                } else {
                    handleFinalizeResponseAsCode(response);
                }
            }
        }.start();
    }

    /**
     * Builds the step two form: platform and OS release, device id, manufacturer and model, the
     * number fields, the new password and the activation code.
     */
    private List<NameValuePair> createRegistrationStepTwoParameters(String password, String deviceId,
                                                                    RegistrationNumber registrationNumber, String activationCode) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
        nameValuePairs.add(new BasicNameValuePair("os", "and"));
        nameValuePairs.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
        nameValuePairs.add(new BasicNameValuePair("udid", deviceId));
        nameValuePairs.add(new BasicNameValuePair("d", Build.MANUFACTURER + " " + Build.MODEL));
        nameValuePairs.add(new BasicNameValuePair("cc", registrationNumber.countryCode));
        nameValuePairs.add(new BasicNameValuePair("cn", registrationNumber.countryIso));
        nameValuePairs.add(new BasicNameValuePair("pn", registrationNumber.preparedNumber));
        nameValuePairs.add(new BasicNameValuePair("p", password));
        nameValuePairs.add(new BasicNameValuePair("code", activationCode));
        return nameValuePairs;
    }

    /**
     * Always reports onAccountActivationError first, then one more specific callback. "001" parses
     * to 1 and gives onConnectionError; an unparseable reply gives 0 and onUnknownError.
     */
    private void handleFinalizeResponseAsCode(String response) {
        int response_code = 0;
        try {
            response_code = Integer.parseInt(response);
            Log.d("SignUpActivity: step 2 response code " + response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stateProvider.onAccountActivationError();
        switch (response_code) {
            case 1: // any connection errors
                stateProvider.onConnectionError();
                break;
            case REGISTRATION_NUMBER_STATE_WRONG_AUTHORISATION_CODE:
                stateProvider.onWrongAuthorizationCode();
                break;
            case REGISTRATION_NUMBER_STATE_TOO_MANY_AUTHORISATIONS:
                stateProvider.onTooManyAuthorizationAttempts();
                break;
            case 500:
                stateProvider.seServerInternalError();
                break;
            case UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
                stateProvider.onAlreadyAssignedNumberError();
                break;
            case UPDATE_PHONE_NUMBER_ALREADY_EXIST:
                stateProvider.onAlreadyExistNumberError();
                break;
            default:
                stateProvider.onUnknownError();
                break;

        }

    }

    /**
     * Here login is the raw step two reply; both it and the password must be non-empty for the
     * account to be marked active.
     */
    private void handleFinalizeResponseAsSucces(String password, String login,
                                                RegistrationNumber registrationNumber) {
        if (!StringUtils.isNullOrEmpty(password)
                && !StringUtils.isNullOrEmpty(login)) {
            setAccountActivated(password, login, registrationNumber);
        } else {
            stateProvider.onBadlyDeactivatedAccount();
        }

    }

    /**
     * Used when a number change succeeds: the user name and password already in the app settings
     * are reported as activated for the new number.
     */
    private void handleRegisterNewNumberAsSuccess(RegistrationNumber registrationNumber) {
        String userName = VippieApplication.getSettings().getUserName();
        String pass = VippieApplication.getSettings().getPassword();
        setAccountActivated(pass, userName, registrationNumber);
    }

    /**
     * Reports activation, then saves 1100 for the number, so a later step one falls through the
     * saved-state switches and sends a new request.
     */
    private void setAccountActivated(String password, String login,
                                     RegistrationNumber registrationNumber) {
        stateProvider.onAccountActivated(login, password, registrationNumber);
        String state = String.valueOf(REGISTRATION_NUMBER_STATE_ACTIVE);
        saveSmsState(registrationNumber, state);
    }


    /**
     * Only an exact "200" counts as sent, with no trimming. An exception is logged and reported
     * as onFeedbackSent(false).
     */
    public void doNeverGot(final String number, final String udid, final String email) {
        new Thread() {
            @Override
            public void run() {
                // Sends the given number and udid, not the device id from open, plus OS release,
                // device name, app version and email; onFeedbackSent runs on this worker thread.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);

                nameValuePairs.add(new BasicNameValuePair("pn", number));
                nameValuePairs.add(new BasicNameValuePair("os", "and"));
                nameValuePairs.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
                nameValuePairs.add(new BasicNameValuePair("d", Build.DEVICE));
                nameValuePairs.add(new BasicNameValuePair("vvn", VippieApplication.getAppVersion()));
                nameValuePairs.add(new BasicNameValuePair("udid", udid));
                nameValuePairs.add(new BasicNameValuePair("em", email));

                FastPostHttp httpPoster = new FastPostHttp();

                try {
                    String response = httpPoster.request(nameValuePairs,
                            VippieApplication.getWAServersProvider()
                                    .createUri(WS_NEVER_GOT_LINK));
                    Log.d("FeedbackActivity: feedback send response" + response);
                    if ("200".equals(response)) {
                        stateProvider.onFeedbackSent(true);
                    } else {
                        stateProvider.onFeedbackSent(false);
                    }
                } catch (Exception e) {
                    Log.e("Error setting voicemail attachmend send email ", e);
                    stateProvider.onFeedbackSent(false);

                }
            }
        }.start();
    }


    /**
     * Returns a provider whose callbacks do nothing beyond one empty log line in
     * onAccountAlreadyExists. The one-argument constructor uses it, so the handler never calls
     * through a null provider.
     */
    private ISignUpByNumberStateProvider getEmptyStateProvider() {
        return new ISignUpByNumberStateProvider() {

            public void onWrongNumberSmsSentError() {

            }

            public void onWrongAuthorizationCode() {

            }

            public void onUnknownError() {

            }

            public void onTooManySmsRequests(RegistrationNumber registrationNumber) {

            }

            public void onTooManyAuthorizationAttempts() {

            }

            public void onSmsState(Boolean sent, RegistrationNumber registrationNumber) {

            }

            public void onSmsPending(RegistrationNumber registrationNumber) {

            }

            public void onRegistrationStepOneResponse() {

            }

            public void onRedistrationStepTwoResponse() {

            }

            public void onFeedbackSent(boolean send) {

            }

            public void onConnectionError() {

            }

            public void onCallbackUsed(RegistrationNumber registrationNumber) {

            }

            public void onCallbackStarted() {

            }

            public void onBlacklistedNumberSmsSentError(
                    RegistrationNumber registrationNumber) {

            }

            public void onBadlyDeactivatedAccount() {

            }

            public void onApiErrorSmsSentError() {

            }

            public void onAccountAlreadyExists(final String login, final String password,
                                               RegistrationNumber registrationNumber) {
                Log.d("");

            }

            public void onAccountActivated(final String login, final String password,
                                           RegistrationNumber registrationNumber) {
            }

            public void onAccountActivationError() {

            }

            public void onAlreadyAssignedNumberError() {

            }

            public void onAlreadyExistNumberError() {

            }

            public void seServerInternalError() {

            }

            public void onNoAccountForNumber(RegistrationNumber registrationNumber) {

            }
        };
    }

}
