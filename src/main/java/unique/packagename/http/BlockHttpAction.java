/*
 * Sets or clears a block on a single login by posting to the contacts.ashx path of the URI from
 * the application's server provider. The constructor chooses the remote method from the flag and
 * serializes the login as a one-element JSON array. getRequestBody sends that array with the
 * account user name, password and method name as form fields. getActionResponse turns the reply
 * text into a status.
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

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import unique.packagename.VippieApplication;

public class BlockHttpAction implements IHttpAction
{
	private static final String TAG = BlockHttpAction.class.getSimpleName();

	private static final String SET_BLOCK_METHOD = "setBlock";
	private static final String DEL_BLOCK_METHOD = "delBlock";
	
	private static final String WS_PROFILE_LINK = "/contacts.ashx";
	
	private String method;
	private String login;
	
	/**
	 * For example true and "bob" give method "setBlock" and params ["bob"]. false gives
	 * "delBlock".
	 */
	public BlockHttpAction(boolean isBlocked, String login)
	{
		if(isBlocked)
			method = SET_BLOCK_METHOD;
		else
			method = DEL_BLOCK_METHOD; 
		
		ArrayList<String> logins = new ArrayList<String>();
		logins.add(login);
		JSONArray loginsList = new JSONArray(logins);
		this.login = loginsList.toString();
	}
	
	@Override
	public String getUrl()
	{
		return VippieApplication.getWAServersProvider().createUri(WS_PROFILE_LINK);
	}

	@Override
	public HttpActionResponse getActionResponse(String response, Map<String, String> headers)
	{
		HttpActionResponse actionResponse;
		// Only the exact text "200" is success, with the text kept. Other numeric text such as
		// "403" becomes FAIL with 403, and non-numeric text becomes FAIL with STATUS_UNKNOWN.
		if(response.equals("200"))
		{
			actionResponse = new HttpActionResponse(HttpActionResponse.Status.OK, response);
		} else
		{
			try {
				actionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, Integer.parseInt(response));
			}catch(NumberFormatException ex)
			{
				actionResponse = new HttpActionResponse(HttpActionResponse.Status.FAIL, STATUS_UNKNOWN);
			}
		}
		
		return actionResponse;
	}

	@Override
	public HttpEntity getRequestBody()
	{
		// Stays null, and is returned as null, when the form encoding fails.
		StringEntity requestStringEntity = null;
		// Sized for the four fields added below.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		try
		{
			final Settings settings = VippieApplication.getSettings();
			nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
			nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
			if(login != null)
				nameValuePairs.add(new BasicNameValuePair("params", login));
			nameValuePairs.add(new BasicNameValuePair("method", method));
			requestStringEntity = new UrlEncodedFormEntity(nameValuePairs);
		} catch (UnsupportedEncodingException e)
		{
			Log.e(TAG, "", e);
		}
		
		return requestStringEntity;
	}

	@Override
	public HttpMethod getHttpMethod()
	{
		return HttpMethod.POST;
	}

	@Override
	public Map<String, String> getHeaders(Context context)
	{
		Settings settings = VippieApplication.getSettings();
		String auth = String.format("%s:%s", settings.getUserName(), settings.getPassword());
		
		Map<String, String> headers = new HashMap<String, String>();
		// The Authorization value is "Basic " plus the Base64 of a constant string. NO_WRAP keeps
		// it on one line, since a header value cannot contain line breaks.
		headers.put("Authorization", "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP));
		return headers;
	}

}
