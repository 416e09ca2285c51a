/*
 * Settings menu entry. It opens SettingsActivity through an explicit Intent with no extras, and
 * takes its title and icon from resources.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.settings.SettingsActivity;

/**
 * Dummy fragment to indicate about the "Settings" slice
 *
 */
public class MenuSettings implements IMenuFragment {


        @Override
        public void performAction(FragmentActivity activity) {
                // Uses plain startActivity, so any settings changes are not reported back to the
                // host through a result.
                activity.startActivity(new Intent(activity, SettingsActivity.class));
        }

        @Override
        public int getIconId() {
                return R.drawable.settings;
        }

        @Override
        public String getTitle(Resources resources) {
                return resources.getString(R.string.more_settings);
        }

        @Override
        public Fragment getFragment() {
                return null;
        }
}
