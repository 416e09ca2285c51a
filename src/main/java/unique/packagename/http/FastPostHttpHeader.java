/*
 * Name and value of one extra request header for FastPostHttp.
 */
package unique.packagename.http;

public class FastPostHttpHeader
{
	public String name;
	public String value;

	public FastPostHttpHeader(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
}
