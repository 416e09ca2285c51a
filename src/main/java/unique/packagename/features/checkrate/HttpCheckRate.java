/*
 * Fetches a call rate with an HTTP GET and hands the parsed destination and rate to every
 * registered listener. check runs a CheckRateAction for the number on an HttpRequestAsyncTask. The
 * action builds the URL from app settings and splits the plain-text reply into a two-element
 * result array. On an OK status, onCheckRate wraps both values in a RateInfo for each listener in
 * mListeners, which is the only state the class keeps.
 */
package unique.packagename.features.checkrate;

import android.content.Context;

import com.jalvatra.util.Log;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.entity.StringEntity;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.AndroidSettings;

public class HttpCheckRate implements ICheckRateHandler {

	/**
	 * Copy-on-write set: a duplicate listener is stored once, and the loop in onCheckRate walks a
	 * snapshot, so a listener may unregister itself inside its callback.
	 */
	private CopyOnWriteArraySet<ICheckRateListener> mListeners = new CopyOnWriteArraySet<ICheckRateListener>();
	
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
		Log.d("HttpCheckRate: check for number=" + number);
		HttpRequestAsyncTask task = new HttpRequestAsyncTask(context){
			@Override
			public void onResponseResult(HttpActionResponse response) {
				// A reply with any other status reaches no listener.
				if (HttpActionResponse.Status.OK.equals(response.getStatus())){
					HttpCheckRate.this.onCheckRate(response.getResults());
				}
			}
		};
		task.execute(new CheckRateAction(number));
	}

	/**
	 * params comes from getActionResponse, with the destination at index 0 and the rate at index
	 * 1; either is null when its tag was missing. The four-argument RateInfo constructor leaves
	 * duration and prefix null and sets the SMS rate to "-1".
	 */
	private void onCheckRate(String[] params) {
		String destination = params[0];
		String rate = params[1];

		RateInfo rateInfo = new RateInfo(destination, rate, null, null);
		
		for (ICheckRateListener l : mListeners){
			l.onCheckRate(rateInfo);
		}
	}
	
	/**
	 * Operation for http check rate
	 */
	private class CheckRateAction implements IHttpAction {

		private String mNumber;
		
		public CheckRateAction(String number) {
			mNumber = number;
		}

		@Override
		public Map<String, String> getHeaders(Context context) {
			return null;
		}

		@Override
		public String getUrl() {
			// The @user@, @password@ and @prefix@ placeholders are replaced in that order, taking
			// the first two from the app settings and the last from the checked number.
			AndroidSettings s = VippieApplication.getSettings();
			String tmp = "".replace("@user@", s.getUserName());
			tmp = tmp.replace("@password@", s.getPassword());
			return tmp.replace("@prefix@", mNumber);
		}

		/* Response body is parsed as:
		destination=...;rate=...;
		Destination goes to results[0], call rate to results[1].
		Either may be null if not found.
		*/
		
		@Override
		public HttpActionResponse getActionResponse(String responseBody,
				Map<String, String> headers) {
			String destination = getValue(responseBody, "destination=", ";");
			String rate = getValue(responseBody, "rate=", ";");
			return new HttpActionResponse(HttpActionResponse.Status.OK, new String[]{destination, rate});
		}

		@Override
		public StringEntity getRequestBody() {
			return null;
		}

		@Override
		public HttpMethod getHttpMethod() {
			return HttpMethod.GET;
		}

		
		private String getValue(String data, String startTag, String endTag){
			String value = null;
			// find index of tag start
			int responseIdx1 = data.indexOf(startTag);
			if (responseIdx1 >= 0){
				// try to find index of tag end
				int responseIdx2 = data.indexOf(endTag, responseIdx1);
				// The end tag must lie at or after the value start. For
				// "destination=Poland;rate=0.02;" the start is at 0 and the first ";" is at 18,
				// which is at least 0+12, giving "Poland". "rate=;" yields an empty string, and a
				// missing tag or end tag leaves null.
				if (responseIdx2 >= responseIdx1 + startTag.length()){
					// value found
					value = data.substring(responseIdx1 + startTag.length(), responseIdx2);
				}
			}
			return value;
		}
		
	}
	
}
