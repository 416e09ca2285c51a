package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Dummy fragment to indicate about the line slice
 */
public class MenuLine implements IMenuFragment {

	/**
	 * Separator entry. It has no action, icon id 0 and a null title, so menu code cannot draw it
	 * as a normal entry.
	 */
	@Override
	public void performAction(FragmentActivity activity) {
		// Should not appear to users
	}

	@Override
	public int getIconId() {
		// Should not appear to users
		return 0;
	}

	@Override
	public String getTitle(Resources resources) {
		// Should not appear to users
		return null;
	}

	@Override
	public Fragment getFragment() { return null; }
}
