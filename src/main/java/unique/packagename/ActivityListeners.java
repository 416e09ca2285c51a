/*
 * Keeps a set of activity listeners and tells each one when an activity finishes. The
 * copy-on-write set lets listeners add or remove themselves during notifyOnFinish without breaking
 * the loop, and it ignores duplicates.
 */
package unique.packagename;

import java.util.concurrent.CopyOnWriteArraySet;

import unique.packagename.ui.IActivity;

public class ActivityListeners
{
	private CopyOnWriteArraySet<IActivity.IActivityListener> mActivityListeners = new CopyOnWriteArraySet<IActivity.IActivityListener>();

	public void notifyOnFinish(IActivity activity)
	{
		for (IActivity.IActivityListener activityListener : mActivityListeners)
		{
			activityListener.onFinish(activity);
		}
	}

	public void add(IActivity.IActivityListener listener)
	{
		if (listener != null)
		{
			mActivityListeners.add(listener);
		}
	}

	public void remove(IActivity.IActivityListener listener)
	{
		mActivityListeners.remove(listener);
	}
}
