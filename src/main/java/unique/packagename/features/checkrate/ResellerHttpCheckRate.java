/*
 * Asks a reseller web service for the call and SMS rates of a number by HTTP POST, then passes
 * them to every registered listener. check overrides the request building of an
 * HttpRequestAsyncTask to send Basic authorization, a user agent and the number as form field "n".
 * The response callback reads a JSON body from the first result and calls onCheckRate, which
 * builds one RateInfo for all listeners in mListeners. A body that fails to parse is only logged,
 * so no listener hears of that request.
 */
package unique.packagename.features.checkrate;

import android.content.Context;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.StringUtils;

public class ResellerHttpCheckRate implements ICheckRateHandler {

	/**
	 * Copy-on-write set: duplicates are stored once, and notification iterates over a snapshot, so
	 * listeners can unregister during a callback.
	 */
	private CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateListener>();
	private static final String JSON_CALL_RATE_TAG = "cr";
	private static final String JSON_RATE_TAG = "r";
	private static final String JSON_SMS_RATE_TAG = "sr";
	@Override
	public void registerListener(ICheckRateListener listener) {
		if (listener != null){
			mListeners.add(listener);
		}
	}

	@Override
	public void unregisterListener(ICheckRateListener listener) {
		if (listener != null){
			mListeners.remove(listener);
		}
	}

	@Override
	public void check(Context context, String user, String password, String number) {
		Log.d("ResellerHttpCheckRate: check for number=" + number);
		HttpRequestAsyncTask task = new HttpRequestAsyncTask(context){
			
			@Override
			public void onResponseResult(HttpActionResponse response) {
				// Empty strings are the defaults, so a missing "cr", "sr" or "r" key still
				// notifies listeners, with "" in place of a null.
				String callRate = "";
				String smsRate = "";
				
				if (HttpActionResponse.Status.OK.equals(response.getStatus()) && response != null){
		           
		            try{
		            	// rates come as JSON: call rate under "cr", sms rate under "sr", value in "r"
		            	Log.e("ResellerHttpCheckRate: ws response: "+response.getResults()[0]);
		                // Example: {"cr":{"r":"0.05"},"sr":{"r":"0.10"}} gives callRate "0.05" and
		                // smsRate "0.10". If "cr" or "sr" holds a non-object, getJSONObject
		                // throws, and the catch below skips notification.
		                JSONObject rates = new JSONObject(response.getResults()[0]);
		                	if (rates.has(JSON_CALL_RATE_TAG)){
		                	JSONObject callRateObj = rates.getJSONObject(JSON_CALL_RATE_TAG); 
	        				if (callRateObj.has(JSON_RATE_TAG)) {
	        					callRate = callRateObj.getString(JSON_RATE_TAG);
	        	            }
		                	}
		                	if (rates.has(JSON_SMS_RATE_TAG)){
			                	JSONObject smsRateObj = rates.getJSONObject(JSON_SMS_RATE_TAG); 
		        				if (smsRateObj.has(JSON_RATE_TAG)) {
		        					smsRate = smsRateObj.getString(JSON_RATE_TAG);
		        	            }
			                }		                	
		            	
		            	// The checked number is passed on as the rate prefix.
		            	ResellerHttpCheckRate.this.onCheckRate(callRate, smsRate, number);
		            }
		        	catch(JSONException e){
		        		Log.e("ResellerHttpBalance: error parsing json from response" + e);
		        	}
		        	catch(Exception e){
		        		Log.e("ResellerHttpBalance: error parsing response" + e);
		        	}
		       
				}
			}

			
			@Override
			public HttpRequestBase buildHttpRequest(IHttpAction action) {
		        HttpPost httpPost = null;
		        httpPost = new HttpPost(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));
				
		            if (httpPost != null) {
		            	
		            	String resellerAuthorization = ResellerHttpAuthorizationHelper.getResellerAuthorizationString();
		            	String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
		            	
		            	// The helper's credential string is Base64-encoded for HTTP Basic auth;
		            	// NO_WRAP keeps the result on one line, since a header value cannot
		            	// contain line breaks.
		            	httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(resellerAuthorization.getBytes(), Base64.NO_WRAP));
				        httpPost.setHeader("User-Agent", userAgent);
				        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				        
				        nameValuePairs.add(new BasicNameValuePair("n", number));			        
				        
				        try {
				            // UTF-8 is always supported by Java, so this catch exists only to
				            // satisfy the checked exception; the body is "n=<number>"
				            // form-encoded.
				            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				            } 
				        catch (UnsupportedEncodingException e1) {
				        	e1.printStackTrace();
				        }
		            }
				return httpPost;
		
			}

		};
		
		task.execute(HttpAction.ResellerCheckRate);
	}

	
	
	private void onCheckRate(String callRate, String smsRate, String prefix) {
	
		// The destination and duration stay null, because this service's reply carries neither;
		// the argument order is destination, rate, smsRate, duration, prefix.
		RateInfo rateInfo = new RateInfo(null, callRate, smsRate, null, prefix);
		
		for (ICheckRateListener l : mListeners){
			l.onCheckRate(rateInfo);
		}
	}
	
	
}
