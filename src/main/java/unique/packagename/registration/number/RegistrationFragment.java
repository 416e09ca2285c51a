/*
 * Runs a phone-number sign-up screen in two steps: the user enters a number, which is normalized
 * and confirmed in a dialog, then asks for a code by SMS or callback and enters the code they
 * receive. Button clicks call SignUpByNumberHandler, and its results come back through the
 * anonymous ISignUpByNumberStateProvider, which posts UI work to mHandler. The inner
 * RegistrationActivityStateHandler decides which views show for each step. It only applies state
 * changes between open() and close(), which follow the fragment's create, resume and pause calls.
 * A countdown timer and an SMS receiver, registered only while the fragment is resumed, fill in
 * the code or offer a callback when the wait runs out.
 */
package unique.packagename.registration.number;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsMessage;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.Arrays;
import java.util.List;

import unique.packagename.R;
import unique.packagename.activation.ActivationCodeFromSms;
import unique.packagename.activation.ActivationCodeFromSmsBroadcastReceiver;
import unique.packagename.registration.BaseRegistrationFragment;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.RegistrationUtils;
import unique.packagename.registration.fragment.IOnRegistrationBtnListener;
import unique.packagename.registration.signup.action.ISignUpByNumberStateProvider;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.widget.DefocusableEditText;

/**
 * Screen state is kept in mStatehandler and the timer, SMS receiver and sign-up handler fields.
 * Number and country values passed in before the views exist wait in mInitNumberValue and
 * mInitIsoValue until the start state or setupCountryArgument applies them.
 */
@Deprecated
public class RegistrationFragment extends BaseRegistrationFragment {

	/**
	 * Key for a parcelled RegistrationNumber. setPredefinedNumberExtra puts it on an Intent, but
	 * setupRegistrationData reads it from the fragment's argument Bundle.
	 */
	private static final String REGISTRATION_NUMBER_EXTRA = "registration_number_extra";
	/**
	 * Key for the starting state, read from the host activity's intent in onCreateView;
	 * REGISTRATION_STATE_ZERO is used when it is absent.
	 */
	private static final String REGISTRATION_STATE_EXTRA = "registration_state_extra";
	private static final String ITALY_CC = "39";
    private static final String NORWAY_CC = "47";
    private static final String KAZAKHSTAN_CC = "7";
    public static final String ACTION_UPDATE_PHONE_NUMBER = "action_update_phone_number";
    public static final String ACTION_LOGIN = "action_login";
    private static final String dialogTextFormat = "%s +%s %s";
	/**
	 * Code wait of 60000 ms, updated every 1000 ms, so the countdown runs from about 59s down and
	 * then switches to the timeout state.
	 */
	private static final int REGISTRATION_TIMEOUT = 60000;
	private static final int REGISTRATION_TIMEOUT_TICK = 1000;
	/**
	 * Country prefixes that normalizeRawNumber keeps at the front of the number instead of
	 * stripping them.
	 */
	private static List<String> mSpecificCC = Arrays.asList(KAZAKHSTAN_CC, NORWAY_CC, ITALY_CC);
	/**
	 * Inclusive bounds on the normalized digit count; isNumberProperLength accepts 5 through 15
	 * digits.
	 */
	public static final int NUMBER_MIN_LENGTH = 5;
	public static final int NUMBER_MAX_LENGTH = 15;
	private IOnRegistrationBtnListener mCallback;
	private ViewGroup mContainer;
	protected RegistrationActivityStateHandler mStatehandler = new RegistrationActivityStateHandler();
	private LinearLayout mCreateSend;
	private LinearLayout mActivateSend;
	private LinearLayout mRequestCall;
	private LinearLayout mNumberFrame;
	private DefocusableEditText mNumber;
	private DefocusableEditText mCode;
	private TextView mCc;
	private TableRow mCodeSection;
	private TextView mCodeSent;

	private TextView mCountdown;
	private RegistrationTimeoutCounter mCounter;
	private ActivationCodeReceiver mActivationSMSReceiver;
	private TextView mInfo;

	private SignUpByNumberHandler mSignUpByNumberHandler;
	/**
	 * Set to true by onCallbackUsed.
	 */
	private boolean isCallbackUsed = false;
	/**
	 * True when the screen adds or changes a number for an existing account. Each step-one and
	 * step-two request passes it on.
	 */
	private boolean isPhoneNumberAdd = false;
	private String mInitNumberValue = "";
	private String mInitIsoValue = "";

	public static Intent setPredefinedNumberExtra(Intent i, RegistrationNumber number) {
		return i.putExtra(REGISTRATION_NUMBER_EXTRA, number);
	}

