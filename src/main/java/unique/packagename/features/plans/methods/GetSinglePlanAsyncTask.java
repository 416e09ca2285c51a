/*
 * Builds a single-plan request. Besides the method name, it adds the parameter "pm" holding a JSON
 * object with the plan id; for example, id 7 gives pm={"id":7}.
 */
package unique.packagename.features.plans.methods;

import android.util.Log;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSinglePlanAsyncTask extends PlansAsyncTask
{
	protected int id;

	public GetSinglePlanAsyncTask(IPlansResponse listener, int id)
	{
		super(listener);
		this.id = id;
	}

	@Override
	protected String getMethodName()
	{
		return "getPlan";
	}

	@Override
	protected List<NameValuePair> getNameValuePair()
	{
		List<NameValuePair> parametersList = super.getNameValuePair();
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("id", id);
			parametersList.add(new BasicNameValuePair("pm", jsonObject.toString()));
		} catch (JSONException e)
		{
			Log.w("Problem with parsing JSON in GetSinglePlanAsyncTask", e);
			// A null list makes doInBackground skip the request and return "001" instead.
			parametersList = null;
		}

		return parametersList;
	}

}
