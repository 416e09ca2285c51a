/*
 * Hosts the login flow in one activity, showing either the provisioning-code fragment or the login
 * fragment in R.id.fragment_content. Callers build the launching intent with one of the two
 * factory methods, which record the start screen as an int extra. onCreate reads that extra and
 * shows the matching fragment. showFragment replaces the current content, and
 * showProvisioningFragment and showLoginFragment let the screens switch between each other without
 * adding back-stack entries.
 */
package unique.packagename.registration.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.WindowManager;

import unique.packagename.R;
import unique.packagename.registration.id.LoginFragment;
import unique.packagename.registration.provisioning.ProvisioningFragment;

public class SingleActivityLogin extends FragmentActivity {

	/**
	 * Value 0 selects provisioning; 1, or any other value, leads to the login fragment.
	 */
	private static final String EXTRA_START_FRAGMENT = "EXTRA_START_FRAGMENT";
	private static final int START_PROVISIONING_FRAGMENT = 0;
	private static final int START_EMAIL_FRAGMENT = 1;

	public static Intent newInstanceLoginViaProvisioningCode(Context context) {
		Intent newInstanceLoginViaProvisioningCode = new Intent(context, SingleActivityLogin.class);
		newInstanceLoginViaProvisioningCode.putExtra(EXTRA_START_FRAGMENT, START_PROVISIONING_FRAGMENT);
		return newInstanceLoginViaProvisioningCode;
	}

	public static Intent newInstanceLoginViaLogin(Context context) {
		Intent newInstanceLoginViaLogin = new Intent(context, SingleActivityLogin.class);
		newInstanceLoginViaLogin.putExtra(EXTRA_START_FRAGMENT, START_EMAIL_FRAGMENT);
		return newInstanceLoginViaLogin;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		boolean result;
		switch (mi.getItemId()) {
		// The action bar's home button behaves like back.
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(mi);
			break;
		}

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_screen_login);
		// Keeps the soft keyboard hidden when the window opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// A missing extra defaults to provisioning, so a plain intent to this activity opens the
		// provisioning screen.
		int startFragmentInt = getIntent().getIntExtra(EXTRA_START_FRAGMENT, START_PROVISIONING_FRAGMENT);
		if (startFragmentInt == START_PROVISIONING_FRAGMENT) {
			showFragment(ProvisioningFragment.newInstance(), false);
		} else {
			showFragment(LoginFragment.newInstance(), false);
		}
	}

	/**
	 * replace drops whatever fragment is in the container. When addTobackStack is true, back
	 * restores it instead of leaving the activity. commit only schedules the change, so the new
	 * fragment is not yet attached when this returns.
	 */
	public void showFragment(Fragment fragment, boolean addTobackStack) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_content, fragment);
		if (addTobackStack) {
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.commit();
	}

	public void showProvisioningFragment() {
		showFragment(ProvisioningFragment.newInstance(), false);
	}

	public void showLoginFragment() {
		showFragment(LoginFragment.newInstance(), false);
	}
}
