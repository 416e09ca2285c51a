/*
 * My-profile menu entry. It opens MyProfileActivity for a result, tagged with
 * MoreMenuFragment.REQUEST_CODE_PROFILE so the host can tell the profile screen's result apart
 * from others. Its icon and title come from resources, and it returns no fragment.
 */
package unique.packagename.menu;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import unique.packagename.R;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.tabs.MoreMenuFragment;

public class MenuMyProfile implements IMenuFragment {

	@Override
	public void performAction(FragmentActivity activity) {
		Intent intent = new Intent(activity, MyProfileActivity.class);
		// The request code reaches the host activity's onActivityResult when the profile screen
		// returns.
		activity.startActivityForResult(intent, MoreMenuFragment.REQUEST_CODE_PROFILE);
	}

	@Override
	public int getIconId() {
		return R.drawable.my_profile;
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.more_my_profile);
	}

	@Override
	public Fragment getFragment() {
		return null;
	}
}
