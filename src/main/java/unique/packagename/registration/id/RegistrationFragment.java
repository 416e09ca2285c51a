/*
 * Runs a sign-up screen that collects a username, password, password confirmation and email and
 * sends them to a SignUpByUsernameHandler. When the view is created, the screen binds its fields
 * and rows, builds the handler with an anonymous state provider, and starts in a reduced zero
 * layout that shows only the username and password. Touching the username or password switches to
 * the full layout and notifies the host activity through IOnRegistrationBtnListener. Each field is
 * checked inline when it loses focus. The next button, or Send/Done/Go on the email keyboard,
 * re-checks all fields with toasts and submits only when every check passes. The handler then
 * reports outcomes, which mostly become toasts and dialogs posted through mHandler.
 */
package unique.packagename.registration.id;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.registration.BaseRegistrationFragment;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.fragment.IOnRegistrationBtnListener;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.signup.action.ISignUpByUsernameStateProvider;
import unique.packagename.registration.signup.action.SignUpByUsernameHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.VippieUserUtil;
import unique.packagename.widget.DefocusableEditText;

/**
 * Vippie user controller (Vippie Id mode)
 */
@Deprecated
public class RegistrationFragment extends BaseRegistrationFragment {

	private static final int MIN_PASSWORD_LENGTH=6;
	private static final int MIN_USERNAME_LENGTH=6;
	private DefocusableEditText mEmail;
	private DefocusableEditText mPassword;
	private DefocusableEditText mPasswordConf;
	private DefocusableEditText mUsername;
	private TextView email;
	private SignUpByUsernameHandler mRegistrationHandler;
	private IOnRegistrationBtnListener mCallback;
	/**
	 * Created with the fragment; it holds the layout state and applies changes only while the
	 * fragment is between open() and close().
	 */
	private RegistrationActivityStateHandler mRegistrationStateHandler = new RegistrationActivityStateHandler();
	private LinearLayout mNextBtn;
	private TableRow mUsernameRow;
	private TableRow mPasswordRow;
	private TableRow mPasswordConfRow;
	private TableRow mSpinnerRow;
	private TableRow mEmailRow;

	private DefocusableEditText[] mEditTexts = new DefocusableEditText[] { mUsername, mPassword, mPasswordConf, mEmail };

	@Override
	protected int getLayoutID() {
		return R.layout.registration_activity_id_register;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view returned by the base class is the root for every findViewById lookup below.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Fields and rows must be bound before the state change below, because
		// setRegistrationState sets the visibility of those rows.
		setupLoginComponent(view);
		setupRegistrationHandler(view);

		// open() must come first: setRegistrationState ignores any call while the handler is
		// closed, so without it the zero layout would not be applied.
		mRegistrationStateHandler.open();
		mRegistrationStateHandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO);

