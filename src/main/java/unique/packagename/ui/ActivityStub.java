package unique.packagename.ui;

import android.content.Context;

/**
 * Context proxy implementing {@link IActivity} for places where no Activity is
 * available. Never reports finishing and ignores activity listeners.
 */
public class ActivityStub implements IActivity {

	private Context mContext;

	/**
	 * Listeners are never stored or called, and isFinishing is always false.
	 */
	public ActivityStub(Context context) {
		this.mContext = context;

	}

	@Override
	public Context getContext() {

		return mContext;
	}

	@Override
	public void addActivityListener(IActivityListener listener) {

	}

	@Override
	public void removeActivityListener(IActivityListener listener) {

	}

	@Override
	public boolean isFinishing() {
		return false;
	}

}
