/*
 * List-based counterpart of the base fragment: it sends an analytics screen view on start, can
 * hide the soft keyboard, and sets the action bar title, which is only applied under a
 * VippieActionBarActivity. Its default name is null, so subclasses must override getName for the
 * title to change when the fragment becomes visible.
 */
package unique.packagename;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalvatra.util.Log;

public abstract class VippieListFragment extends ListFragment implements IVippieFragment {

	@Override
	public void onStart() {
		super.onStart();
		// Sends a screen view on every start under the concrete subclass name; any tracker error
		// is caught and logged.
		storeAnaliticsData();
	}
	
	public void storeAnaliticsData() {
		try {
			Tracker t = VippieApplication.getTracker();
		    t.setScreenName(getClass().getName());
		    t.send(new HitBuilders.ScreenViewBuilder().build());	
		} catch (Throwable tr) {
			Log.e("VippieListFragment", tr);
		}
	}
	
	protected void hideKeyboard() {
		try {
			// getActivity() is null once the fragment is detached, and focus may be absent; both
			// errors are caught, so the call never throws.
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    if (imm != null) {
		    	imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		    }
		} catch (Exception ex) {
			Log.e("Problem hiding keyboard, will not hide", ex);
		}
	}

	/**
	 * Returns false and logs when the fragment is detached, so late callbacks can bail out before
	 * using the activity.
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
	 * Null makes setActionBarTitle do nothing, so the title is left as it was unless a subclass
	 * returns a name.
	 */
	@Override
	public String getName(Context context) {
		return null;
	}
	
	/**
	 * Updates the action bar title with this fragment's name when the fragment becomes visible to the user.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// make sure we don't get NPE when accessing activity if fragment not attached to UI
		if (isVisibleToUser && isVisible()) {
			setActionBarTitle(getName(getActivity()));
		}
	}
}
