/*
 * Marks items, identified by string ids, as read with one POST to a server-relative handler path.
 * The form body carries a command field and a JSON parameter listing the ids. The request carries
 * a Basic Authorization header built from the stored login. The reply body, not the HTTP status,
 * decides success.
 */
package unique.packagename.http;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;

public class MarkAsReadHttpAction implements IHttpAction {

	private static final String TAG = MarkAsReadHttpAction.class.getSimpleName();

	private static final String CM_PARAM = "cm";
	private static final String PM_PARAM = "pm";
	private static final String ID_PARAM = "id";
	private static final String SET_READ = "setRead";

	private static final String URL = "/ch.ashx";   
	
	/**
	 * Stored as given rather than copied, so changes to the list before the request is built show
	 * up in the body; ids are sent in list order.
	 */
	private List<String> mIds; 

	public MarkAsReadHttpAction(List<String> ids) {
		mIds = ids;
	}

	@Override
	public String getUrl() {    
		return VippieApplication.getWAServersProvider().createUri(URL);
	}

	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers) {
		HttpActionResponse actionResponse;
		// A body of exactly "200" is success. Any other three-character body is read as a numeric
		// code; for example, "403" gives FAIL with 403. Longer or shorter bodies become the
		// failure message.
		if ("200".equals(responseBody)) {
			actionResponse = new HttpActionResponse(HttpActionResponse.Status.OK, null);
		} else if (responseBody.length() == 3){
			actionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(responseBody));
		} else {
			actionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, responseBody);
		}
		return actionResponse;
	}

	@Override
	public StringEntity getRequestBody() {
		// UrlEncodedFormEntity is a StringEntity, which fits the return type. For ids ["a","b"],
		// the form is cm=setRead and pm={"id":["a","b"]}, URL-encoded.
		UrlEncodedFormEntity result;
		JSONObject param = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (String id : mIds) {
				array.put(id);
			}
			param.put(ID_PARAM, array);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
			pairs.add(new BasicNameValuePair(CM_PARAM, SET_READ));
			pairs.add(new BasicNameValuePair(PM_PARAM, param.toString()));    
			result = new UrlEncodedFormEntity(pairs);
		} catch (JSONException | UnsupportedEncodingException e) {
			Log.e(TAG, "", e);
			// On an encoding failure the body is null, and buildHttpRequest then sends the POST
			// with no entity.
			result = null;
		}
		return result;
	}   

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		Map<String, String> result = new HashMap<String, String>();
		Settings settings = VippieApplication.getSettings();
		final String authString = String.format("%s:%s", settings.getUserName(), settings.getPassword());
		// The credentials string is "user:password" in the default charset; NO_WRAP keeps the
		// Base64 value on one line so it fits in a single header.
		result.put("Authorization", "Basic " + Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP));
		return result;
	}
}
