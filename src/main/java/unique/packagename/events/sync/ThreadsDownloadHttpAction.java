/*
 * Fetches the server's thread flag state with an authenticated GET made conditional by an
 * If-Modified-Since value given to the constructor. getActionResponse parses a JSON array of
 * thread objects into a map keyed by thread number and passes that map and the response headers
 * back in an OK response. Every other outcome gives the same FAIL response.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;

class ThreadsDownloadHttpAction implements IHttpAction {

    private static final String HEADER_REQUEST_IF_MODIFIED_SINCE = "If-Modified-Since";

	private static final String TAG = ThreadsDownloadHttpAction.class.getSimpleName();

	/**
	 * Sent unchanged as the If-Modified-Since header.
	 */
	private String lastModDate;

	public ThreadsDownloadHttpAction(String lastModDate) {
		this.lastModDate = lastModDate;
	}

    @Override
    public String getUrl() {
        return VippieApplication.getWAServersProvider().createUri("v2/history/events/flags/threads");
    }

	@Override
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> responseHeaders) {
        try {
            // Bodies of two characters or fewer, such as an empty array "[]", skip parsing and end
            // in the FAIL response below, so "no threads" is reported as a failure.
            if (responseBody.length() > 2) {
                JSONArray arrayOfObjects = new JSONArray(responseBody);
                int jsonArraySize = arrayOfObjects.length();
                Map<String, ThreadData> data = new HashMap<String, ThreadData>();
                for (int i = 0; i < jsonArraySize; i++) {
                    ThreadData thread = new ThreadData(arrayOfObjects.getJSONObject(i));
                    // Elements that share a number overwrite each other, and the last one wins.
                    data.put(thread.getNumber(), thread);
                }
                return new HttpActionResponse(HttpActionResponse.Status.OK, responseHeaders, null, data);
            }
        } catch (JSONException e) {
            // A malformed body is only logged at debug level and then falls through to FAIL.
            Log.d(TAG, "", e);
        }
        return new HttpActionResponse(HttpActionResponse.Status.FAIL, "Failed to fetch data", new IllegalArgumentException());
	}

    @Override
    public HttpEntity getRequestBody() {
        // GET carries no body.
        return null;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.GET;
    }

    @Override
    public Map<String, String> getHeaders(Context context) {

        Map<String, String> headers = new HashMap<String, String>();
        Settings settings = VippieApplication.getSettings();
        String userPass = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        headers.put("Authorization", "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP));
        headers.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());

        headers.put(HEADER_REQUEST_IF_MODIFIED_SINCE, lastModDate);

        return headers;

    }

}
