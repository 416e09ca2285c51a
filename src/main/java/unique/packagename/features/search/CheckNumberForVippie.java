/*
 * Looks up a phone number on the server on a worker thread and reports the outcome through an
 * INumberSearch listener. checkForVippie strips the number, posts it to the search endpoint and
 * hands the reply to handleSearchResponse. handleSearchResponse either builds a FoundUser from the
 * first JSON entry or reports no match. onSearchStart and onSearchEnd bracket every attempt. Every
 * listener callback runs on the worker thread, not the caller's thread.
 */
package unique.packagename.features.search;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.util.StringUtils;

public class CheckNumberForVippie {

	private INumberSearch listener;
	public static final String SIP_NOT_FOUND = "sip_not_found";
	public static final String FREE_CALL = "free";

	public CheckNumberForVippie(INumberSearch listener) {
		this.listener = listener;
	}

	public void checkForVippie(final String number) {
		Thread th = new Thread() {
			@Override
			public void run() {
				listener.onSearchStart();
				String response = null;
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Keeps only digits and dots, so "+48 (12) 345-6" is sent as "48123456".
				String tel = number.replaceAll("[^0-9.]", "");
				Log.d("check isVippie for number: " + tel);
				nameValuePairs.add(new BasicNameValuePair("pn", tel));
				FastPostHttp httpPoster = new FastPostHttp();
				try {
					response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri("/search.ashx"));
					handleSearchResponse(response, number);
				} catch (Exception e) {
					Log.e(e);
				} finally {
					listener.onSearchEnd();
				}
				Log.d("Response for check number is in Vippie: \n" + response);
			}

		};
		th.start();
	}

	private void handleSearchResponse(String response, String number) throws JSONException {
		// A null, empty or "[]" reply counts as no match; when several users come back only the
		// first array element is used.
		if (!StringUtils.isNullOrEmpty(response) && !response.equals("[]")) {
			Log.d("xxx getting Vippie login ");
			JSONArray array = new JSONArray(response);
			JSONObject foundUser = array.getJSONObject(0);
			FoundUser user = new FoundUser(foundUser);
			// found user has no phone number, use the searched one
			if("".equals(user.getPhoneNumber())){
				user.setPhoneNumber(number);
			}
			listener.onFoundVippieByNb(user);
		} else {
			Log.d("xxx number is not Vippie");
			listener.onNotFoundVippieByNb(number);
		}
	}
}
