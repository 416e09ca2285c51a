/*
 * Contract for running ServiceRunnable requests and for shutting the executor down.
 */
package unique.packagename.service;

public interface IServiceExecutor {
	void execute(ServiceRunnable request);

	void close();

	void closeIfInitOnly();
}
