/*
 * Supplies one base URL for web API calls and builds request URIs by appending a relative method
 * path to it; the constructor and reset both set the same address.
 */
package unique.packagename.util;

public class WebApiServersProvider implements IWebApiServersProvider
{
	private String currentServer = "";


	public WebApiServersProvider()
	{
		currentServer = "https://newapi.webapi.example/";
	}


	@Override
	public String getServer() {
		// The literal text "null" counts as no server and comes back as an empty string.
		return "null".equals(currentServer)? "": currentServer;
	}


	@Override
	public void switchToNext(final String failedServer)
	{
	}


	@Override
	public void switchToTempProxy()
	{
	}


	@Override
	public void reset()
	{
		currentServer = "https://newapi.webapi.example/";
	}


	@Override
	public String createUri(final String method)
	{
	    validateMethod(method);
		return currentServer + method;
	}

	/**
	 * Rejects a method starting with "http" or "www", so createUri never appends a full address to
	 * the base.
	 */
	protected void validateMethod(final String method)
	{
		if (method.startsWith("http") || method.startsWith("www"))
		{
			throw new IllegalArgumentException("method can't contain full wa address");
		}
	}
}
