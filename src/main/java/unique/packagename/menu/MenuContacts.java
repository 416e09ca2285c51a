/*
 * Contacts menu entry. It switches the host to the contacts tab and takes its icon and title from
 * resources; it returns no fragment.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * Dummy fragment to indicate about the "Contacts" slice
 * 
 */
public class MenuContacts implements IMenuFragment {


	@Override
	public void performAction(FragmentActivity activity) {
		// Only a TabsFragmentActivity host can switch tabs; hosted anywhere else, this action
		// silently does nothing.
		if (activity instanceof TabsFragmentActivity) {
			((TabsFragmentActivity) activity).replaceTab(TabsFragmentActivity.Tabs.TAB_CONTACTS);
		}
	}

	@Override
	public int getIconId() {
		return R.drawable.contacts;
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_contacts);
	}


	@Override
	public Fragment getFragment() {
		return null;
	}
}