	public static Intent setPredefinedStateExtra(Intent i, int state) {
		return i.putExtra(REGISTRATION_STATE_EXTRA, state);
	}

	/**
	 * Marks the intent with ACTION_UPDATE_PHONE_NUMBER, which onCreateView checks to set
	 * isPhoneNumberAdd.
	 */
	public static Intent addNumberUpdateAction(Intent i) {
		return i.setAction(ACTION_UPDATE_PHONE_NUMBER);
	}

    @Override
    protected int getLayoutID() {
        return R.layout.registration_activity_number;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the view from getLayoutID(). The keyboard is kept hidden at
        // first and the window pans instead of resizing.
        View view = super.onCreateView(inflater, container, savedInstanceState);
		mContainer = container;
        mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		Log.d("ANdorid version: " + Build.VERSION.RELEASE + ", Device model: " + Build.MANUFACTURER + " " + Build.MODEL
				+ ", device Id is: " + mDeviceId);

		// Either the intent action or a subclass override of isPhoneNumberAdd() switches the flow
		// to number update.
		isPhoneNumberAdd = ACTION_UPDATE_PHONE_NUMBER.equals(mActivity.getIntent().getAction()) || isPhoneNumberAdd();
		// The sign-up handler is created and opened before any listener that uses it can fire.
		setupRegistrationHandler();
		setupActivityLayout(view);

		Bundle bundle = this.getArguments();
		setupRegistrationData(bundle);
		setupListeners();
		// The state handler must be opened before setRegistrationState, or the first state would
		// be dropped and no view visibility set.
		mStatehandler.open();
		int state = mActivity.getIntent().getIntExtra(REGISTRATION_STATE_EXTRA, RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO);
		mStatehandler.setRegistrationState(state);
		setupFieldsActions();
		return view;
	}
	
