/*
 * Screen where the user enters a provisioning code, typed or taken from an SMS, and signs in with
 * it. attemptProvisioning checks the field and the network, then runs a ProvisioningAction through
 * ProvisioningAsyncTask. On OK, the returned credentials register an app account and trigger a
 * profile fetch. The listener for that fetch saves country, phone and display name, then opens
 * SynchronizationOptionsActivity and finishes this task's activities. An SMS receiver is active
 * between onResume and onPause, and an inbox scan in onCreateView can start provisioning at once.
 */
package unique.packagename.registration.provisioning;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.activation.ActivationCodeFromSms;
import unique.packagename.activation.ActivationCodeFromSmsBroadcastReceiver;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.fragment.IOnLoginBtnListener;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.Utils;

public class ProvisioningFragment extends VippieFragment {
	private static final String TAG = ProvisioningFragment.class.getSimpleName();
	private LinearLayout mLoginBtn;
	private EditText mProvisioningTxt;
	/**
	 * Set on a successful provisioning; becomes the display name when the downloaded profile has
	 * no phone.
	 */
	private String mLogin;
	/**
	 * Non-null only while registered, which keeps register and unregister from running twice.
	 */
	private ActivationCodeFromSmsBroadcastReceiver mActivationSMSReceiver;
	private IOnLoginBtnListener mCallback;
	/**
	 * Holds only the latest task so onDestroy can cancel it; each new attempt replaces the
	 * reference.
	 */
	private ProvisioningAsyncTask mProvisioningAsyncTask;

