/*
 * Profile settings screen whose getFragment returns a new SettingsProfileFragment on each call.
 */
package unique.packagename.settings.profile;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

public class SettingsProfileActivity extends InnerActivity {

    public Fragment getFragment() {
        return new SettingsProfileFragment();
    }
}
