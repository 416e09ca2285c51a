/*
 * Holds a single lazily created executor for the whole process; setFactory must run before the
 * first getServiceExecutor, and later factory changes do not replace an executor that already
 * exists.
 */
package unique.packagename.service;

public class ServiceExecutorProvider {

	public static IServiceExecutorFactory sFactory;
	private static IServiceExecutor sServiceExecutor;

	public static synchronized IServiceExecutor getServiceExecutor() {
		if (sServiceExecutor == null) {
			sServiceExecutor = sFactory.createServiceExecutor();
		}

		return sServiceExecutor;
	}

	public static synchronized void setFactory(IServiceExecutorFactory factory) {
		sFactory = factory;
	}
}
