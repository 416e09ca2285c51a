/*
 * Contract for one menu entry: an icon resource id, a title resolved from Resources, an action run
 * against the host FragmentActivity, and a Fragment, which may be null.
 */
package unique.packagename.menu;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public interface IMenuFragment {

	public void performAction(FragmentActivity activity);
	
	public int getIconId();

	public String getTitle(Resources resources);

	public Fragment getFragment();
	
}
