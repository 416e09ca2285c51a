/*
 * List fragment for tabs that can show a count badge. Badge updates are skipped whenever no badge
 * view has been set, and subclasses report which tab position they own.
 */
package unique.packagename;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import unique.packagename.tabs.TabsFragmentActivity;

public abstract class VippieTabListFragment extends VippieListFragment {
	
	/**
	 * Stays null unless set, in which case showBadge and hideBadge do nothing.
	 */
	private TextView mBadge;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupBadge();
	}
	
	private void setupBadge() {
		Activity activity = getActivity();
		if (activity instanceof TabsFragmentActivity) {
		}
	}
	
	/**
	 * Subclasses return their tab's position for the badge.
	 */
	protected abstract int getBadgeIndex();
	
	/**
	 * A count above zero shows its text, so 3 shows "3"; zero or a negative count hides the badge.
	 */
	protected void updateBadge(int count) {
		if (count > 0) {
			showBadge(String.valueOf(count));
		} else {
			hideBadge();
		}
	}
	
	protected void showBadge(String badge) {
		if (mBadge!=null) {
			mBadge.setText(badge);
			mBadge.setVisibility(View.VISIBLE);
		}
	}
	
	protected void hideBadge() {
		if (mBadge!=null) {
			mBadge.setVisibility(View.GONE);
		}
	}
}
