/*
 * Fetches the plan list with the getPlans method while a progress dialog is shown, then hands the
 * result to the base class for routing.
 */
package unique.packagename.features.plans.methods;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import unique.packagename.R;

public class GetPlansAsyncTask extends PlansAsyncTask
{
    private ProgressDialog progressDialog;
    private Activity mActivity;

	public GetPlansAsyncTask(IPlansResponse listener, Activity context)
	{
		super(listener);
		mActivity = context;
	}

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        progressDialog = new ProgressDialog(mActivity);
        // Back dismisses the dialog and cancels the task through handleBackButton; a touch outside
        // the dialog does not.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                handleBackButton();
            }
        });

        progressDialog.setMessage(mActivity.getString(R.string.profile_progress_message));
        progressDialog.show();
    }

    protected void handleBackButton()
    {
        // After cancel(true), AsyncTask skips onPostExecute, so the listener is never called for
        // this request.
        cancel(true);
    }

	@Override
	protected String getMethodName()
	{
		return "getPlans";
	}

    @Override
    protected void onPostExecute(String result)
    {
        if(progressDialog!=null && progressDialog.isShowing())
        {
            // Dismissal is skipped while the activity is finishing, but the result is still
            // delivered below.
            if(!mActivity.isFinishing())
            {
                progressDialog.dismiss();
            }
        }
        super.onPostExecute(result);

    }
}
