/*
 * Dialpad menu entry. It starts DialerFragmentActivity through an explicit Intent with no extras,
 * and takes its title and icon from resources.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.dialer.DialerFragmentActivity;

/**
 * Dummy fragment to indicate about the "Dialpad" slice
 * 
 */
public class MenuDialpad implements IMenuFragment {


	@Override
	public void performAction(FragmentActivity activity) {
		// The intent is built from the host activity, so the dialer starts as a new screen on top
		// of the current one.
		Intent intent = new Intent(activity, DialerFragmentActivity.class);
		activity.startActivity(intent);
	}

	@Override
	public int getIconId() {
		return R.drawable.keypad_selected;
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_dialpad);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
}
