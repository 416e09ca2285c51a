/*
 * Supplies IServiceExecutor instances to ServiceExecutorProvider.
 */
package unique.packagename.service;

public interface IServiceExecutorFactory {
	IServiceExecutor createServiceExecutor();
}
