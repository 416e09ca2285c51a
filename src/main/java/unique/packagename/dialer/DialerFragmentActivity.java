/*
 * Activity shell whose content fragment is a new DialerFragment; nop is an empty click handler.
 */
package unique.packagename.dialer;

import android.support.v4.app.Fragment;
import android.view.View;

import unique.packagename.InnerActivity;

public class DialerFragmentActivity extends InnerActivity {
    @Override
    public Fragment getFragment() {
        return new DialerFragment();
    }

	public final void nop(View v) {
	}
}
