package unique.packagename.util;

import android.content.Context;

public class ViewUtil {

	/**
	 * The width of one item when a row of spanCount items fills the screen width.
	 */
	public static float getRecyclerViewItemWidth(Context context, int spanCount) {
		return context.getResources().getDisplayMetrics().widthPixels / (float) spanCount;
	}
}
