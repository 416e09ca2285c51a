/*
 * Runs a login screen where the user enters either an email with a password or a digits-only phone
 * number. onCreateView binds the views, builds a username login handler and a number login
 * handler, opens the inner state handler and then fills the fields from intent extras; the state
 * handler decides which rows are visible and ignores calls until it is opened. The login button
 * and the keyboard actions run field validation and then logIn, which picks the number handler
 * when the cleaned username is all digits and the username handler otherwise. Each handler reports
 * back through a state provider whose callbacks post UI work through mHandler: mostly dismissing
 * the progress dialog logIn showed, and sometimes showing a toast or error, or starting number
 * registration. While no account exists, onResume also sends the "code" parameter of the intent's
 * data URI to the server in a background POST.
 */
package unique.packagename.registration.id;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.http.FastPostHttp;
import unique.packagename.registration.BaseRegistrationFragment;
import unique.packagename.registration.ChooseLocationCountryAdapter;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.registration.RegistrationDialogProvider;
import unique.packagename.registration.fragment.IOnLoginBtnListener;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.signup.action.ISignUpByNumberStateProvider;
import unique.packagename.registration.signup.action.ISignUpByUsernameStateProvider;
import unique.packagename.registration.signup.action.SignUpByNumberHandler;
import unique.packagename.registration.signup.action.SignUpByUsernameHandler;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.registration.signup.data.RegistrationParameters;
import unique.packagename.util.EmailValidator;
import unique.packagename.util.StringUtils;
import unique.packagename.widget.DefocusableEditText;

/**
 * The fragment shows one of three layouts through LoginActivityStateHandler. Subclasses can change
 * the target step, the password row rule and the handler itself through
 * getFragmentSwitchFinalStep, isNumberFragment and getStateHandler.
 */
@Deprecated
public class LoginFragment extends BaseRegistrationFragment {
	
	/**
	 * Intent extra keys read by setUserFromIntent to prefill the username, the password and the
	 * spinner position.
	 */
	public static final String USER_ID = "user_id";
	public static final String USER_PASSWROD = "user_password";
	public static final String COUNTRY_POSITION = "country_position";
	

	
	private IOnLoginBtnListener mCallback;
	private TextView mLostPass;
	private LinearLayout mLoginBtn;
	private DefocusableEditText mUsername;
	private DefocusableEditText mPassword;
	private ImageView mLoginMailIcon;
	private ImageView mLoginPasswordIcon;
	private TableRow mPasswordRow;
	private TextView mCc;
	private SignUpByNumberHandler mNumberLoginHandler;
	/**
	 * Set only by the number branch of logIn and read later by onSmsPending, so it holds the
	 * number of the most recent number login.
	 */
	private RegistrationNumber mRegistrationNumber = null;
	private SignUpByUsernameHandler mSignUpByUsernameHandler;
	/**
	 * Built during construction through the overridable getStateHandler, so a subclass supplies
	 * its own handler before onCreateView uses it.
	 */
	private LoginActivityStateHandler mStateHandler = getStateHandler();
	/**
	 * Path handed to the servers provider's createUri to build the activation POST address.
	 */
	protected static final String AUTHORISATION_LINK = "/aa.ashx";
	/**
	 * Name of the query parameter read from the activation URI.
	 */
	public static final String HTTP_QUERY_CODE = "code"; 
	/**
	 * Compared as text: activation counts as successful only when the whole response body is the
	 * string "200".
	 */
	private static final int CODE_OK = 200;
	
	

