/*
 * Requests the call rate, destination and SMS rate of a number by HTTP POST and passes them to
 * every registered listener. check sets up an HttpRequestAsyncTask whose overridden
 * buildHttpRequest sends Basic authorization, a user agent, the number, and the user's login and
 * password from app settings as form fields. The response callback parses a JSON body from the
 * first result and calls onCheckRate, which builds one RateInfo for each listener in mListeners. A
 * reply that cannot be parsed is logged, and no listener is called.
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

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.http.ResellerHttpAuthorizationHelper;
import unique.packagename.util.StringUtils;

public class VippieHttpCheckRate implements ICheckRateHandler {

	/**
	 * Copy-on-write set: duplicates are kept once, and onCheckRate iterates over a snapshot, so a
	 * listener can unregister inside its callback without disturbing the loop.
	 */
	private CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateListener>();
	private static final String JSON_CALL_RATE_TAG = "cr";
	private static final String JSON_RATE_TAG = "r";
	private static final String JSON_SMS_RATE_TAG = "sr";
	private static final String JSON_DESTINATION = "d";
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
		Log.d("VippieHttpCheckRate: check for number=" + number);
		HttpRequestAsyncTask task = new HttpRequestAsyncTask(context){
			
			@Override
			public void onResponseResult(HttpActionResponse response) {
				String callRate = "";
				String smsRate = "";
				// Every value defaults to "", so absent keys still produce a notification with
				// empty strings rather than nulls.
				String destination = "";
				
				if (HttpActionResponse.Status.OK.equals(response.getStatus()) && response != null){
		           
		            try{
		            	// rates come as JSON: call rate and destination under "cr", sms rate under "sr"
		            	Log.e("VippieHttpCheckRate: ws response: "+response.getResults()[0]);
		                // Example: {"cr":{"r":"0.05","d":"Poland"},"sr":{"r":"0.10"}} gives
		                // callRate "0.05", destination "Poland" and smsRate "0.10". The
		                // destination is read only inside "cr". A non-object under "cr" or "sr"
		                // throws JSONException, and listeners are skipped.
		                JSONObject rates = new JSONObject(response.getResults()[0]);
		                	if (rates.has(JSON_CALL_RATE_TAG)){
		                	JSONObject callRateObj = rates.getJSONObject(JSON_CALL_RATE_TAG); 
	        				if (callRateObj.has(JSON_RATE_TAG)) {
	        					callRate = callRateObj.getString(JSON_RATE_TAG);
	        	            }
	        				if (callRateObj.has(JSON_DESTINATION)) {
	        					destination = callRateObj.getString(JSON_DESTINATION);
	        	            }	        				
		                	}
		                	if (rates.has(JSON_SMS_RATE_TAG)){
			                	JSONObject smsRateObj = rates.getJSONObject(JSON_SMS_RATE_TAG); 
		        				if (smsRateObj.has(JSON_RATE_TAG)) {
		        					smsRate = smsRateObj.getString(JSON_RATE_TAG);
		        	            }
			                }		                	
		            	
		            	// The checked number becomes the rate prefix, as in ResellerHttpCheckRate.
		            	VippieHttpCheckRate.this.onCheckRate(callRate, smsRate, number,destination);
		            }
		        	catch(JSONException e){
		        		Log.e("VippieHttpCheckRate: error parsing json from response", e);
		        	}
		        	catch(Exception e){
		        		Log.e("VippieHttpCheckRate: error parsing response", e);
		        	}
		       
				}
			}

			
			@Override
			public HttpRequestBase buildHttpRequest(IHttpAction action) {
		        HttpPost httpPost = null;
		        httpPost = new HttpPost(StringUtils.urlEscapingIllegalCharacters(action.getUrl()));
				
		            if (httpPost != null) {
		            	
		            	String resellerAuthorization = "API_USER:API_PASSWORD";
		            	String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
		            	
		            	// Basic authorization is the Base64 of the credential string; NO_WRAP
		            	// avoids the trailing newline that a header value cannot hold.
		            	httpPost.setHeader("Authorization", "Basic " + Base64.encodeToString(resellerAuthorization.getBytes(), Base64.NO_WRAP));
				        httpPost.setHeader("User-Agent", userAgent);
				        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				        
				        nameValuePairs.add(new BasicNameValuePair("n", number));
				        // Fields "l" and "p" carry the account login and password read from
				        // settings when the request is built, not the user and password arguments
				        // given to check.
				        nameValuePairs.add(new BasicNameValuePair("l", VippieApplication.getSettings().getUserName()));
				        nameValuePairs.add(new BasicNameValuePair("p", VippieApplication.getSettings().getPassword()));

				        try {
				            // The form body is UTF-8 encoded; since UTF-8 is always available, the
				            // catch is only there for the checked exception.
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

	
	
	private void onCheckRate(String callRate, String smsRate, String prefix, String destination) {
	
		// Unlike the reseller variant, destination is filled from the reply; duration stays null,
		// and the argument order is destination, rate, smsRate, duration, prefix.
		RateInfo rateInfo = new RateInfo(destination, callRate, smsRate, null, prefix);
		
		for (ICheckRateListener l : mListeners){
			l.onCheckRate(rateInfo);
		}
	}
	
	
}
