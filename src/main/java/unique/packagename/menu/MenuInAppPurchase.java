/*
 * In-app purchase menu entry. It logs a Firebase Analytics event and then opens
 * InAppPurchaseFragmentActivity, with its title and icon taken from resources.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import unique.packagename.R;
import unique.packagename.features.recharge.InAppPurchaseFragmentActivity;

/**
 * Dummy fragment to indicate about the "In-app purchase" slice
 */
public class MenuInAppPurchase implements IMenuFragment {

	@Override
	public void performAction(FragmentActivity activity) {
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
		// The event name comes from a string resource and carries no parameters; logging happens
		// before navigation.
		firebaseAnalytics.logEvent(activity.getString(R.string.firebase_in_app_purchase), null);

		// Started with a plain explicit Intent, so no result comes back to the host activity.
		activity.startActivity(new Intent(activity, InAppPurchaseFragmentActivity.class));

	}

	@Override
	public int getIconId() {
		return R.drawable.in_app_purchase;
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_in_app_purchase);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
}
