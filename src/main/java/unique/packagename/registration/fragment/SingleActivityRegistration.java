/*
 * Registration screen whose layout holds two fragments, a number registration one and a second one
 * under single_screen_register_id, with an "or" label between them. onCreate looks both fragments
 * up and hides the second one straight away. It then reads the intent extras: the registration
 * type picks which fragment to hide, and all extras are handed to the number fragment. Every hide
 * also hides the "or" label.
 */
package unique.packagename.registration.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.registration.number.RegistrationFragment;

/**
 * Container for all registration screen. Based on intent decides what fragment
 * will be shown
 * 
 */
@Deprecated()
public class SingleActivityRegistration extends VippieActionBarActivity implements IOnRegistrationBtnListener {

	/**
	 * Key for the registration type; setTotalSingleTypeExtra writes it and handleIntentExtra reads
	 * it.
	 */
	private static final String REGISTRATION_TYPE_EXTRA = "registration_type_extra";
	public static final int REGISTRATION_NUMBER = 1;
	public static final int REGISTRATION_EMAIL = 2;

	@Override
	public String getName() {
		return getString(R.string.registration_create_account_title);
	}

	private RegistrationFragment mRegistrationNumber;
	private Fragment mRegistrationEmail;
	TextView mOr;

	@Override
	protected boolean isActivityInScopeOfRegisteredUser() {
		return false;
	}

	/**
	 * Returns the same intent with the type added, so calls can be chained.
	 */
	public static Intent setTotalSingleTypeExtra(Intent intent, int registrationType) {
		return intent.putExtra(REGISTRATION_TYPE_EXTRA, registrationType);
	}

	public static Intent getCreateAccountIntent(Activity context) {
		return new Intent(context, SingleActivityRegistration.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_screen_registration);
		mRegistrationNumber = (RegistrationFragment) getSupportFragmentManager().findFragmentById(
				R.id.single_screen_register_number);
		mRegistrationEmail = getSupportFragmentManager().findFragmentById(R.id.single_screen_register_id);
		mOr = (TextView) findViewById(R.id.registration_mode_or);
		setupTypeNumberEmail();
		handleIntentExtra();
	}

	/**
	 * Any extras at all lead here. Without the type key, getInt returns 0, which matches neither
	 * constant, so nothing more is hidden, but the extras still reach the number fragment.
	 */
	private void handleIntentExtra() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int registrationType = extras.getInt(REGISTRATION_TYPE_EXTRA);
			onRegistrationZeroStep(registrationType);
			mRegistrationNumber.setRegistrationArguments(extras);
		}
	}

	public void setupTypeNumberEmail() {
		hideFragment(mRegistrationEmail);
	}

	@Override
	public void onRegistrationTypeChangeClicked() {
	}

	/**
	 * The type names the fragment to keep: REGISTRATION_EMAIL hides the number fragment and
	 * REGISTRATION_NUMBER hides the other one. Because setupTypeNumberEmail already hid the second
	 * fragment in onCreate, REGISTRATION_EMAIL leaves both hidden.
	 */
	@Override
	public void onRegistrationZeroStep(int registrationType) {
		Fragment fragmentGonTarget = null;
		if (registrationType == REGISTRATION_EMAIL) {
			fragmentGonTarget = mRegistrationNumber;
		} else if (registrationType == REGISTRATION_NUMBER) {
			fragmentGonTarget = mRegistrationEmail;
		}
		if (fragmentGonTarget != null) {
			hideFragment(fragmentGonTarget);
		}
	}

	public void hideFragment(Fragment target) {
		FragmentManager fManager = getSupportFragmentManager();

		// Fades the fragment out; hide keeps it attached, so it keeps its state.
		fManager.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).hide(target).commit();

		// The label is hidden on every call, whichever fragment is hidden.
		mOr.setVisibility(View.GONE);
	}
}
