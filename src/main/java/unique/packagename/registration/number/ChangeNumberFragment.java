/*
 * Switches the account to a new phone number by reusing the registration flow of its parent
 * fragment, shown inside a dimmed dialog container. onAttach requires the host activity to
 * implement OnChangeNumberResult. When the inherited flow calls setUserDataAndGo, the new login,
 * password and number are saved to settings and the SIP account is recreated. The host then
 * receives the new number and the fragment removes itself.
 */
package unique.packagename.registration.number;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.fragment.IOnRegistrationBtnListener;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.settings.SettingsEditor;

public class ChangeNumberFragment extends RegistrationFragment implements
		IOnRegistrationBtnListener {

	private OnChangeNumberResult mCallback;
	private View dialogView;
	private TextView dialogTitle;
	private TextView dialogViewMsg;
	private Button okButton;
	private Button noButton;
	private View layoutParent;
	private View inflatedLayout;
	private View activityView;
	public final static String CHANGED_NUMBER = "changed_number";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Resets the shared state handler to the start state each time the view is built, so the
		// flow begins at its first step.
		mStatehandler.setRegistrationState(RegistrationActivityStateHandler.REGISTRATION_STATE_START);
		return view;
	}

	@Override
	public void onRegistrationZeroStep(int registrationType) {
	}

	@Override
	protected int getLayoutID() {
		return R.layout.change_number_group_view;
	}

	@Override
	public void onRegistrationTypeChangeClicked() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time rather than at success time if the host cannot receive the
			// result; the rethrown exception names the activity.
			mCallback = (OnChangeNumberResult) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnChangeNumberResult");
		}
	}

	@Override
	protected boolean isPhoneNumberAdd() {
		return true;
	}

	@Override
	protected View setLayout(LayoutInflater inflater, ViewGroup container) {
		// The dimmed container is inflated with no parent and returned as the fragment's root, so
		// the registration layout appears inside it.
		layoutParent = inflater.inflate(R.layout.dimmed_dialog_custom_container, null);
		LinearLayout containerr = (LinearLayout) layoutParent.findViewById(R.id.container);
		// With attachToRoot set to true, inflate returns the container itself, so inflatedLayout
		// is the container and the lookup below searches the whole attached layout.
		inflatedLayout = inflater.inflate(getLayoutID(), containerr, true);
		activityView = inflatedLayout.findViewById(R.id.activity_view);
		TextView info = (TextView) activityView.findViewById(R.id.registration_create_info);
		info.setText(getActivity().getResources().getString(R.string.registration_activation_new_number));
		return layoutParent;
	}

	private View.OnClickListener finishOnClick() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeFragment();
			}
		};
	}

	private void closeFragment() {
		// Removal goes through the activity's support fragment manager; commit schedules the
		// transaction rather than running it immediately.
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
	}

	@Override
	protected void setUserDataAndGo(String login, String password, String displayname, RegistrationNumber registrationNumber) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_user_name").setValue(login);
		editor.get("settings_key_password").setValue(password);
		// Both the registration username and the display name take the prepared number.
		editor.get("settings_key_registration_username").setValue(registrationNumber.preparedNumber);
		editor.get("settings_key_display_name").setValue(registrationNumber.preparedNumber);
		// Settings are committed before createOrModifyAccount, so the account is rebuilt only
		// after the new values are stored.
		editor.commit();

		Log.d("ChangeNumberFragment reregistering");
		VippieApplication.getSipManager().createOrModifyAccount();
		mCallback.onChangeNumberSuccess(registrationNumber.preparedNumber);
		closeFragment();
	}

	@Override
	protected String provideActivatedAccountText() {
		return getText(R.string.registration_set_new_number_set).toString();
	}

	/**
	 * Back simply removes the fragment; no settings are written on this path.
	 */
	public void onBackPressed() {
		closeFragment();
	}

	/**
	 * Implemented by the host activity, which receives the prepared number after a successful
	 * change.
	 */
	public interface OnChangeNumberResult {
		void onChangeNumberSuccess(String newNumber);
	}
}
