/*
 * User-authenticated requests sent with the DELETE verb, which carries no body, so form parameters
 * are ignored.
 */
package unique.packagename.http;

import android.support.annotation.NonNull;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

@Deprecated
public class FastPostHttpUserAuthDelete extends FastPostHttpUserAuth
{

	@Override
	@NonNull
	protected HttpRequestBase getHttpMethod(String requestLink)
	{
		return new HttpDelete(requestLink);
	}

}