		return view;
	}

	@Override
    public void onResume() {
		// Reopens the state handler closed in onPause, so focus-driven layout switches take effect
		// again.
		mRegistrationStateHandler.open();
        setupNumberBtnVisibility();
		super.onResume();
	}

	@Override
	public void onPause() {
		// After close(), setRegistrationState calls are dropped, so the layout state stays fixed
		// while paused.
		mRegistrationStateHandler.close();
		super.onPause();
	}

	private void setupLoginComponent(View view) {
		email = (TextView)view.findViewById(R.id.registration_email);

		mUsername = (DefocusableEditText) view.findViewById(R.id.registration_user_login);
		mPassword = (DefocusableEditText) view.findViewById(R.id.registration_vippie_pass_value);
		mPasswordConf = (DefocusableEditText) view.findViewById(R.id.registration_vippie_pass_value_conf);
		mEmail = (DefocusableEditText) view.findViewById(R.id.registration_vippie_email_value);

		mNextBtn = (LinearLayout) view.findViewById(R.id.registration_vippie_next);
		mNextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();

				// With validate set to true, the first failing field shows a toast; only a valid
				// set reaches the handler, together with a fresh RegistrationNumber.
				RegistrationParameters params = getRegistrationParams(true);
				if (params.isValid) {
					mRegistrationHandler.register(params, new RegistrationNumber());
				}
			}
		});

		// The label resource is a format string filled with the app name.
		email.setText(String.format(mActivity.getString(R.string.registration_activation_by_email),
				mActivity.getString(R.string.app_name)));
		setEmailEditTextDoneAction();

		mSpinnerRow = (TableRow)view.findViewById(R.id.registration_country_spiner_row);
		mUsernameRow = (TableRow)view.findViewById(R.id.registration_user_login_row);
		mPasswordRow = (TableRow)view.findViewById(R.id.registration_vippie_pass_value_row);
		mPasswordConfRow = (TableRow)view.findViewById(R.id.registration_vippie_pass_value_conf_row);
		mEmailRow = (TableRow)view.findViewById(R.id.registration_vippie_email_value_row);

		setupInputFieldsListeners();
	}

	private void setupInputFieldsListeners() {
		// Any focus change, gained or lost, triggers the switch to the full layout. Validation
		// runs only on focus loss and uses validate=false, so errors appear on the field instead
		// of as toasts.
		mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				switchToAllFromZero();

				if(!hasFocus) {

					RegistrationParameters params = getRegistrationParams(false);
					boolean isValidUser = false;
					int validityResultRes = isVippieIdValid(params.user);
					// Validity is signalled by the returned resource id: only
					// set_username_msg_username_correct means valid, and any other id is the
					// message shown as the error.
					if (validityResultRes == R.string.set_username_msg_username_correct) {
						isValidUser = true;
					}

					if (!isValidUser) {
						String validityResultString = getValidityStringFormated(validityResultRes);
						mUsername.setError(validityResultString);
					} else {
						// Clears an error shown earlier once the field passes.
						mUsername.setError(null);
					}
				}

			}
		});

		mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				switchToAllFromZero();

				if(!hasFocus) {

					RegistrationParameters params = getRegistrationParams(false);
					boolean isValidPassword = isValidPassword(params.password, false);
					if (!isValidPassword) {
						mPassword.setError(getString(R.string.registration_password_bad));
					} else {
						mPassword.setError(null);
					}
				}
			}
		});

		// The confirmation and email listeners do not switch the layout; their rows are visible
		// only in the full layout.
		mPasswordConf.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {

					RegistrationParameters params = getRegistrationParams(false);
					// Compares against the current password text, so changing the password later
					// does not update this error until the confirmation loses focus again.
					boolean arePasswordMatching = arePasswordsMatching(params.password, params.passwordConf);
					if (!arePasswordMatching) {
						mPasswordConf.setError(getString(R.string.registration_password_not_match));
					} else {
						mPasswordConf.setError(null);
					}
				}
			}
		});

		mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {

					RegistrationParameters params = getRegistrationParams(false);
					boolean isValidEmail = isValidEmail(params.email);
					if (!isValidEmail) {
						mEmail.setError(getString(R.string.registration_invalid_email));
					} else {
						mEmail.setError(null);
					}
				}
			}
		});
	}

	/**
	 * getText().toString() gives an empty string for an empty field, never null. With validate
	 * true, the full check runs with toasts and its result is stored; with false, this method does
	 * not set the validity flag.
	 */
	private RegistrationParameters getRegistrationParams(boolean validate) {

		String user = mUsername.getText().toString();
		String pass = mPassword.getText().toString();
		String passConf = mPasswordConf.getText().toString();
		String email = mEmail.getText().toString();

		RegistrationParameters params = new RegistrationParameters(user, pass, passConf, email);


		if(validate) {
			boolean isValid = areRegistrationParamsValid(params, true);
			params.setValidity(isValid);
		}

		return params;
	}

	private void setEmailEditTextDoneAction() {
		mEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Send, Done and Go act as a tap on the next button and return true to consume the
				// action; any other action returns false and gets the default handling.
				boolean isActionHandeled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO) {

					mNextBtn.performClick();
					isActionHandeled = true;					
				}

				return isActionHandeled;
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (IOnRegistrationBtnListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IOnRegistrationBtnListener");
		}
	}
	
	/**
	 * The checks short-circuit in the order user, password, confirmation, email, so at most one
	 * toast appears. For example, a bad username and a bad email show only the username message.
	 */
	protected boolean areRegistrationParamsValid(RegistrationParameters params, boolean showToastError) {
		return isValidUser(params.user, showToastError) && 
				isValidPassword(params.password, showToastError) && 
				arePasswordsMatching(params.password, params.passwordConf, showToastError) && 
				isValidEmail(params.email, showToastError);
	}

	private void showInvalidToast(String message) {
		Toast tost = Toast.makeText(mActivity, message, Toast.LENGTH_LONG);
		tost.show();
	}

	/**
	 * Wraps the one-argument check and adds an optional toast whose text matches the inline email
	 * error.
	 */
	private boolean isValidEmail(String email, boolean showToastError) {
		boolean isValid;
		if(isValidEmail(email)) {
			isValid = true;
		} else {
			isValid = false;
			if(showToastError) {
				showInvalidToast(getString(R.string.registration_invalid_email));
			}

		}
		return isValid;
	}

	private boolean isValidEmail(String email) {
		return EmailValidator.isValidEmail(email);
	}

	/**
	 * The password rule comes from VippieUserUtil.isValidPassword; the toast text is the same as
	 * the inline password error.
	 */
	private boolean isValidPassword(String pass, boolean showToastError) {
		boolean isValid;
		if (VippieUserUtil.isValidPassword(pass)) {
			isValid = true;
		} else {
			isValid = false;
			if(showToastError) {
				String invalidHintText = getString(R.string.registration_password_bad);
				showInvalidToast(invalidHintText);
			}
		}
		return isValid;
	}


	private boolean arePasswordsMatching(String pass, String passConf, boolean showToastError) {
		boolean isMatching;
		if(arePasswordsMatching(pass, passConf)) {
			isMatching = true;
		} else {
			isMatching = false;
			if(showToastError) {
				showInvalidToast(getString(R.string.registration_password_not_match));			
			}
		}
		return isMatching;
	}

	/**
	 * An exact, case-sensitive comparison; two empty strings match, so an empty password is
	 * rejected only by the password rule.
	 */
	private boolean arePasswordsMatching(String pass, String passConf) {
		return pass.equals(passConf);
	}

	/**
	 * Uses the same resource-id test as the focus listener, formatting the toast through
	 * getValidityStringFormated.
	 */
	private boolean isValidUser(String username, boolean showToastError) {
		boolean isValid;

		int vippieIdValidityResource = isVippieIdValid(username);
		if(vippieIdValidityResource == R.string.set_username_msg_username_correct) {
			isValid = true;
		} else {
			isValid = false;
			if(showToastError) {
				String invalidHintText = getValidityStringFormated(vippieIdValidityResource);
				showInvalidToast(invalidHintText);
			}
		}

		return isValid;
	}

	/**
	 * Wrapper for VippieUserUtil.isVippieIdValidWithExplain(...).
	 * @param userName user name for validation
	 * @return R.string.set_username_msg_username_correct if user name is correct, otherwise res id of the string explaining why it is incorrect.
	 */
	public static int isVippieIdValid(String userName) {
		return VippieUserUtil.isVippieIdValidWithExplain(userName);
	}

	/**
	 * No-op: a picked country is ignored, although the spinner row is shown in the full layout.
	 */
	@Override
	protected void onCountryPicked(int position, String countryCode) {
	}

	protected void startRegisterByNumber() {
		Intent intent = new Intent(mActivity, unique.packagename.registration.number.RegistrationFragment.class);
		startActivity(intent);

		// The host activity is finished right after the new one is started, so it does not stay
		// beneath it.
		mActivity.finish();
	}
	

	/**
	 * Both arguments are ignored; the only effect is finishing the host activity.
	 */
	protected void startLoginByVippie(String login, String password) {
		mActivity.finish();	
    }
	
	private void setupRegistrationHandler(View view) {

		// The handler carries out the sign-up and reports each outcome through this provider; it
		// needs mActivity, which is read after the fragment has been attached.
		ISignUpByUsernameStateProvider stateProvider = createStateProvider();
		mRegistrationHandler = new SignUpByUsernameHandler(mActivity, stateProvider);


	}

	private ISignUpByUsernameStateProvider createStateProvider() {
		ISignUpByUsernameStateProvider stateProvider = new ISignUpByUsernameStateProvider() {

			// Shared by onStart and onEnd: onStart keeps the dialog it shows, and onEnd cancels it
			// and clears the reference.
			private ProgressDialog mProgress;

			// This callback, onUnknownError, onBadlyDeactivatedAccount, onNotActivated and
			// onTooManyDevices have empty bodies, so those outcomes give no feedback on this
			// screen.
			@Override
			public void seServerInternalError() {
			}

			@Override
			public void onUnknownError() {
			}

			@Override
			public void onConnectionError() {
				// UI work in these callbacks is posted through mHandler with a tag that names the
				// callback, instead of touching views inside the callback itself.
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						Toast toast = Toast.makeText(mActivity, getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG);
						toast.show();
					}
				}, "onConnectionError");

			}

			@Override
			public void onBadlyDeactivatedAccount() {
			}

			@Override
			public void onAccount(String login, String password ,String vippieId, RegistrationNumber registrationNumber) {

				// Unlike the other callbacks, this one calls showAccountActivated directly,
				// without posting through mHandler.
				showAccountActivated(login, password, vippieId, registrationNumber);
			}

			@Override
			public void onWrongUserPass() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						Toast toast = Toast.makeText(mActivity, getText(R.string.registration_wrong_user_pass), Toast.LENGTH_LONG);
						toast.show();
					}
				}, "onWrongUserPass");

			}

			@Override
			public void onUsedVippieId(String vippieId) {

				mHandler.post(new Runnable() {
					@Override
					public void run() {

						// The used-id message is formatted with the app name.
						String text = getString(R.string.registration_used_vippie_id, getString(R.string.app_name));
						Toast toast = Toast.makeText(mActivity, text, Toast.LENGTH_LONG);
						toast.show();
					}
				}, "onUsedVippieId");		
			}

			@Override
			public void onUsedEmail(String email) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						Toast toast = Toast.makeText(mActivity, getText(R.string.registration_used_email), Toast.LENGTH_LONG);
						toast.show();
					}
				}, "onUsedEmail");
			}

			@Override
			public void onWrongEmail(String email) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						Toast toast = Toast.makeText(mActivity, getText(R.string.registration_incorrect_email), Toast.LENGTH_LONG);
						toast.show();
					}
				}, "onWrongEmail");

			}

			@Override
			public void onWaitingForActivation(final RegistrationParameters registrationParameters, RegistrationNumber registrationNumber) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only the user and password are passed on; the RegistrationNumber
						// argument is not used here.
						showAccountActivationInProgress(registrationParameters.user, registrationParameters.password);					
					}
				}, "onWaitingForActivation");

			}

			@Override
			public void onNotActivated() {
			}

			@Override
			public void onEnd() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Cancels only when a dialog exists and is still showing; resetting the
						// reference to null lets a later onStart store a new one.
						if (mProgress != null && mProgress.isShowing()) {
							mProgress.cancel();
						}
						mProgress = null;						
					}
				}, "onEnd");

			}

			@Override
			public void onStart() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// ProgressDialog.show creates and displays the dialog in one call; the
						// reference is kept so onEnd can close it.
						ProgressDialog progress = ProgressDialog.show(mActivity,
								getText(R.string.profile_progress_title),

								getText(R.string.registration_loging_in));

						mProgress = progress;
					}
				}, "onStart");	

			}

			@Override
			public void onTooManyDevices() {
			}
		};
		return stateProvider;
	}

	/* (non-Javadoc)
	 * @see unique.packagename.registration.BaseRegistrationFragment#provideActivatedAccountText()
	 */
	@Override
	protected String provideActivatedAccountText() {
		// Replaces the base class's activated-account text with the logged-in message.
		return getString(R.string.registration_logged_in);
	}
	
	protected void showAccountActivationInProgress(final String login, final String password) {

		// Both buttons lead to startLoginByVippie, which only finishes the activity; the positive
		// button also dismisses the dialog. The window is widened to full width after show(), once
		// the dialog has a window.
		RegistrationDialogProvider.getAccountActivationInProgressDialog(mActivity,
				new RegistrationDialogProvider.DialogListener() {

					@Override
					public void onPositive(DialogInterface dialog, Object... params) {
						startLoginByVippie(login, password);
						dialog.dismiss();				
					}

					@Override
					public void onNegative(DialogInterface dialog) {
						startLoginByVippie(login, password);
					}
				}).show().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Empty, so the call in onResume has no effect.
	 */
	private void setupNumberBtnVisibility() {
	}

	private void hideNumberComponents() {
	}

	@Override
	public String getName(Context context) {
		// Returns null for any context.
		return null;
	}

	/**
	 * The app name is passed as both format arguments, so messages with one or two placeholders
	 * are filled with it; String.format ignores unused arguments.
	 */
	protected String getValidityStringFormated(int validityResultRes) {
		String name = getString(R.string.app_name);
		String validityResultString = getString(validityResultRes, name, name);
		return validityResultString;
	}

	/**
	 * Acts only while the state is ZERO: it asks for the ALL layout and passes REGISTRATION_EMAIL
	 * to the host's onRegistrationZeroStep.
	 */
	private void switchToAllFromZero() {
		if(mRegistrationStateHandler.getRegistrationState() == RegistrationActivityStateHandler.REGISTRATION_STATE_ZERO) {
			mRegistrationStateHandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_ALL);
			mCallback.onRegistrationZeroStep(SingleActivityRegistration.REGISTRATION_EMAIL);
		}
	}

	/**
	 * Holds the layout state and a working flag, which open() sets and close() clears.
	 */
	private class RegistrationActivityStateHandler {
		public static final int REGISTRATION_STATE_ALL = 1;
		public static final int REGISTRATION_STATE_ZERO = 3;	

		private boolean mWorking = false;
		private int mRegistrationState = REGISTRATION_STATE_ZERO;

		public void open() {
			mWorking = true;
		}

		public void close() {
			mWorking = false;
		}

		public int getRegistrationState() {
			return mRegistrationState;
		}

		/**
		 * While the handler is closed the call is dropped entirely, state included. A value other
		 * than the two constants is stored but changes no visibility.
		 */
		public void setRegistrationState(int state) {
			if(mWorking) {
				mRegistrationState = state;
				switch(state) {
				// Full layout: every input row, the country spinner row and the next button are
				// shown; the terms section and the email-activation label are hidden.
				case REGISTRATION_STATE_ALL:

					mSpinnerRow.setVisibility(View.VISIBLE);
					mUsernameRow.setVisibility(View.VISIBLE);
					mPasswordRow.setVisibility(View.VISIBLE);
					mPasswordConfRow.setVisibility(View.VISIBLE);
					mEmailRow.setVisibility(View.VISIBLE);
					mNextBtn.setVisibility(View.VISIBLE);				
					mTermsSection.setVisibility(View.GONE);
					email.setVisibility(View.GONE);

					break;
				// Zero layout: only the username and password rows stay visible, and the next
				// button is hidden, so nothing can be submitted until the switch to the full
				// layout.
				case REGISTRATION_STATE_ZERO:

					mSpinnerRow.setVisibility(View.GONE);
					mUsernameRow.setVisibility(View.VISIBLE);				
					mPasswordRow.setVisibility(View.VISIBLE);
					mPasswordConfRow.setVisibility(View.GONE);
					mEmailRow.setVisibility(View.GONE);
					mNextBtn.setVisibility(View.GONE);	
					mTermsSection.setVisibility(View.GONE);
					email.setVisibility(View.GONE);

					break;
				}				
			}
		}
	}

}
