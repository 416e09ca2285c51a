/*
 * Lets an activity close itself when a broadcast with FINISH_ACTION arrives. init stores the
 * activity and registers a receiver on it, and destroy unregisters it, so the two calls must be
 * paired over the activity's lifetime. Subclasses can turn both steps off by overriding
 * needFinishOnExit.
 */
package unique.packagename;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.jalvatra.util.Log;

public class ActivityFinishRequestHandler
{
	public static final String FINISH_ACTION = "unique.packagename.FINISH";

	private Activity mActivity;

	private final FinishRequestReceiver mFinishRequestReceiver = new FinishRequestReceiver();

	public ActivityFinishRequestHandler()
	{
	}

	public void init(Activity activity)
	{
		mActivity = activity;

		if (needFinishOnExit())
		{
			registerFinishRequestReceiver();
		}
	}

	public void destroy()
	{
		if (needFinishOnExit())
		{
			unregisterFinishRequestReceiver();
		}
	}

	private void registerFinishRequestReceiver()
	{
		try
		{
			IntentFilter filter = new IntentFilter(FINISH_ACTION);
			mActivity.registerReceiver(mFinishRequestReceiver, filter);
		}
		catch (Exception e)
		{
			// Registration failures are only logged, so init does not throw from here.
			Log.w("Error registering finish request receiver");
		}
	}

	private void unregisterFinishRequestReceiver()
	{
		try
		{
			mActivity.unregisterReceiver(mFinishRequestReceiver);
		}
		catch (Exception e)
		{
			Log.w("Error unregistering finish request receiver");
		}
	}

	/**
	 * init and destroy both check this, so it must return the same value in both for registration
	 * and unregistration to stay paired.
	 */
	protected boolean needFinishOnExit()
	{
		return true;
	}

	private class FinishRequestReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			mActivity.finish();
		}
	}
}
