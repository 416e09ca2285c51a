/*
 * Supplies a new PlansFragment as the fragment this InnerActivity hosts.
 */
package unique.packagename.features.plans;

import android.support.v4.app.Fragment;

import unique.packagename.InnerActivity;

public class PlansFragmentActivity extends InnerActivity
{
	@Override
	public Fragment getFragment()
	{
		return new PlansFragment();
	}

}