    public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.registration_activity_id_login;
	}

	
	@Override
	protected void initCountriesSpiner() {
		mCountriesAdapter = new ChooseLocationCountryAdapter(mActivity);
		mCountriesSpinner.setAdapter(mCountriesAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Views must be bound before the state handler runs, because setRegistrationState changes
		// the visibility of mCc, the icons, the password row and the lost-password link found
		// here.
		setupLoginComponent(view);
		setupLoginHandler();
		setupNumberLoginHandler();
		// open must come before setRegistrationState; until then every state change is dropped
		// without effect, including the ZERO state on the next line.
		mStateHandler.open();
		mStateHandler.setRegistrationState(LoginActivityStateHandler.LOGIN_STATE_ZERO);
		// Runs after the handler is open, so a COUNTRY_POSITION extra can switch the layout to the
		// final step.
		setUserFromIntent(mActivity.getIntent());
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume while no account exists, so the same data URI is posted again each
		// time the fragment comes back.
		if (!Authenticator.hasAccount(getActivity())) {
			handleRegistrationURL(mActivity.getIntent());
		}
	}
	
	
	private void handleRegistrationURL(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null) {
			// A URI without this parameter gives a null pin, which is still posted.
			String pin = uri.getQueryParameter(HTTP_QUERY_CODE);
			makeHttpPostAuthorisation(pin);
		}
	}
	
	/**
	 * The POST runs on its own thread. If the request throws, response stays null, which
	 * handleActivationResponse reports as a server error.
	 */
	private void makeHttpPostAuthorisation(final String pin) {
		Thread thread = new Thread() {
			
			@Override
        	public void run() {
				String response = null;
				List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(2);
				// The pin travels as the form field "ac", the only pair in the list.
				urlParameters.add(new BasicNameValuePair("ac", pin));
				FastPostHttp httpPoster = new FastPostHttp();
				try {
					response = httpPoster.request(urlParameters,
							VippieApplication.getWAServersProvider().createUri(AUTHORISATION_LINK));
				} catch (Exception e) {
					Log.e("Error during activating account ", e);
				}
				// Called on the worker thread; handleActivationResponse hands the toast to
				// mHandler.
				handleActivationResponse(response);
				Log.d("Response: " + response);
			}
		};
		thread.start();
	}
	
	/**
	 * Shows one of two toasts for the activation result. For example, a body of "200" gives the
	 * activated message, while null, "", "OK" or "200 " give the server error message.
	 */
	private void handleActivationResponse(final String response) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (StringUtils.isNullOrEmpty(response)
						|| !response.equals(String.valueOf(CODE_OK))) {
					Toast.makeText(mActivity, getString(R.string.regstate_server_error), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(mActivity,
							getString(R.string.registration_activated_with_link), Toast.LENGTH_SHORT)
							.show();
				}

			}
			
		}, "handleActivationResponse");
	}

	/**
	 * Binds the login views and wires their listeners. Focus changes, clicks and editor actions
	 * move the layout to getFragmentSwitchFinalStep, the button and keyboard actions funnel into
	 * one validated login, and edits clear the error markers.
	 */
	private void setupLoginComponent(View view) {
		
		mUsername = (DefocusableEditText) view.findViewById(R.id.registration_user_login);
		mPassword = (DefocusableEditText) view.findViewById(R.id.registration_vippie_pass_value);
		
		mLoginBtn = (LinearLayout) view.findViewById(R.id.registration_vippie_pass_button);
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				String user = mUsername.getText().toString();
				String pass = mPassword.getText().toString();
				
				// Nothing is sent when validation fails; by then the validators have already
				// placed their error markers.
				if (checkFieldsValidity()) {
					logIn(user, pass);
				}
			}
		});
		
		mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus loss the text decides the check: digits-only text picks a country,
				// other non-empty text gets the email check, and empty text gets no marker until
				// the login click.
				if (!hasFocus && isPhoneNumberAsUserName()) {
					checkNumberCountry();
				}
				if (!hasFocus && !StringUtils.isNullOrEmpty(mUsername.getText().toString()) && !isPhoneNumberAsUserName()) {
					validateUsernameField();
				}
				// Gaining focus in either field shows the final step layout, which in this class
				// is LOGIN_STATE_PASS with the password row visible.
				if(v.hasFocus()) {
					switchToAllFromZero();
				}
				
			}

			
		});
		
		mUsername.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mStateHandler.setRegistrationState(getFragmentSwitchFinalStep());
			}
		});
		
		mPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mStateHandler.setRegistrationState(getFragmentSwitchFinalStep());
			}
		});
		
		mUsername.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
                // NEXT submits only in LOGIN_STATE_NUMBER; returning false otherwise leaves the
                // keyboard's default NEXT handling in place.
                if (actionId == EditorInfo.IME_ACTION_NEXT && canPerformNoPassLogin()) {
                	mLoginBtn.performClick();
                	handled = true;
                }
                return handled;
			}
		});
		
		TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both markers clear on any edit to either field, so the paired wrong user/pass
				// errors vanish together.
				mUsername.setError(null);
				mPassword.setError(null);
			}
		};
		
		mUsername.addTextChangedListener(watcher);
		mPassword.addTextChangedListener(watcher);
		
		mPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// An empty password gets its marker as soon as focus leaves, before any login
					// attempt.
					validatePasswordField();
				}
				if (v.hasFocus()) {
					switchToAllFromZero();
				}
			}
		});
		
		mLostPass = (TextView) view.findViewById(R.id.registration_login_password_lost);
		mLostPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Open the forgot-password link in the browser
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.login_forgot_pass_link)));
				startActivity(intent);
			}
		});
		
		// Also hidden in every layout the state handler sets.
		mTermsSection.setVisibility(View.GONE);
		
		setLoginEditTextDoneAction();
		
		mPasswordRow = (TableRow) view.findViewById(R.id.login_password);
		mCc = (TextView) view.findViewById(R.id.registration_country_code_value);
		mLoginMailIcon = (ImageView) view.findViewById(R.id.login_mail_icon);
		mLoginPasswordIcon = (ImageView) view.findViewById(R.id.login_password_icon);
		
		// The button does nothing when the host is any other activity.
		View provisioningBtn = view.findViewById(R.id.button_provisioning);
		provisioningBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getActivity() instanceof SingleActivityLogin) {
					((SingleActivityLogin) getActivity()).showProvisioningFragment();
				}
			}
		});
	}
	
	protected boolean checkFieldsValidity() {
		// Both validators run before combining, so both fields get their error markers in one
		// click. A digits-only username is a number and skips the email validator.
		boolean usernameValid = isPhoneNumberAsUserName() || validateUsernameField();
		boolean passValid = validatePasswordField();

		// The password may be empty only when the username is digits only. A digits-only username
		// skips the email check.
		return (passValid || isPhoneNumberAsUserName()) && usernameValid;
	}

	/**
	 * Returns false and marks the field when it is empty; otherwise it returns true and leaves the
	 * marker alone.
	 */
	private boolean validatePasswordField() {
		if (StringUtils.isNullOrEmpty(mPassword.getText().toString())) {
			mPassword.setError(getString(R.string.registration_cant_leave));
			return false;
		}
		return true;
	}

	/**
	 * Returns true without touching the marker when the text is a valid email. Otherwise it marks
	 * the field with the empty message or the bad email message and returns false.
	 */
	private boolean validateUsernameField() {
		if (EmailValidator.isValidEmail(mUsername.getText().toString())) {
			return true;
		}
		if (TextUtils.isEmpty(mUsername.getText().toString())) {
			mUsername.setError(getString(R.string.registration_cant_leave));
		} else {
			mUsername.setError((getString(R.string.registration_email_incorect)));
		}
		return false;
	}

	private boolean isUsernameValueValid() {
		// isVippieIdValid answers with a string resource id, so a valid id is one whose answer is
		// the "username correct" message.
		return RegistrationFragment.isVippieIdValid(mUsername.getText().toString()) == R.string.set_username_msg_username_correct;
	}

	private boolean isNumberValueValid() {
		// Delegates the length check to the number registration fragment.
		return unique.packagename.registration.number.RegistrationFragment.isNumberProperLength(mUsername.getText().toString());
	}

	/**
	 * Shows the progress dialog stored in mProgress; the state provider callbacks dismiss it
	 * through cancelProgressDialog. The password is used only in the username branch; a number
	 * login sends just the normalized number with the spinner's country.
	 */
	private void logIn(String user, String pass) {
		String cc = getChosenCountryPrefix();
		String iso = getChosenCountryIso();
		boolean phoneNumberAsUsername = isPhoneNumberAsUserName();
		
		mProgress = ProgressDialog.show(mActivity, getText(R.string.profile_progress_title), getText(R.string.registration_loging_in));

		if (phoneNumberAsUsername) {
			// Normalizes the raw text against the chosen prefix and keeps the result in
			// mRegistrationNumber for onSmsPending.
			String normalizedRawNumber = unique.packagename.registration.number.RegistrationFragment.normalizeRawNumber(user, cc);
			mRegistrationNumber = new RegistrationNumber(iso, cc, normalizedRawNumber);
			mNumberLoginHandler.sendLoginRequest(mRegistrationNumber);
		} else {
			// Username logins still carry the chosen country, built here without a number.
			RegistrationNumber registrationNumber = new RegistrationNumber(iso, cc);
			mSignUpByUsernameHandler.loginWithVippieIdFP(getActivity(), user, pass, registrationNumber);
		}
	}
	
	/**
	 * Disables and hides the country picker and hides the lost-password link; the other rows keep
	 * their current visibility.
	 */
	public void resetToStartView() {
		mCountriesSpinner.setEnabled(false);
		mLostPass.setVisibility(View.GONE);
		mCountriesSpinnerFrame.setVisibility(View.GONE);
	}
	
	/**
	 * Send, Done and Go on the password keyboard all trigger the same click as the login button,
	 * so validation still runs first; other actions are left unhandled.
	 */
	private void setLoginEditTextDoneAction() {
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_SEND ||
	                    actionId == EditorInfo.IME_ACTION_DONE ||
	                    actionId == EditorInfo.IME_ACTION_GO) {
	            	mLoginBtn.performClick();
	            	handled = true;
	            }
	            return handled;
	        }
	    });
	}
	
	private boolean isPhoneNumberAsUserName() {
		String cleaned = cleanString(getUsernameFromEt());
		return cleaned.matches("\\d+");
	}
	
	private String cleanString(String searchText) {
		// Keeps only ASCII letters, digits, dots, asterisks and underscores; spaces, dashes, plus
		// signs and @ are removed.
		return searchText.replaceAll("[^a-zA-Z0-9.*_]", "");
	}
	
	/**
	 * When the base class lookup returns null the spinner keeps its current choice; otherwise the
	 * spinner jumps to the country's position found by its ISO code.
	 */
	private void checkNumberCountry() {
		PhoneNumberUtil.Country country = checkNumberCountry(getUsernameFromEt());
		if (country != null) {
			mCountriesSpinner.setSelection(findCountryPosByIso(country.getIso()), true);
		}
	}
	
	private String getUsernameFromEt() {
		return mUsername.getText().toString();
	}

	/**
	 * Prefills the form from the launch intent. A COUNTRY_POSITION extra selects that spinner
	 * position and switches to the final step layout; without it, the base class default spinner
	 * setup runs. User and password are written only when present and non-empty; otherwise the
	 * existing field text stays.
	 */
	@SuppressLint("NewApi")
	public void setUserFromIntent(Intent intent) {
		String user = intent.getStringExtra(USER_ID);
		String password = intent.getStringExtra(USER_PASSWROD);
		
		if (intent.hasExtra(COUNTRY_POSITION)){
			mCurrentPosition = intent.getIntExtra(COUNTRY_POSITION, 0);
			mCountriesSpinner.setSelection(mCurrentPosition);
			switchToAllFromZero();
		} else {
			setupCountriesSpiner();
		}
		
		if (!StringUtils.isNullOrEmpty(user)) {
			mUsername.setText(user);
		}
		if(!StringUtils.isNullOrEmpty(password)) {
			mPassword.setText(password);
		}
	}
	private void setupLoginHandler() {
		ISignUpByUsernameStateProvider stateProvider = createLoginStateProvider();
		mSignUpByUsernameHandler = new SignUpByUsernameHandler(mActivity, stateProvider);
	}
	
	/**
	 * Every callback except onStart posts a task that dismisses the progress dialog.
	 * onConnectionError, onTooManyDevices and onNotActivated add a toast, onWrongUserPass marks
	 * both fields, and onAccount opens the existing account dialog.
	 */
	private ISignUpByUsernameStateProvider createLoginStateProvider() {
		return new ISignUpByUsernameStateProvider() {

			@Override
			public void seServerInternalError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				}, "seServerInternalError");
			}

			@Override
			public void onUnknownError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				}, "onUnknownError");
			}

			@Override
			public void onConnectionError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast toast = Toast.makeText(mActivity, getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG);
						toast.show();
					}
				}, "onConnectionError");
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onWrongUserPass() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Both fields get the same marker and focus returns to the username; the
						// shared text watcher clears both on the next edit.
						cancelProgressDialog();
						mUsername.setError(getString(R.string.registration_wrong_user_pass));
						mPassword.setError(getString(R.string.registration_wrong_user_pass));
						mUsername.requestFocus();
						
					}
				}, "onWrongUserPass");
			}

			@Override
			public void onWaitingForActivation(final RegistrationParameters registrationParameters, final RegistrationNumber registrationNumber) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				}, "onWaitingForActivation");
			}

			@Override
			public void onEnd() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				}, "onEnd");
			}

			@Override
			public void onUsedVippieId(String username) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				}, "onUsedVippieId");
			}

			@Override
			public void onUsedEmail(String email) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				}, "onUsedEmail");
			}

			@Override
			public void onWrongEmail(String email) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				}, "onWrongEmail");
			}

			@Override
			public void onAccount(final String login, final String password, final String vippieId, final RegistrationNumber registrationNumber) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						// The base class dialog receives the login, password and id that the
						// handler returned.
						showExistingAccountDialog(login, password, vippieId, registrationNumber);
					}
				}, "onAccount");
			}

			@Override
			public void onBadlyDeactivatedAccount() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				}, "onBadlyDeactivatedAccount");
			}

			@Override
			public void onTooManyDevices() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						// The app name fills the placeholder in the too-many-devices message.
						Toast toast = Toast.makeText(mActivity,
								getString(R.string.registration_too_many_devices, getString(R.string.app_name)), Toast.LENGTH_LONG);
								toast.show();
					}
				}, "onTooManyDevices");
			}

			@Override
			public void onNotActivated() {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						cancelProgressDialog();
						Toast toast = Toast.makeText(mActivity, getText(R.string.registration_not_activated), Toast.LENGTH_LONG);
						toast.show();
					}
				}, "onNotActivated");
				
			}
		};
	}
	
	@Override
	public void onDestroyView() {
		// The number handler is opened again in each onCreateView.
		mNumberLoginHandler.close();
		super.onDestroyView();
	}

	private void setupNumberLoginHandler() {
		ISignUpByNumberStateProvider stateProvider = createNumberLoginStateProvider();
		mNumberLoginHandler = new SignUpByNumberHandler(mActivity, stateProvider);
		// Opened with the base class device id; onDestroyView closes it.
		mNumberLoginHandler.open(mDeviceId);
	}
	
	/**
	 * Closes the progress dialog that logIn shows, for number-login replies with nothing else to
	 * show.
	 */
	private void postCancelProgressDialog(String name) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				cancelProgressDialog();
			}
		}, name);
	}

	/**
	 * Callbacks with empty bodies leave the progress dialog as it is. onConnectionError and
	 * onBadlyDeactivatedAccount add a toast, onAccountAlreadyExists opens the existing account
	 * dialog with an empty id, and onSmsPending and onNoAccountForNumber lead to number
	 * registration.
	 */
	private ISignUpByNumberStateProvider createNumberLoginStateProvider() {
		return new ISignUpByNumberStateProvider() {

			@Override
			public void onRegistrationStepOneResponse() {

			}

			@Override
			public void onRedistrationStepTwoResponse() {

			}

			@Override
			public void onSmsState(final Boolean sent, final RegistrationNumber registrationNumber) {

			}

			@Override
			public void seServerInternalError() {
				postCancelProgressDialog("seServerInternalError");
			}

			@Override
			public void onUnknownError() {
				postCancelProgressDialog("onUnknownError");
			}

			@Override
			public void onConnectionError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast toast = Toast.makeText(mActivity, getText(R.string.registration_problem_with_internet_connection), Toast.LENGTH_LONG);
						toast.show();
					}
				}, "onConnectionError");
			}

			@Override
			public void onCallbackStarted() {
				postCancelProgressDialog("onCallbackStarted");
			}

			@Override
			public void onCallbackUsed(RegistrationNumber registrationNumber) {

			}

			@Override
			public void onWrongNumberSmsSentError() {
				postCancelProgressDialog("onWrongNumberSmsSentError");
			}

			@Override
			public void onBadlyDeactivatedAccount() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						Toast tost = Toast.makeText(mActivity, "Badly deactivated account error", Toast.LENGTH_LONG);
						tost.show();
					}
				}, "onConnectionError");
			}

			@Override
			public void onTooManySmsRequests(RegistrationNumber registrationNumber) {
				postCancelProgressDialog("onTooManySmsRequests");
			}

			@Override
			public void onBlacklistedNumberSmsSentError(RegistrationNumber registrationNumber) {
				postCancelProgressDialog("onBlacklistedNumberSmsSentError");
			}

			@Override
			public void onSmsPending(RegistrationNumber registrationNumber) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
					}
				}, "onSmsPending");
				// Started right after the dismissal is posted, without waiting for it. It is
				// filled from mRegistrationNumber rather than from the argument, so it depends on
				// logIn having stored the number.
				Intent intent = new Intent(mActivity, SingleActivityRegistration.class);
				intent = SingleActivityRegistration.setTotalSingleTypeExtra(intent, SingleActivityRegistration.REGISTRATION_NUMBER);
				intent = unique.packagename.registration.number.RegistrationFragment.setPredefinedNumberExtra(intent, mRegistrationNumber);
				// Opens the number registration screen at predefined state 2.
				intent = unique.packagename.registration.number.RegistrationFragment.setPredefinedStateExtra(intent, 2);
				mActivity.startActivity(intent);
				// finishAffinity closes this activity and the ones below it in the same task, so
				// back does not return to the login screen.
				ActivityCompat.finishAffinity(mActivity);
			}

			@Override
			public void onTooManyAuthorizationAttempts() {

			}

			@Override
			public void onWrongAuthorizationCode() {

			}

			@Override
			public void onApiErrorSmsSentError() {
				postCancelProgressDialog("onApiErrorSmsSentError");
			}

			@Override
			public void onFeedbackSent(boolean success) {

			}

			@Override
			public void onAlreadyAssignedNumberError() {
				postCancelProgressDialog("onAlreadyAssignedNumberError");
			}

			@Override
			public void onAlreadyExistNumberError() {
				postCancelProgressDialog("onAlreadyExistNumberError");
			}

			@Override
			public void onAccountAlreadyExists(final String username, final String pass,
					final RegistrationNumber registrationNumber) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						showExistingAccountDialog(username, pass, "", registrationNumber);
					}
				}, "onConnectionError");
			}

			@Override
			public void onAccountActivated(String vippieId, String number, RegistrationNumber registrationNumber) {

			}

			@Override
			public void onNoAccountForNumber(final RegistrationNumber registrationNumber) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelProgressDialog();
						// The dialog shows the number with a leading plus. Confirming opens number
						// registration with that number and no preset state, and cancelling keeps
						// the login screen. The window is widened to the screen width after show.
						RegistrationDialogProvider.getNotRegisteredNumberDialog(mActivity, "+" + registrationNumber.preparedNumber, new RegistrationDialogProvider.DialogListener() {
							@SuppressLint("NewApi")
							@Override
							public void onPositive(DialogInterface dialog, Object... data) {
								Intent intent = new Intent(mActivity, SingleActivityRegistration.class);
								intent = SingleActivityRegistration.setTotalSingleTypeExtra(intent, SingleActivityRegistration.REGISTRATION_NUMBER);
								intent = unique.packagename.registration.number.RegistrationFragment.setPredefinedNumberExtra(intent, registrationNumber);
								mActivity.startActivity(intent);
								ActivityCompat.finishAffinity(mActivity);
							}

							@Override
							public void onNegative(DialogInterface dialog) {
								
							}
						}).show().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
				}, "onNoAccountError");
			}

			@Override
			public void onAccountActivationError() {

			}
		};
	}
	
	@Override
	protected String provideExistingAccountText() {
		return getString(R.string.registration_logged_in);
	}

	@Override
	protected void onCountryPicked(int position, String cc) {
		// Skipped while mCc is not yet bound; for cc "48" the label reads "+48".
		if (mCc != null) {
			mCc.setText("+" + cc);
		}
	}
	
	/**
	 * Moves to the step returned by getFragmentSwitchFinalStep, which is LOGIN_STATE_PASS in this
	 * class.
	 */
	private void switchToAllFromZero() {
		mStateHandler.setRegistrationState(getFragmentSwitchFinalStep());
	}
	
	/**
	 * Hook for subclasses; when it returns true, the ZERO layout hides the password row.
	 */
	protected boolean isNumberFragment() {
		return false;
	}
	/**
	 * Hook for subclasses: the state shown when a field is focused or clicked, or when a
	 * COUNTRY_POSITION extra arrives.
	 */
	protected int getFragmentSwitchFinalStep() {
		return LoginActivityStateHandler.LOGIN_STATE_PASS;
	}
	
	@Override
	public String getName(Context context) {
		return null;
	}
	
	/**
	 * True only in LOGIN_STATE_NUMBER, the one layout that hides the password row in every case.
	 */
	private boolean canPerformNoPassLogin() {
		return mStateHandler.getLoginState() == LoginActivityStateHandler.LOGIN_STATE_NUMBER;
	}
	
	/**
	 * Called from a field initializer while the fragment is being constructed, before
	 * onCreateView.
	 */
	protected LoginActivityStateHandler getStateHandler() {
		return new LoginActivityStateHandler(); 
	}

	
	/**
	 * Tracks the current login step and applies its row visibility. States 0, 2 and 3 are handled;
	 * any other value is stored but changes no view.
	 */
	protected class LoginActivityStateHandler {
		
		public static final int LOGIN_STATE_ZERO = 0;
		public static final int LOGIN_STATE_PASS = 2;
		public static final int LOGIN_STATE_NUMBER = 3;
		
		/**
		 * False until open is called; close sets it back, after which state changes are dropped
		 * again.
		 */
		private boolean mWorking = false;
		private int mLoginState = LOGIN_STATE_ZERO;
		
		public void open() {
			mWorking = true;
		}
		
		public void close() {
			mWorking = false;
		}
		
		public int getLoginState() {
			return mLoginState;
		}
		
		public void setRegistrationState(int state) {
			// A dropped call leaves mLoginState unchanged as well.
			if (!mWorking) {
				return;
			}
			mLoginState = state;
			
			switch (state) {
			case LOGIN_STATE_ZERO:
				mCc.setVisibility(View.GONE);
				mLoginMailIcon.setVisibility(View.VISIBLE);
				mLoginPasswordIcon.setVisibility(View.VISIBLE);
				mCountriesSpinnerFrame.setVisibility(View.GONE);
				// ZERO and PASS differ only here: for number fragments, ZERO hides the password
				// row.
				mPasswordRow.setVisibility(isNumberFragment() ? View.GONE : View.VISIBLE);
				mTermsSection.setVisibility(View.GONE);
				mLostPass.setVisibility(View.GONE);
				break;
			
			case LOGIN_STATE_PASS:
				mCc.setVisibility(View.GONE);
				mLoginMailIcon.setVisibility(View.VISIBLE);
				mLoginPasswordIcon.setVisibility(View.VISIBLE);
				mCountriesSpinnerFrame.setVisibility(View.GONE);
				mPasswordRow.setVisibility(View.VISIBLE);
				mTermsSection.setVisibility(View.GONE);
				mLostPass.setVisibility(View.GONE);
				break;
				
			case LOGIN_STATE_NUMBER:
				mCc.setVisibility(View.VISIBLE);
				mLoginMailIcon.setVisibility(View.GONE);
				mLoginPasswordIcon.setVisibility(View.GONE);
				// Rewrites the username with the base class number without its prefix before the
				// country picker is shown.
				setupPhoneNumber();
				mCountriesSpinnerFrame.setVisibility(View.VISIBLE);
				mPasswordRow.setVisibility(View.GONE);
				mTermsSection.setVisibility(View.GONE);
				mLostPass.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	/**
	 * setText fires the shared text watcher, which clears both error markers.
	 */
	private void setupPhoneNumber() {
		String number = getPhoneNumberWithoutCc();
		mUsername.setText(number);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Notifies the callback only when the fragment becomes visible and mCallback has been set.
		if (!hidden && mCallback != null) {
			mCallback.onHiddenChanged(IOnLoginBtnListener.Type.EMAIL);
		}
	}
	
}