	/**
	 * Applies a number and country given after the view exists. Only when the bundle holds a
	 * RegistrationNumber does it refill the number field and country, and it moves a screen still
	 * in the zero state to the start state so the inputs show.
	 */
	public void setRegistrationArguments( Bundle bundle ) {
        if( setupRegistrationData(bundle) ) {
            setupPhoneNumber();
            setupCountryArgument();
            if( mStatehandler.getRegistrationState() == RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO ) {
                mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies a country ISO that arrived through the arguments before the view was built.
        setupCountryArgument();
    }

    private void setupCountryArgument() {
        // An empty ISO means no country was preset, so the current choice is left alone.
        if( mInitIsoValue.length() > 0 ) {
            setCountryFromIso(mInitIsoValue, false);
        }
    }
	
	/**
	 * Copies the parcelled number and country into the init fields and returns true only when the
	 * bundle has one. A null bundle or a missing extra returns false and changes nothing.
	 */
	private boolean setupRegistrationData( Bundle bundle ) {
        boolean set = false;
        if( bundle != null ) {
            RegistrationNumber number = bundle.getParcelable(REGISTRATION_NUMBER_EXTRA);
            if (number != null) {
                setNumber(number.rawNumber);
                setCountry(number.countryIso);
                set = true;
            }
        }
        return set;
    }

	protected boolean isPhoneNumberAdd() {
		return false;
	}

	private void setupFieldsActions() {
		// The first focus on the number field moves the screen from zero to start, which shows the
		// country code and create button, and tells the host activity.
		mNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (mStatehandler.getRegistrationState() == RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO) {
					mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
					mCallback.onRegistrationZeroStep(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
				}
			}
		});

		mNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Next action on the number field acts like pressing the create
				// button.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					mCreateSend.performClick();
					return true;
				}
				return false;
			}
		});

		mCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Go action on the code field acts like pressing the code-send
				// button.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					mActivateSend.performClick();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		mStatehandler.open();
		// If a code SMS was already sent for the number now in the field, the inbox is read in
		// case the code came while the fragment was paused.
		if (mSignUpByNumberHandler.wasSmsSent(getNumberFromTextView()))
			readActivationCodeFromInbox();
		registerActivationCodeReceiver();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement IOnRegistrationBtnListener. A failed cast is
			// rethrown with a message naming the activity.
			mCallback = (IOnRegistrationBtnListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IOnRegistrationBtnListener");
		}
	}

	@Override
	public void onPause() {
        super.onPause();
		// Stops SMS handling and closes the state handler, so state changes from callbacks that
		// arrive while paused are ignored until onResume opens it again.
		unRegisterActivationCodeReceiver();
		mStatehandler.close();
		mSignUpByNumberHandler.close();
	}

	private void setupListeners() {
		setupCreateSendListener();
		setupActivateSendListener();
	}

	protected void replaceFragment() {
		// Shows the ID-based registration fragment in the same container and adds the change to
		// the back stack, so Back returns here. mContainer is set in onCreateView.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		transaction.addToBackStack(null);
        transaction.replace(mContainer.getId(), new unique.packagename.registration.id.RegistrationFragment());
        transaction.commit();
	}

	private void setupCreateSendListener() {
		mCreateSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                hideKeyboard();
                // The number may be rewritten here before it is read, so the RegistrationNumber
                // below uses the corrected country and digits.
                checkInputCountry();
                mNumber.clearFocus();
				final RegistrationNumber registrationNumber = new RegistrationNumber(
						getChosenCountryIso(), getChosenCountryPrefix(),
						getRawNumberNormalized());
				// Uses the normalized length. For example, "0612 345 678" with prefix 48 becomes 9
				// digits and passes, while "1234" fails and puts an error on the field.
				if (isNumberProperLength(registrationNumber.rawNumber)) {
						showSmsAskDialog(registrationNumber);
						// The callback button is armed with the same number, so it offers a call
						// for exactly the number in the SMS dialog.
						setupCallbackBtnListener(registrationNumber);
				} else {
					showWrongLengthError();
				}
			}
		});
	}

	protected void setupCallbackBtnListener(final RegistrationNumber registrationNumber) {
		mRequestCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCallbackAskDialog(registrationNumber);
			}
		});

	}

	private void checkInputCountry() {
		// If checkNumberCountry finds a country in the typed number, that country is selected and
		// its prefix is removed from the field text through PhoneNumberVippie.getRawNumber.
		PhoneNumberUtil.Country country = checkNumberCountry(getNumberFromTextView());
		if (country != null) {
			String iso = country.getIso();
			setCountryFromIso(iso, true);
			mNumber.setText(PhoneNumberVippie.getRawNumber(getNumberFromTextView(), String.valueOf(country.getCountryCode())));
		}
	}

	/**
	 * Puts the wrong-length error text, from the field's own context, on the given field. Being
	 * static, other screens can use it.
	 */
	public static void setWrongLenghtError(EditText field) {
		field.setError(field.getContext().getString(R.string.registration_wrong_number_length));
	}

	private void showWrongLengthError() {
		setWrongLenghtError(mNumber);
	}

	public static boolean isNumberProperLength(String number) {
		return (number.length() >= NUMBER_MIN_LENGTH) && (number.length() <= NUMBER_MAX_LENGTH);
	}

	private void setupActivateSendListener() {

		mActivateSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The code must pass RegistrationUtils.isCodeValid before anything is sent;
				// otherwise the field only shows an error.
				String code = mCode.getText().toString();
				if (RegistrationUtils.isCodeValid(code)) {
					// Entering this state stops the countdown and disables the send button, so the
					// code cannot be sent twice while the request runs.
					mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_CODE_BTN_PRESSED);
					// The number is rebuilt from the current inputs. The number section is hidden
					// by then, so these hold the values used in step one.
					RegistrationNumber number = new RegistrationNumber(
							getChosenCountryIso(), getChosenCountryPrefix(),
							getRawNumberNormalized());
					// The progress dialog stays up until a step-two callback calls
					// cancelProgressDialog.
					mProgress = ProgressDialog.show(mActivity, getText(R.string.profile_progress_title),
							getText(R.string.please_wait));
					mSignUpByNumberHandler.registerStepTwo(number, code, isPhoneNumberAdd);
				} else {
					mCode.setError(getText(R.string.registration_invalid_verification_code));
				}
			}
		});
	}

	private void setupPhoneNumber() {
		// A number set through setNumber wins. Otherwise the base class's getPhoneNumberWithoutCc
		// fills the field.
		String number = mInitNumberValue;
		if( number.length() == 0 ) {
			number = getPhoneNumberWithoutCc();
		}
		mNumber.setText(number);
	}

	private void setupActivityLayout(View view) {

		mNumber = (DefocusableEditText) view.findViewById(R.id.registration_phone_number_value);
		mNumberFrame = (LinearLayout) view.findViewById(R.id.registration_phone_number_frame);
		mCode = (DefocusableEditText) view.findViewById(R.id.verification_code_value);
		mCc = (TextView) view.findViewById(R.id.registration_country_code_value);

		mCreateSend = (LinearLayout) view.findViewById(R.id.registration_register_button);
		mActivateSend = (LinearLayout) view.findViewById(R.id.registration_send_code_button);
		mRequestCall = (LinearLayout) view.findViewById(R.id.registration_start_callback);
		mCodeSection = (TableRow) view.findViewById(R.id.verification_code_section);
		mCodeSent = (TextView) view.findViewById(R.id.registration_code_sent);
		mCountdown = (TextView) view.findViewById(R.id.registration_countdown);
		mInfo = (TextView) view.findViewById(R.id.registration_create_info);
	}

	/**
	 * Builds the handler with the callbacks below and opens it with the device ID. Later requests
	 * need this to have run first.
	 */
	private void setupRegistrationHandler() {
		ISignUpByNumberStateProvider stateProvider = createStateProvider();
		mSignUpByNumberHandler = new SignUpByNumberHandler(mActivity, stateProvider);
		mSignUpByNumberHandler.open(mDeviceId);
	}

	private ISignUpByNumberStateProvider createStateProvider() {
		// Callbacks from the sign-up handler. Except for onCallbackUsed and the empty
		// onNoAccountForNumber, each posts its UI work through mHandler with a name label, and
		// most first close the progress dialog.
		return new ISignUpByNumberStateProvider() {

			@Override
			public void onRegistrationStepOneResponse() {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
					}
				}, "onRegistrationStepOneResponse");
			}

			@Override
			public void onRedistrationStepTwoResponse() {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
					}
				}, "onRegistrationStepTwoResponse");
			}

			@Override
			public void onAccountAlreadyExists(final String login, final String password, final RegistrationNumber number) {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
						showExistingAccountDialog(login, password, "", number);
					}
				}, "onAccountAlreadyExists");
			}

			@Override
			public void onBadlyDeactivatedAccount() {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
						Toast tost = Toast.makeText(mActivity, "Badly deactivated account error", Toast.LENGTH_LONG);
						tost.show();
					}
				}, "onBadlyDeactivatedAccount");
			}

			@Override
			public void onApiErrorSmsSentError() {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
						Toast tost = Toast.makeText(mActivity, R.string.registration_try_in_hour, Toast.LENGTH_LONG);
						tost.show();
					}
				}, "onApiErrorSmsSentError");
			}

			@Override
			public void onWrongNumberSmsSentError() {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
						Toast tost = Toast.makeText(mActivity, R.string.registration_wrong_number, Toast.LENGTH_LONG);
						tost.show();
					}
				}, "onWrongNumberSmsSentError");
			}

			@Override
			public void onBlacklistedNumberSmsSentError(final RegistrationNumber number) {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
						// A blacklisted number cannot get an SMS, so the user is offered a call to
						// the same number.
						showCallbackAskDialog(number);
					}
				}, "onBlacklistedNumberSmsSentError");
			}

			@Override
			public void onConnectionError() {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
						Toast toast = Toast.makeText(
								mActivity,
								getText(R.string.registration_problem_with_internet_connection),
								Toast.LENGTH_LONG);
						toast.show();
					}
				}, "onConnectionError");
			}

			@Override
			public void seServerInternalError() {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
					}
				}, "onUnknownError");
			}

			@Override
			public void onUnknownError() {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
					}
				}, "onUnknownError");
			}

			@Override
			public void onTooManySmsRequests(final RegistrationNumber number) {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
						Toast.makeText(mActivity, getText(R.string.registration_too_many_sms_request_from_the_same_device), Toast.LENGTH_LONG).show();
						// After too many SMS requests, a toast explains this and a callback is
						// offered.
						showCallbackAskDialog(number);
					}
				}, "onTooManySmsRequests");
			}

			@Override
			public void onWrongAuthorizationCode() {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
						Toast toast = Toast.makeText(mActivity, getText(R.string.registration_wrong_authorisation_code),
								Toast.LENGTH_LONG);
						toast.show();
					}
				}, "onWrongAuthorizationCode");
			}

			@Override
			public void onTooManyAuthorizationAttempts() {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
						Toast toast = Toast.makeText(mActivity,
								getText(R.string.registration_too_many_authorisation_attempts), Toast.LENGTH_LONG);
						toast.show();
					}
				}, "onTooManyAuthorizationAttempts");
			}

			@Override
			public void onSmsState(final Boolean sent, final RegistrationNumber number) {
				mHandler.post(new Runnable() {
					public void run() {
						// A sent SMS moves to the sent state, which starts the countdown and shows
						// the code entry. If not sent, the same number is offered a callback.
						if (sent) {
							cancelProgressDialog();
							mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
						} else {
							showCallbackAskDialog(number);
						}
					}
				}, "onSmsState");
			}

			@Override
			public void onSmsPending(final RegistrationNumber number) {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
						// A pending SMS is treated like a sent one, so the code entry and
						// countdown show.
						mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
					}
				}, "onSmsPending");
			}

			@Override
			public void onAccountActivated(final String login, final String password, final RegistrationNumber number) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						showAccountActivated(login, password, "", number);
					}
				}, "onAccountActivated");
			}

			@Override
			public void onCallbackUsed(final RegistrationNumber registrationNumber) {
				// Runs on the calling thread without going through mHandler, then shows the
				// feedback dialog.
				cancelProgressDialog();
				isCallbackUsed = true;
				showFeedbackSendDialog(registrationNumber);
			}

			@Override
			public void onFeedbackSent(final boolean success) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast toast;
						if (success) {
							toast = Toast.makeText(
									mActivity,
									getText(R.string.registration_we_will_get),
									Toast.LENGTH_LONG);
						} else {
							toast = Toast.makeText(
									mActivity,
									getText(R.string.registration_we_will_get_error),
									Toast.LENGTH_LONG);
						}
						toast.show();
					}
				}, "onFeedbackSent");
			}

			@Override
			public void onCallbackStarted() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast toast = Toast.makeText(
								mActivity,
								getText(R.string.registration_callback_started),
								Toast.LENGTH_LONG);
						toast.show();
						// The pending state shows the same views as the sent state and starts a
						// new countdown.
						mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_PENDING);
					}
				}, "onCallbackStarted");
			}

			@Override
			public void onAccountActivationError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						// After a failed activation the screen returns to the sent state, which
						// re-enables the code button and restarts the countdown.
						mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT);
					}
				}, "onAccountActivationError");
			}

			@Override
			public void onAlreadyExistNumberError() {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
						Toast toast = Toast.makeText(mActivity, getText(R.string.registration_already_exist_number),
								Toast.LENGTH_LONG);
						toast.show();
					}
				}, "onAlreadyExistNumberError");
			}

			@Override
			public void onAlreadyAssignedNumberError() {
				mHandler.post(new Runnable() {
					public void run() {
						cancelProgressDialog();
						Toast toast = Toast.makeText(mActivity,
								getText(R.string.registration_already_assigned_number), Toast.LENGTH_LONG);
						toast.show();
					}
				}, "onAlreadyAssignedNumberError");
			}

			@Override
			public void onNoAccountForNumber(RegistrationNumber number) {
			}

		};
	}

	private String getNumberFromTextView() {
		return mNumber.getText().toString();
	}

	/**
	 * Reads the field and the chosen country prefix and normalizes them with the static rules
	 * below.
	 */
	final protected String getRawNumberNormalized() {
		String rawNumber = getNumberFromTextView();
		String cc = getChosenCountryPrefix();
		return normalizeRawNumber(rawNumber, cc);
	}

	/**
	 * After prepareNumberForRegistration, the country prefix is removed once from the start unless
	 * it is in mSpecificCC. For example, "0612345678" with cc 48 becomes "48612345678" and then
	 * "612345678", while with cc 39 it stays "39612345678". replaceFirst treats cc as a regex,
	 * which matches plainly for digit-only prefixes.
	 */
	static public String normalizeRawNumber( String rawNumber, String cc ) {
		String number = prepareNumberForRegistration(rawNumber, cc);
		if (number.startsWith(cc)) {
			if( !isSpecificCC(cc) )
				number = number.replaceFirst(cc, "");
		}
		return number;
	}

	// Keeps digits only and drops international prefixes; a single leading 0 is replaced by the country code
	private static String prepareNumberForRegistration(String number, String cC) {
        // Order matters: "011" is tested before the single "0". For example, "0044 20 1234" with
        // cc 48 becomes "004420 1234" digits and then "44201234", and "0123" with cc 48 becomes
        // "48123".
        String s = number.replaceAll("\\D", "");
        if (s.startsWith("+"))
        	s = s.substring(1);
        else if (s.startsWith("00"))
            s = s.substring(2);
        else if (s.startsWith("011"))
        	s = s.substring(3);
        else if (s.startsWith("0"))
            s = cC + s.substring(1);
        return s;
    }

	/**
	 * Exact string match against the three stored prefixes, so "7" matches but "77" does not.
	 */
	public static boolean isSpecificCC( String cc ) {
		for( String code: mSpecificCC ) {
			if( code.equals(cc) )
				return true;
		}
		return false;
	}

	/**
	 * Confirms the number before sending. Yes sends the step-one SMS request, shows progress until
	 * a step-one callback clears it, and closes the dialog. No does nothing. The shown dialog is
	 * set to full width.
	 */
	protected void showSmsAskDialog(final RegistrationNumber registrationNumber) {
		String dialogtext = prepareSmsAskNumber(registrationNumber);
		RegistrationDialogProvider.getSmsSendAlertDialog(mActivity, dialogtext,
                new RegistrationDialogProvider.DialogListener() {
			@Override
			public void onPositive(DialogInterface dialog, Object ...data) {
				fireSendSms(registrationNumber);
				mProgress = ProgressDialog.show(mActivity, getText(R.string.profile_progress_title),
						getText(R.string.please_wait));
				dialog.cancel();
			}

			@Override
			public void onNegative(DialogInterface dialog) {
			}
		}).show().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Builds dialog text from the prefix and raw number. For example, prefix "48" and raw
	 * "612345678" give "+48 612345678".
	 */
	public String prepareSmsAskNumber(final RegistrationNumber registrationNumber) {
		return "+" + registrationNumber.countryCode + " " + registrationNumber.rawNumber;
	}

	final protected void fireSendSms(RegistrationNumber registrationNumber) {
		// SMS and callback use the same step-one request and differ only in the second argument.
		mSignUpByNumberHandler.registerStepOne(registrationNumber, SignUpByNumberHandler.REGISTRATION_CREATE_CODE_SMS, isPhoneNumberAdd);
	}


	/**
	 * Same confirm flow as the SMS dialog, but Yes starts the callback request.
	 */
	protected void showCallbackAskDialog(final RegistrationNumber registrationNumber) {
		String dialogtext = prepareSmsAskNumber(registrationNumber);
		RegistrationDialogProvider.getCallbackStartDialog(mActivity, dialogtext,
                new RegistrationDialogProvider.DialogListener() {
			@Override
			public void onPositive(DialogInterface dialog, Object ...data) {
				registrationCall(registrationNumber);
				dialog.cancel();
			}

			@Override
			public void onNegative(DialogInterface dialog) {
			}
		}).show().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	}

	final protected void registrationCall(RegistrationNumber registrationNumber) {
		mSignUpByNumberHandler.registerStepOne(registrationNumber, SignUpByNumberHandler.REGISTRATION_CREATE_CODE_CALLBACK, isPhoneNumberAdd);
	}

	private void showFeedbackSendDialog(final RegistrationNumber number) {
		// Yes reads the e-mail from the first data item and sends it with the number's prepared
		// form. No does nothing.
		AlertDialog d = RegistrationDialogProvider.getFeedbackDialog(mActivity,
                new RegistrationDialogProvider.DialogListener() {
			@Override
			public void onPositive(DialogInterface dialog, Object ...data) {
				String email = (String) data[0];
				sendNeverGot(email, number);
				dialog.cancel();
			}

			@Override
			public void onNegative(DialogInterface dialog) {
			}
		});
		d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		d.show();
	}

	private void sendNeverGot(String email, RegistrationNumber registrationNumber) {
		mSignUpByNumberHandler.doNeverGot(registrationNumber.preparedNumber, mDeviceId, email);
	}

	private void readActivationCodeFromInbox() {
		ActivationCodeFromSms activationCodeFromSms = new ActivationCodeFromSms();
		// Returns null when no code is found, and then the field and toast are left alone.
		String activationCode = activationCodeFromSms.readActivationCodeFromInbox(getActivity());
		if (activationCode != null) {
			mCode.setText(activationCode);
			Toast toast = Toast
					.makeText(mActivity, getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private void registerActivationCodeReceiver() {
		try {
			mActivationSMSReceiver = new ActivationCodeReceiver();
			// Listens for incoming SMS broadcasts at priority 4. Each onResume registers a new
			// receiver, and the matching onPause unregisters it.
			IntentFilter SMSfilter = new IntentFilter(
					"android.provider.Telephony.SMS_RECEIVED");
			SMSfilter.setPriority(4);
			mActivity.registerReceiver(mActivationSMSReceiver, SMSfilter);
		} catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
		}
	}

	private void unRegisterActivationCodeReceiver() {
		try {
			// Unregistering can throw if registration failed. The error is logged and the field is
			// kept.
			mActivity.unregisterReceiver(mActivationSMSReceiver);
			mActivationSMSReceiver = null;
		} catch (Exception e) {
			Log.w("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
		}
	}

	protected void fireCountdown() {
		// Any running countdown is cancelled first, so only one timer ever updates the view or
		// fires the timeout.
		if (mCounter != null) {
			mCounter.cancel();
		}
		mCounter = new RegistrationTimeoutCounter(REGISTRATION_TIMEOUT,
				REGISTRATION_TIMEOUT_TICK);
		mCounter.start();
	}

	protected void finishCounter() {
		// Does nothing when no timer has started. A cancel failure is only logged.
		if (mCounter != null) {
			try {
				mCounter.cancel();
			} catch (Exception e) {
				Log.w("RegistrationActivityStepTwo error finish counter: ", e);
			}
		}
	}

	class ActivationCodeReceiver extends ActivationCodeFromSmsBroadcastReceiver {

		@Override
		protected String onIncomingSms(Context context, SmsMessage[] messages) {
			// The base receiver extracts the code. Only a non-null, non-empty result fills the
			// field, stops the countdown and shows a toast, and the result is returned either way.
			String activationCode = super.onIncomingSms(context, messages);
			if ((activationCode != null) && (!"".equals(activationCode))) {
				mCode.setText(activationCode);
				finishCounter();
				Toast.makeText(mActivity, getResources().getText(R.string.account_activation_sms_received),
						Toast.LENGTH_SHORT).show();
			}
			return activationCode;
		}

	}

	@Override
    protected void onCountryPicked( int position, String countryCode ) {
        // Shows the picked prefix with a plus sign, for example "48" as "+48".
        mCc.setText("+" + countryCode);
    }
    
    @Override
    public String getName(Context c) {
        return null;
    }

	/**
	 * Shows whole seconds left and switches to the timeout state when the time runs out.
	 */
	private class RegistrationTimeoutCounter extends CountDownTimer {

		public RegistrationTimeoutCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// The timeout state hides the countdown and shows the request-call button, so the user
			// can ask for a callback.
			mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_SENT_TIMEOUT);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors the time. For example, 59400 ms left shows "59s".
			mCountdown.setText(formatSeconds((int) (millisUntilFinished / 1000)));
		}

		private String formatSeconds(int time) {
			String newTime = time + "s";
			return newTime;
		}

		@SuppressWarnings("unused")
		private String convertToTime(int time) {
			String newTime;
			Integer sec;
			Integer mins;

			if (time < 60) {
				newTime = times(0) + ":" + times(time);
			} else {
				mins = time / 60;
				if (mins < 10) {
					newTime = "0" + mins + ":";
				} else {
					newTime = mins + ":";
				}
				sec = time % 60;
				if (sec < 10) {
					newTime += "0" + sec;
				} else {
					newTime += sec;
				}
			}

			return newTime;
		}

		private String times(int time) {
			if (time < 10)
				return "0" + time;
			else
				return "" + time;
		}

	}

	/**
	 * Maps each state constant to one set of view visibilities. The state is stored before views
	 * change, but nothing happens at all while closed. REGISTRATION_EVENT_* values have no case
	 * here, so they only store the number.
	 */
	protected class RegistrationActivityStateHandler {

		private boolean mWorking = false;
		public static final int REGISTRATION_STATE_SENT = 2;
		public static final int REGISTRATION_STATE_SENT_TIMEOUT = 3;
		public static final int REGISTRATION_EVENT_SHOW_NEVER_GET = 4;
		public static final int REGISTRATION_EVENT_KEYBOARD_VISIBLE = 5;
		public static final int REGISTRATION_EVENT_KEYBOARD_INVISIBLE = 6;
		public static final int REGISTRATION_STATE_PENDING = 7;
		public static final int REGISTRATION_STATE_PROBLEM = 8;
		public static final int REGISTRATION_STATE_CODE_BTN_PRESSED = 9;
		public static final int REGISTRATION_STATE_START = 1;
		public static final int REGISTRATION_STATE_ZERO = 10;
		/**
		 * Starts at the zero state, the same default onCreateView uses when the intent has no
		 * state extra.
		 */
		private int mRegistrationState = REGISTRATION_STATE_ZERO;

		public RegistrationActivityStateHandler() {
		}

		public void open() {
			mWorking = true;
		}

		public void close() {
			mWorking = false;
		}

		public int getRegistrationState() {
			return mRegistrationState;
		}

		public void setRegistrationState(int state) {
			// Calls made after close() and before open() are dropped completely, including the
			// stored state.
			if (mWorking) {

				mRegistrationState = state;
				switch (state) {
				// Sent and pending both lock the number, show the code entry with an enabled send
				// button, and start a new countdown.
				case REGISTRATION_STATE_SENT:
				case REGISTRATION_STATE_PENDING:
					fireCountdown();
					setNumberSectionEnabled(false);
					mCodeSection.setVisibility(View.VISIBLE);
					mActivateSend.setVisibility(View.VISIBLE);
					mActivateSend.setEnabled(true);
					mCodeSent.setVisibility(View.VISIBLE);
					mRequestCall.setVisibility(View.GONE);
					mCountdown.setVisibility(View.VISIBLE);
					mCreateSend.setVisibility(View.GONE);
					mTermsSection.setVisibility(View.GONE);
					mInfo.setVisibility(View.GONE);
					break;
				// Like the sent layout, but the countdown stops and the request-call button
				// replaces the code-sent note.
				case REGISTRATION_STATE_SENT_TIMEOUT:
					finishCounter();
					setNumberSectionEnabled(false);
					mCodeSection.setVisibility(View.VISIBLE);
					mActivateSend.setVisibility(View.VISIBLE);
					mActivateSend.setEnabled(true);
					mCodeSent.setVisibility(View.GONE);
					mRequestCall.setVisibility(View.VISIBLE);
					mCountdown.setVisibility(View.GONE);
					mCreateSend.setVisibility(View.GONE);
					mTermsSection.setVisibility(View.GONE);
					mInfo.setVisibility(View.GONE);
					break;
				case REGISTRATION_STATE_CODE_BTN_PRESSED:
					finishCounter();
					setNumberSectionEnabled(false);
					mCodeSection.setVisibility(View.VISIBLE);
					mActivateSend.setVisibility(View.VISIBLE);
					mActivateSend.setEnabled(false);
					mCodeSent.setVisibility(View.GONE);
					mRequestCall.setVisibility(View.GONE);
					mCountdown.setVisibility(View.GONE);
					mCreateSend.setVisibility(View.GONE);
					mTermsSection.setVisibility(View.GONE);
					mInfo.setVisibility(View.GONE);
					break;
				case REGISTRATION_STATE_START:
					// Shows the number input, fills it from the init value or base-class number,
					// and shows the create button and country code.
					setNumberSectionEnabled(true);
					setupPhoneNumber();
					mCreateSend.setVisibility(View.VISIBLE);
					mCodeSection.setVisibility(View.GONE);
					mActivateSend.setVisibility(View.GONE);
					mCodeSent.setVisibility(View.GONE);
					mRequestCall.setVisibility(View.GONE);
					mCountdown.setVisibility(View.GONE);
					mTermsSection.setVisibility(View.GONE);
					mInfo.setVisibility(View.GONE);
					mCc.setVisibility(View.VISIBLE);
					break;
				case REGISTRATION_STATE_ZERO:
					// Shows only the number field. The country spinner and code are hidden, and
					// the field gets the disabled background after the call above set the enabled
					// one.
					setNumberSectionEnabled(true);
					mCountriesSpinnerFrame.setVisibility(View.GONE);
					mCc.setVisibility(View.GONE);
					mCreateSend.setVisibility(View.GONE);
					mCodeSection.setVisibility(View.GONE);
					mActivateSend.setVisibility(View.GONE);
					mCodeSent.setVisibility(View.GONE);
					mRequestCall.setVisibility(View.GONE);
					mCountdown.setVisibility(View.GONE);
					mTermsSection.setVisibility(View.GONE);
					mInfo.setVisibility(View.GONE);
					mCc.setVisibility(View.GONE);

					setTextBg(mNumber, false);
					break;
				}

			}

		}

		/**
		 * Despite its name, this shows or hides the number frame and country spinner with VISIBLE
		 * or GONE. It also swaps backgrounds, the spinner's enabled flag and the number text
		 * color.
		 */
		private void setNumberSectionEnabled(final boolean enabled) {
			int visibility = enabled ? View.VISIBLE : View.GONE;
			mNumberFrame.setVisibility(visibility);
			mCountriesSpinnerFrame.setVisibility(visibility);
			setTextBg(mNumber, enabled);
			setTextBg(mCc, enabled);
			if (enabled) {
				mCountriesSpinner.setEnabled(enabled);
				mNumber.setTextColor(mActivity.getResources().getColor(R.color.registration_number));
			} else {
				mCountriesSpinner.setEnabled(enabled);
				mNumber.setTextColor(mActivity.getResources().getColor(R.color.registration_number_disabled));
			}
		}

		private void setTextBg(TextView view, boolean enabled) {
			if (enabled) {
				view.setBackgroundResource(R.drawable.textfield_default_pink);
			} else {
				view.setBackgroundResource(R.drawable.textfield_default_holo_light);
			}
		}

		public void showErrorMessagePopup(String text) {
		}

	}

	/**
	 * Only stores the value. The start state or setRegistrationArguments later writes it into the
	 * field.
	 */
	public void setNumber(String number) {
		mInitNumberValue = number;
	}
    
    /**
     * Only stores the ISO code. setupCountryArgument applies it when it is not empty.
     */
    public void setCountry( String iso ) {
        mInitIsoValue = iso;
    }
	
}
