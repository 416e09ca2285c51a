/*
 * Contract for choosing a web API server, building URIs and switching servers.
 */
package unique.packagename.util;

public interface IWebApiServersProvider {
	String getServer();
	String createUri(String path);
	void switchToNext(String server);
	void reset();
	void switchToTempProxy();
}
