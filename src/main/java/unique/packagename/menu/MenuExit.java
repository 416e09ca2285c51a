/*
 * Exit menu entry. It finishes the host activity first and then calls VippieApplication.exitApp.
 * Its title is a literal string rather than a resource.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.VippieApplication;

/**
 * Dummy fragment to indicate about the "Exit" slice
 *
 */
public class MenuExit implements IMenuFragment {

        @Override
        public void performAction(FragmentActivity activity) {
                activity.finish();
                // Runs after finish(), so the host activity is already marked as finishing when
                // the app-wide exit starts.
                VippieApplication.exitApp();
        }

        @Override
        public int getIconId() {
                return R.drawable.ic_menu_clear;
        }

        @Override
        public String getTitle(Resources resources) {
                return "Exit (only in Debug)";
        }

        @Override
        public Fragment getFragment() {
                return null;
        }
}
