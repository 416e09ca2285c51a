/*
 * Base fragment that sends an analytics screen view on each start and sets the action bar title
 * from a string or string resource. The title only reaches the bar when the host is a
 * VippieActionBarActivity; any other host makes the title calls do nothing.
 */
package unique.packagename;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalvatra.util.Log;

public abstract class VippieFragment extends Fragment implements IVippieFragment {
	@Override
	public void onStart() {
		super.onStart();
		// A screen view is sent on every start, not only the first, using the concrete subclass
		// name as the screen name.
		storeAnaliticsData();
	}
	
	/**
	 * Catches Throwable so a tracker failure is only logged and never stops the fragment from
	 * starting.
	 */
	public void storeAnaliticsData() {
		try {
			Tracker t = VippieApplication.getTracker();
		    t.setScreenName(getClass().getName());
		    t.send(new HitBuilders.ScreenViewBuilder().build());	
		} catch (Throwable tr) {
			Log.e("VippieFragment", tr);
		}
	}
	
	/**
	 * Returns false and logs when the fragment is detached, so callers can drop late callbacks
	 * before touching getActivity().
	 */
	public boolean canPerformCallbackAction(String logCaller) {
		if (isAdded()) {
			return true;
		}
		Log.e("Can't perform callback action " + logCaller + ", fragment " + getClass().getName() + " not added/attached to view");
		return false;
	}

	public void setActionBarTitle(String name) {
		if (name!=null) {
			ActionBar actionBar = getMyActionBar(getActivity());
			if (actionBar != null) {
				actionBar.setTitle(name);
			}
		}
	}

	/**
	 * Returns null for any host that is not a VippieActionBarActivity, including a null activity.
	 */
	protected ActionBar getMyActionBar(FragmentActivity activity) {
		if (activity instanceof VippieActionBarActivity) {
			return ((VippieActionBarActivity)activity).getSupportActionBar();
		}
		return null;
	}
	
	public void setActionBarTitle(int resourceId) {
		String name = getString(resourceId);
		setActionBarTitle(name);
	}
	
	/**
	 * Updates the action bar title with this fragment's name when the fragment is visible.
	 * */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// make sure we don't get NPE when accessing activity if fragment not attached to UI
		if (isVisible()) {
			// Runs whenever the fragment is already visible, whatever value the hint has.
			setActionBarTitle(getName(getActivity()));
		}
	}
}
