/*
 * Finalizes a Google purchase with a POST to a fixed endpoint. The JSON body carries the plain and
 * encrypted purchase data given to the constructor. The reply must be a JSON array, and its
 * elements become the string results of an OK response. A body that is not a JSON array gives a
 * FAIL response carrying the log text and the parse exception.
 */
package unique.packagename.http;

import android.content.Context;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePaymentFinalize implements IHttpAction{

	String plainData;
	String encryptedData;
	
	
	public GooglePaymentFinalize(String plainData, String encryptedData) {
		this.plainData = plainData;
		this.encryptedData = encryptedData;
	}
	
	@Override
	public String getUrl() {
		return String.format("%s%s", "https://shop.voiceapp.example/osand/", "android.finalize");
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public HttpActionResponse getActionResponse(String body, Map<String, String> headers) {
		HttpActionResponse response;
		try {
			// Throws JSONException unless the whole body is a JSON array; an empty array still
			// gives OK, with a zero-length result array.
			JSONArray jsonArray = new JSONArray(body);
			String[] resultParams = new String[jsonArray.length()];
			for (int i=0; i<jsonArray.length(); i++){
				resultParams[i]=jsonArray.getString(i);
			}

			response = new HttpActionResponse(HttpActionResponse.Status.OK, resultParams);

		} catch (JSONException e) {
			response = getErrorResponse(e);
		}
		return response;
	}

	@Override
	public StringEntity getRequestBody() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("plainData", plainData);
			jObj.put("encryptedData", encryptedData);
			// Any failure while building the body is only logged, and the method falls through to
			// return null, so callers get no body rather than an exception.
			StringEntity se = new StringEntity(jObj.toString());
			return se;
		} catch (JSONException e) {
			Log.e("HttpAction.FinalizeTranaction: Problems with creating JSON object", e);
		} catch (UnsupportedEncodingException e) {
			Log.e(e);
		}
		return null;
	}

	@Override
	public Map<String, String> getHeaders(Context context) {
		return null;
	}
	
	private static HttpActionResponse getErrorResponse(JSONException e) {
		HttpActionResponse response;
		String logString = "HTTP: Problem with parsing json reqest"; 
		Log.e(logString, e);
		response = new HttpActionResponse(HttpActionResponse.Status.FAIL, logString, e);
		return response;
	}
	
}
