/*
 * Help menu entry. It logs a Firebase Analytics event and then opens HelpActivity, with its title
 * and icon taken from resources.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import unique.packagename.R;
import unique.packagename.dialer.HelpActivity;

/**
 * Dummy fragment to indicate about the "Help" slice
 * 
 */
public class MenuHelp implements IMenuFragment {


        @Override
        public void performAction(FragmentActivity activity) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
                // The event name is read from a string resource and sent with no parameter bundle;
                // the event is logged before the screen opens.
                firebaseAnalytics.logEvent(activity.getString(R.string.firebase_help_pressed), null);

                // Explicit Intent with no extras, so HelpActivity gets no context about where it
                // was opened from.
                activity.startActivity(new Intent(activity,
                        HelpActivity.class));
        }

        @Override
        public int getIconId() {
                return R.drawable.help;
        }

        @Override
        public String getTitle(Resources resources) {

                return resources.getString(R.string.more_help);
        }


        @Override
        public Fragment getFragment() {
                return null;
        }
}
