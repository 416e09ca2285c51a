/*
 * Runs the buyPlan server call behind a blocking "please wait" dialog and routes the reply by its
 * form. A reply made only of digits is reported as an error, and anything else as success.
 */
package unique.packagename.features.plans.methods;

import android.app.ProgressDialog;
import android.content.Context;

import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.util.StringUtils;

public class BuyPlanAsyncTask extends GetSinglePlanAsyncTask
{
	private ProgressDialog progressDialog;
    private Context mContext;

	public BuyPlanAsyncTask(IPlansResponse listener, int id,Context context)
	{
		super(listener,id);
        mContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(mContext,null,mContext.getString(R.string.please_wait));
	}
	
	@Override
	protected String getMethodName()
	{
		return "buyPlan";
	}

	@Override
	protected void onPostExecute(String result)
	{
		progressDialog.dismiss();
		if(StringUtils.isNullOrEmpty(result))
        {
            // Null or empty replies become "999", which is all digits, so they reach
            // onResponseError.
            result = "999";
        }
			Log.d("xxxA Buy result is ="+result);
			if (mListener != null)
			{
				if(!isNumeric(result))
				{
					mListener.onResponseReceived(result);
				}else
				{
					mListener.onResponseError(result);
				}
			}
	}
	
	private boolean isNumeric(String number)
	{
		 // True only when the whole string is one or more digits; "001" and "999" match, "" does
		 // not.
		 return number.matches("\\d+");
	}
	
}
