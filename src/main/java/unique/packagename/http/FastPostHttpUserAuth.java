/*
 * Sends FastPostHttp requests with Basic authorization built from the stored account user name and
 * password.
 */
package unique.packagename.http;

import android.util.Base64;

import com.jalvatra.settings.Settings;

import unique.packagename.VippieApplication;

public class FastPostHttpUserAuth extends FastPostHttp
{
	public static final String AUTH_FORMAT = "%s:%s";

	@Override
	protected void setPostAuthorizationHeader()
	{
		final Settings settings = VippieApplication.getSettings();
		// Produces "user:password" before Base64 encoding.
		String auth = String.format(AUTH_FORMAT, settings.getUserName(), settings.getPassword());
		mPost.setHeader("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(),  Base64.NO_WRAP));
	}
}
