/*
 * Does nothing: listeners are not stored, and check sends no request, so a caller never receives a
 * rate callback.
 */
package unique.packagename.features.checkrate;

import android.content.Context;

public class CheckRateStub implements ICheckRateHandler {

	@Override
	public void registerListener(ICheckRateListener listener) {}

	@Override
	public void unregisterListener(ICheckRateListener listener) {}

	@Override
	public void check(Context context, String user, String password, String number) {}

}
