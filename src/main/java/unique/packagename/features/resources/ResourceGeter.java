package unique.packagename.features.resources;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpHeader;
import unique.packagename.http.FastPostHttpUserAuth;

/**
 * Fetches one string resource by key from the web service and hands it to the provider.
 */
public class ResourceGeter {
	public static final String PROBLEM_GETING_RESOURCE = "";
	/** name of value in responced json which stores resource */
	public static final String RESOURCE_KEY_RESPONSE = "t";
	/** name of value in responced json which stores persone who recomened resource */
	public static final String RESOURCE_KEY_WHO_RECOMENDED = "tf";
	private static final String WS_RESOURCE_LINK = "/res.ashx";
	protected IResourceProvider mProvider;
	/**
	 * Allows to seth provider for resources
	 */
	public void setResourceProvider(IResourceProvider provider){
		this.mProvider = provider;
	}
	/**
	 * call to download resource form web server
	 * When resource is downloaded, IResourcePovider.onResource will be called
	 * @param key - id of resource
	 * @param language - language ISO alpha 2 language eg. en
	 */
	public boolean provideStringResource(final String key, final String language)
	{
		// Starts one new thread per call and always returns true; the text arrives later through
		// the provider.
		Thread th = new Thread() {
			@Override
			public void run() {
				String s = doStringResourceGet(key, language);
				// mProvider is read only when the thread runs, so it must be set before this
				// point.
				mProvider.onResource(s);
			}
		};
		th.start();
		return true;
	}
	/**
	 * Makes WS call to get resource
	 */
	private String doStringResourceGet(String key, String language) {
		Log.i("Resource geter: get res for: " + key + " language: " + language);
		String response= PROBLEM_GETING_RESOURCE;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("k", key));
		FastPostHttpUserAuth httpPoster = new FastPostHttpUserAuth();
		if (nameValuePairs != null){
			try {
				ArrayList<FastPostHttpHeader> headers = new ArrayList<FastPostHttpHeader>(1);
				// The key goes as form field k and the language as the Accept-Language header.
				headers.add(new FastPostHttpHeader("Accept-Language", language));
				response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(WS_RESOURCE_LINK), headers);
				Log.d("response: " + response);
			} catch (Exception e) {
				Log.e(e);
				// Any request failure returns the problem value without trying to parse it.
				return response;
			}
		}
		// Replies of three characters or fewer are treated as no resource.
		if(response.length() > 3)
		{
			//if length is larger than 3 then it should be JSON string
			try {
				JSONObject jObject = new JSONObject(response);
				return jObject.getString(RESOURCE_KEY_RESPONSE);
			} catch (JSONException e) {
				Log.e("Problem parsing resource response: ", e);
			}
			// A reply that is not JSON, or lacks key t, is passed on as raw text.
			return response;
		}
		return PROBLEM_GETING_RESOURCE;
	}

}
