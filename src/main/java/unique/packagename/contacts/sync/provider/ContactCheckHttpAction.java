/*
 * Asks the contacts endpoint, by form POST, whether the changes for an earlier upload token are
 * ready, and turns the reply into a list of ADD and DEL phone deltas or a failure code. The
 * request carries the account's login, password, the token and method "check", plus a fixed Basic
 * Authorization header; BuddyContactSyncProvider polls with it and retries while the code is
 * pending.
 */
package unique.packagename.contacts.sync.provider;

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
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.sync.provider.PhoneBookContact.PhoneDelta;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpActionResponse.Status;
import unique.packagename.http.IHttpAction;

class ContactCheckHttpAction implements IHttpAction {
	private static final String TAG = ContactCheckHttpAction.class
			.getSimpleName();

	private static final String URL_SUFIX = "/contacts.ashx";
	private static final String METHOD_CHECK_TOKEN = "check";

	private String token;

	ContactCheckHttpAction(String token) {
		this.token = token;
	}

	@Override
	public String getUrl() {
		return VippieApplication.getWAServersProvider().createUri(URL_SUFIX);
	}

	/**
	 * Bodies longer than three characters are parsed as JSON, with a parse error giving FAIL 996.
	 * Shorter bodies are either "{}", meaning OK with no changes, or a status number: "454" gives
	 * FAIL 454, which the poller treats as pending, and anything non-numeric gives 999. A
	 * five-digit body such as "12345" reaches the JSON branch and fails with 996.
	 */
	@Override
	public HttpActionResponse getActionResponse(String responseBody,
			Map<String, String> headers) {
		HttpActionResponse response;
		if (responseBody.length() > 3) {
			try {
				List<PhoneDelta> phoneDeltas = parseJSonResponse(responseBody);
				response = new HttpActionResponse(Status.OK, phoneDeltas);
			} catch (JSONException e) {
				Log.e(TAG, "", e);
				response = new HttpActionResponse(Status.FAIL, 996);
			}

		} else {
			if (responseBody.equals("{}")) {
				response = new HttpActionResponse(Status.OK,
						new ArrayList<PhoneDelta>());
			} else {
				try {
					response = new HttpActionResponse(Status.FAIL,
							Integer.parseInt(responseBody));
				} catch (NumberFormatException e) {
					response = new HttpActionResponse(Status.FAIL, 999);
				}

			}
		}
		return response;
	}

	/**
	 * ADD deltas come before DEL ones; a missing "add" or "del" object adds nothing, so a body
	 * with neither yields an empty list.
	 */
	private List<PhoneDelta> parseJSonResponse(String response)
			throws JSONException {
		List<PhoneDelta> phoneDeltas = new ArrayList<PhoneDelta>();
		JSONObject responseObj = new JSONObject(response).optJSONObject("add");
		if (responseObj != null) {
			phoneDeltas.addAll(PhoneBookContact.parseDeltaContacts(
					PhoneDelta.Type.ADD, responseObj));
		}
		responseObj = new JSONObject(response).optJSONObject("del");
		if (responseObj != null) {
			phoneDeltas.addAll(PhoneBookContact.parseDeltaContacts(
					PhoneDelta.Type.DEL, responseObj));
		}
		return phoneDeltas;
	}

	/**
	 * Returns null if UTF-8 form encoding fails; the fields are sent under the keys l, p, cl and
	 * sm.
	 */
	@Override
	public StringEntity getRequestBody() {
		StringEntity requestStringEntity = null;
		try {
			Settings settings = VippieApplication.getSettings();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("l", settings
					.getUserName()));
			nameValuePairs.add(new BasicNameValuePair("p", settings
					.getPassword()));
			nameValuePairs.add(new BasicNameValuePair("cl", token));
			nameValuePairs.add(new BasicNameValuePair("sm", METHOD_CHECK_TOKEN));
			requestStringEntity = new UrlEncodedFormEntity(nameValuePairs,
					HTTP.UTF_8);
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
		headers.put(
				"Authorization",
				"Basic "
						+ Base64.encodeToString(
								"API_USER:API_PASSWORD".getBytes(),
								Base64.NO_WRAP));
		return headers;
	}
}
