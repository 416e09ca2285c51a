/*
 * Menu entry with a clear icon and a fixed, unlocalized "debug" title. Its action is empty and it
 * returns no fragment, so choosing it changes nothing.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;

/**
 * Dummy fragment to indicate about the "Debug" slice
 *
 */
public class Debug implements IMenuFragment {

        @Override
        public void performAction(FragmentActivity activity) {

        }

        @Override
        public int getIconId() {
                return R.drawable.ic_menu_clear;
        }

        @Override
        public String getTitle(Resources resources) {
                return "debug";
        }

        @Override
        public Fragment getFragment() {
                return null;
        };
}
