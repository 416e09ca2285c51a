/*
 * Creates a ServiceExecutor for each request, all sharing the stored Context.
 */
package unique.packagename.service;

import android.content.Context;

public class ServiceExecutorFactory implements IServiceExecutorFactory {

	private Context mContext;

	public ServiceExecutorFactory(Context context) {
		mContext = context;
	}

	@Override
	public IServiceExecutor createServiceExecutor() {
		return new ServiceExecutor(mContext);
	}
}
