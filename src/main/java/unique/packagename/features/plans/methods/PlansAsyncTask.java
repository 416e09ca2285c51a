/*
 * Base class for the plan server calls. On a background thread it sends name-value pairs through
 * FastPostHttpUserAuth to the "/pl.ashx" address built by the application's server provider. The
 * first pair is "m", set to the subclass's method name. On the main thread, a non-empty reply goes
 * to onResponseReceived and an empty one to onResponseError.
 */
package unique.packagename.features.plans.methods;

import android.os.AsyncTask;

import com.jalvatra.util.Log;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuth;

public abstract class PlansAsyncTask extends AsyncTask<Void, Void, String>
{
	private static final String methodAddress = "/pl.ashx";
	protected IPlansResponse mListener;

	public PlansAsyncTask(IPlansResponse listener)
	{
		mListener = listener;
	}
	
	protected abstract String getMethodName();
	
	protected List<NameValuePair> getNameValuePair()
	{
		List<NameValuePair> parametersList = new LinkedList<NameValuePair>();
		parametersList.add(new BasicNameValuePair("m", getMethodName()));
		return parametersList;
	}
	
	@Override
	protected String doInBackground(Void... params)
	{
		Log.i("PlansAsyncTask start doInBackground()");
		FastPostHttp fastPost = new FastPostHttpUserAuth();
		List<NameValuePair> request = getNameValuePair();
		if (request == null)
		{
			// Returned without sending anything when a subclass could not build its parameters.
			// Being non-empty, it reaches onResponseReceived here.
			return "001";
		}
		String toReturn = fastPost.request(request,VippieApplication.getWAServersProvider().createUri(methodAddress));
		return toReturn;
	}

	@Override
	protected void onPostExecute(String result)
	{
		if (mListener != null)
		{
			if (!result.equals(""))
			{
			        mListener.onResponseReceived(result);
			}
			else
			{
				mListener.onResponseError(result);
			}
		}
	}
}