	public static ProvisioningFragment newInstance() {
		return new ProvisioningFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View mLayout = View.inflate(getActivity(), R.layout.registration_provisioning_fragment, null);
		mProvisioningTxt = (EditText) mLayout.findViewById(R.id.provisioning);
		// The keyboard's Next action acts like a tap on the login button. mLoginBtn is assigned
		// below, before any key event can arrive.
		mProvisioningTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					mLoginBtn.performClick();
					return true;
				}
				return false;
			}
		});

		mLoginBtn = (LinearLayout) mLayout.findViewById(R.id.registration_vippie_pass_button);
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptProvisioning();	
			}
		});
		
		mLayout.findViewById(R.id.button_email).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Only a SingleActivityLogin host can switch to the email login; with any other
				// host the tap does nothing.
				if (getActivity() instanceof SingleActivityLogin) {
					((SingleActivityLogin)getActivity()).showLoginFragment();
				}
			}
		});
		
		// Runs after all views are set up because a code found in the inbox starts provisioning
		// immediately.
		readActivationCodeFromInbox();
		return mLayout;
	}

	@Override
	public void onResume() {
		super.onResume();
		registerActivationCodeReceiver();
	}
	
	public void resetToStartView() {
		// Hidden here; AUTH_FAIL and 404 responses make it visible again.
		mLoginBtn.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		unRegisterActivationCodeReceiver();
	}

	private void attemptProvisioning() {
		// Only an exactly empty field is rejected; whitespace is sent as the code.
		if ("".equals(mProvisioningTxt.getText().toString())) {
			mProvisioningTxt.setError(getString(R.string.registration_provisioning_miss));
		} else {
			mProvisioningTxt.setError(null);
			hideKeyboard();
			if (Utils.isNetworkAvailable(getActivity())) {
				mProvisioningAsyncTask = new ProvisioningAsyncTask(getActivity());
				mProvisioningAsyncTask.execute(new IHttpAction[]{new ProvisioningAction(mProvisioningTxt.getText().toString())});
			} else {
				mProvisioningTxt.setError(getString(R.string.internet_not_available));
			}
		}
	}

	@Override
	public String getName(Context context) {
		return context.getString(R.string.registration_provisioning);
	}
	
	private class ProvisioningAsyncTask extends HttpRequestAsyncTask {

		public ProvisioningAsyncTask(Context context) {
			super(true, context);
		}

		@Override
		public void onResponseResult(HttpActionResponse result) {
			// OK continues to the profile fetch. AUTH_FAIL, which includes JSON parse failures,
			// and HTTP 404 both show the provisioning error and reveal the login button. Any other
			// outcome shows a connection error and leaves the button as it is.
			if (HttpActionResponse.Status.OK.equals(result.getStatus())) {
				processMyProfileData(result.getResults());
			} else if (HttpActionResponse.Status.AUTH_FAIL.equals(result.getStatus())) {
				mProvisioningTxt.setError(getString(R.string.registration_provisioning_error));
				mLoginBtn.setVisibility(View.VISIBLE);
			}  else if (result.getStatusCode() == 404) {
				mProvisioningTxt.setError(getString(R.string.registration_provisioning_error));
				mLoginBtn.setVisibility(View.VISIBLE);
			} else {
				mProvisioningTxt.setError(getString(R.string.http_connection_failed));
			}
		}
	}
	
	private void processMyProfileData(String[] accountParams) {
		mLogin = accountParams[0];
		// The third argument is the provisioning code as currently shown in the field.
		Authenticator.registerAppAccount(getActivity(), accountParams[0], accountParams[1], mProvisioningTxt.getText().toString());
		MyProfileProvider.fetchProfileIfNeeded(getActivity(), new MyProfileDownloadedListener(),true);
	}

	private void readActivationCodeFromInbox() {
		String obtainedCode = new ActivationCodeFromSms().readActivationCodeFromInbox(getActivity());
		// A null result means no code was found, and the screen stays waiting for input.
		if (obtainedCode != null) {
			mProvisioningTxt.setText(obtainedCode);
			attemptProvisioning();
			Toast.makeText(getActivity(), getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT).show();
		}
	}

	private void registerActivationCodeReceiver() {
		if (mActivationSMSReceiver == null) {
			mActivationSMSReceiver = new ActivationCodeReceiver();
			// Registered on the activity, so it must be unregistered in onPause to avoid a leaked
			// receiver.
			IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			smsFilter.setPriority(4);
			getActivity().registerReceiver(mActivationSMSReceiver, smsFilter);
		}
	}
	
	private class ActivationCodeReceiver extends ActivationCodeFromSmsBroadcastReceiver {
		@Override
		protected String onIncomingSms(Context context, SmsMessage[] messages) {
			// The parent extracts the code. Unlike the inbox path, an SMS code only fills the
			// field and does not start provisioning.
			String activationCode = super.onIncomingSms(context, messages);
			if (!TextUtils.isEmpty(activationCode)) {
				mProvisioningTxt.setText(activationCode);
				Toast.makeText(getActivity(), getResources().getText(R.string.account_activation_sms_received), Toast.LENGTH_SHORT).show();
			}
			return activationCode;
		}
	}

	private void unRegisterActivationCodeReceiver() {
		if (mActivationSMSReceiver != null) {
			getActivity().unregisterReceiver(mActivationSMSReceiver);
			// Cleared so the next onResume registers a fresh receiver.
			mActivationSMSReceiver = null;
		}
	}

	private class MyProfileDownloadedListener implements MyProfileProvider.OnProfileListener {

		public MyProfileDownloadedListener() {
		}

		@Override
		public void onProfileDownloaded(IMyProfile myProfile) {
			SettingsEditor editor = VippieApplication.getSettings().getEditor();
			editor.get("settings_key_country_code").setValue(myProfile.getPrefixNr());
			editor.get("settings_key_country_iso").setValue(myProfile.getCountryIso());
			editor.get("settings_key_registration_username").setValue(myProfile.getPhone());
			// When the profile phone is null or empty, the login from provisioning is used as the
			// display name.
			if (TextUtils.isEmpty(myProfile.getPhone())) {
				editor.get("settings_key_display_name").setValue(mLogin);
			} else {
				editor.get("settings_key_display_name").setValue(myProfile.getPhone());
			}
			editor.commit();
			Intent intent = new Intent(getActivity(), SynchronizationOptionsActivity.class);
			// CLEAR_TOP plus finishAffinity leaves the synchronization screen without the
			// registration activities behind it.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ActivityCompat.finishAffinity(getActivity());
		}

		@Override
		public void onProfileError() {
			// A failed profile download after a successful provisioning is shown as a connection
			// error on the code field.
			mProvisioningTxt.setError(getString(R.string.http_connection_failed));
		}
	}

	private void hideKeyboard() {
		try {
			InputMethodManager mngr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Without a focused view there is no window token, so the keyboard is left as it is.
			// Any exception is logged and not rethrown.
			if (mngr != null && getActivity().getCurrentFocus() != null) {
				mngr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			Log.e(TAG, "Problem hiding keyboard, will not hide", e);
		}
	}

	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			mCallback.onHiddenChanged(IOnLoginBtnListener.Type.PROVISIONING);
		}
	}

	@Override
	public void onDestroy() {
		if (mProvisioningAsyncTask != null) {
			// cancel(true) allows the running request to be interrupted, so no result is delivered
			// after the fragment is destroyed.
			mProvisioningAsyncTask.cancel(true);
		}
		super.onDestroy();
	}
}
