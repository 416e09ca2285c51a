/*
 * Uses the same request, dialog and digits-only error rule as buying a plan, but calls the
 * cancelPlan method.
 */
package unique.packagename.features.plans.methods;

import android.content.Context;

public class CancelPlanAsyncTask extends BuyPlanAsyncTask
{
	public CancelPlanAsyncTask(IPlansResponse listener, int id, Context context)
	{
		super(listener, id,context);
	}

	@Override
	protected String getMethodName()
	{
		return "cancelPlan";
	}

}
