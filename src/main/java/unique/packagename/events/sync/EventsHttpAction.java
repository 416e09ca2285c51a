/*
 * Describes a POST to the events endpoint on the configured server. It names a command in a
 * form-encoded body, with optional JSON parameters, and authenticates with HTTP Basic credentials
 * from the app settings. Subclasses reuse the URL, body and headers and override response parsing,
 * as the download action does.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * The class for http actions on events on the server.
 *
 */
public class EventsHttpAction implements IHttpAction {
	public static final String TAG = EventsHttpAction.class.getSimpleName();

	public static final String METHOD_MARK_AS_DOWNLOADED = "setDownloaded";
	public static final String METHOD_SETREAD = "setRead";
	public static final String METHOD_DELETE = "delRecord";

	public static final String P_FIRSTID = "fid";
	public static final String P_ID = "id";
	public static final String P_RESOURCE = "rs";

	private static final String METHOD = "cm";
	private static final String PARAMS = "pm";

	private final String mMethod;
	private final JSONObject mParams;

	public EventsHttpAction(String method, JSONObject params) {
		mMethod = method;
		mParams = params;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri("/ch.ashx");
	}

	@Override
	public HttpActionResponse getActionResponse(String httpResponse, Map<String, String> headers) {
		// Exactly "200" is OK with no values; otherwise the length decides, so "404" is FAIL,
		// while any body of four or more characters is OK with the body as its only value.
		if("200".equals(httpResponse)) {
			return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] {});
		} else {
			if (httpResponse.length() > 3) {
				return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { httpResponse });
			} else {
				return new HttpActionResponse(HttpActionResponse.Status.FAIL, new String[] { httpResponse });
			}
		}
	}

	@Override
	public StringEntity getRequestBody() {
		StringEntity requestStringEntity = null;
		try {
			// The body always carries the command under cm, and carries the params JSON under pm
			// only when params were given.
			ArrayList<NameValuePair> values = new ArrayList<NameValuePair>(2);
			values.add(new BasicNameValuePair(METHOD, mMethod));

			if (mParams != null) {
				values.add(new BasicNameValuePair(PARAMS, mParams.toString()));
			}

			requestStringEntity = new UrlEncodedFormEntity(values, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "", e);
		}
		return requestStringEntity;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> headers = new HashMap<String, String>();

		Settings settings = VippieApplication.getSettings();
		// The name:password string is encoded to a single-line Base64 token, since NO_WRAP leaves
		// out line breaks.
		String auth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
		headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
		return headers;
	}
}
