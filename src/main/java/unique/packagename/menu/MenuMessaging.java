/*
 * Messaging menu entry. It switches the host to the messages tab and takes its icon and title from
 * resources.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.tabs.TabsFragmentActivity;

public class MenuMessaging implements IMenuFragment {


	@Override
	public void performAction(FragmentActivity activity) {
		// The switch only works when the host is a TabsFragmentActivity; otherwise the action is a
		// no-op.
		if (activity instanceof TabsFragmentActivity) {
			((TabsFragmentActivity) activity).replaceTab(TabsFragmentActivity.Tabs.TAB_MESSAGES);
		}
	}

	@Override
	public int getIconId() {
		return R.drawable.menu_chats;
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_messaging);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
}
