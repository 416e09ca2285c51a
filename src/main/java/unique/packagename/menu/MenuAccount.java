/*
 * Account menu entry. Choosing it logs a Firebase Analytics event and then opens the intent that
 * SimpleWebView builds for rates and offers. The title and icon come from resources, and it
 * returns no fragment.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import unique.packagename.R;
import unique.packagename.dialer.SimpleWebView;

/**
 * Dummy fragment to indicate about the "Account" slice
 * 
 */
public class MenuAccount implements IMenuFragment {

        @Override
        public void performAction(FragmentActivity activity) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                // The event name comes from a string resource, so it can be changed without
                // editing code; no parameter bundle is sent.
                firebaseAnalytics.logEvent(activity.getString(R.string.firebase_account_pressed), null);

                // The intent comes from SimpleWebView's factory method, so the target screen and
                // its extras are decided there, not here.
                activity.startActivity(SimpleWebView.newRatesAndOffersIntent(activity));
        }

        @Override
        public int getIconId() {
                return R.drawable.more_account;
        }

        @Override
        public String getTitle(Resources resources) {
                return resources.getString(R.string.more_account);
        }

        @Override
        public Fragment getFragment() {
                return null;
        }
}
