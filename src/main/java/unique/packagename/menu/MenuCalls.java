/*
 * Calls menu entry. It switches the host to the calls log tab and takes its icon and title from
 * resources.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * Dummy fragment to indicate about the "Calls" slice
 * 
 */
public class MenuCalls implements IMenuFragment {

	@Override
	public void performAction(FragmentActivity activity) {
		// The tab switch happens only inside TabsFragmentActivity; in any other host activity the
		// action does nothing.
		if (activity instanceof TabsFragmentActivity) {
			((TabsFragmentActivity) activity).replaceTab(TabsFragmentActivity.Tabs.TAB_CALLSLOG);
		}		
	}

	@Override
	public int getIconId() {
		return R.drawable.call;
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_calls);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
}
