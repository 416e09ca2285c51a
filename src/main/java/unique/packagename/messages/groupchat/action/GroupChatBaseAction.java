/*
 * Describes one group-chat web-API call made as an HTTP POST. Subclasses supply a method name and
 * a JSON parameter object, and this base turns them into a UTF-8 form body, adds Basic
 * authorization from the stored username and password, and turns the reply into an
 * HttpActionResponse. Every subclass posts to the same endpoint, so the gm field alone selects the
 * server operation. A reply counts as a success only if it parses as a JSON object holding a "mid"
 * string.
 */
package unique.packagename.messages.groupchat.action;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;

/**
 * Http action descriptor for GroupChat WA
 */
public abstract class GroupChatBaseAction implements IHttpAction {

	protected static final String TAG = GroupChatBaseAction.class.getSimpleName();
	
	private static final String GROUP_CHAT_WA_LINK = "/gch.ashx";

	public static final String GM_PARAM = "gm";
	public static final String PM_PARAM = "pm";
	
	/**
	 * gc id
	 */
	public static final String ID_PARAM = "id";
	
	/**
	 * message to send
	 */
	public static final String MSG_PARAM = "mb";
	
	/**
	 * if to request message id in response
	 */
	public static final String MSG_ID_PARAM = "mid";
	
	
	/**
	 * For changing gc subject
	 */
	public static final String SUBJECT_PARAM = "gs";
	
	/**
	 * @return json object with params, sent as the pm POST body parameter
	 */
	public abstract JSONObject getRequestParams();
	
	/**
	 * @return method name, sent as the gm POST body parameter
	 */
	public abstract String getMethod();

	@Override
	public String getUrl() {
		// The full URI is built by the application's WA server provider from this fixed path.
		return VippieApplication.getWAServersProvider().createUri(GROUP_CHAT_WA_LINK);
	}

	@Override
	public HttpEntity getRequestBody() {
		
		HttpEntity entity = null;
		
		try {
			// The capacity of 2 matches the two form fields, gm and pm, added below.
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			
			params.add(new BasicNameValuePair(GM_PARAM, getMethod()));
			// The JSON travels as its string form inside a form field, so UrlEncodedFormEntity
			// URL-encodes it like any other value.
			params.add(new BasicNameValuePair(PM_PARAM, getRequestParams().toString()));
			
			Log.d(TAG, "request body:" + params);			
			entity = new UrlEncodedFormEntity(params, "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 were unsupported, the method would return null instead of a body.
			Log.d(TAG, "", e);
		}
		
		return entity;
	}
	
	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
		
		Log.d(TAG, "response body:" + responseBody);
		
		HttpActionResponse actionResponse;
		
		try {
			JSONObject obj = new JSONObject(responseBody);
			
			// getString throws JSONException when "mid" is absent, so an otherwise valid JSON
			// reply also takes the failure path.
			String mid = obj.getString(MSG_ID_PARAM);
			
			actionResponse = new HttpActionResponse(HttpActionResponse.Status.OK, new String[] {mid});
		} catch (JSONException e) {
			
			try {
				// A non-JSON body is read as a numeric error code: "404" becomes FAIL with 404,
				// while "error" or a JSON object lacking mid ends with the fallback code 999.
				actionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(responseBody));
			} catch(NumberFormatException ex) {
				actionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, 999);
			}
		}
		
		
		return actionResponse;
	}
	
	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}
	
	@Override
	public Map<String, String> getHeaders(Context context) {

		Settings settings = VippieApplication.getSettings();
		String auth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
		
		Map<String, String> headersMap = new HashMap<>();
		
		// NO_WRAP keeps the Base64 text on one line so the header has no trailing newline; for
		// example, user "a" and password "b" give "Basic YTpi".
		headersMap.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
		
		return headersMap;
	}
	
}
