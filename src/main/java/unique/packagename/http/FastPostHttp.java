/*
 * Sends one HTTP request per call with a freshly built Apache HttpClient and returns the body,
 * Date and Expires headers and status code as a FullResponse. Every overload funnels into the
 * four-argument requestFullResponse. That method asks the overridable getHttpMethod for the
 * request, then adds the user agent, device headers, Authorization and caller headers, then either
 * form parameters or a raw body. Subclasses change the verb or the Authorization header by
 * overriding these hooks. mPost and mHttpResponse are instance fields overwritten by each call, so
 * calls on one instance must not overlap, and the two getters report the most recent response.
 */
package unique.packagename.http;

import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import unique.packagename.VippieApplication;
import unique.packagename.registration.DeviceId;

public class FastPostHttp
{
    public static final String DEVICE_NAME_HEADER = "X-VIPPIE-DEVICE-NAME";
	public static final String DEVICE_ID_HEADER = "X-VIPPIE-DEVICE-ID";
	public static final String DEVICE_USER_AGENT = "User-Agent";
	
	public static final String TAG = FastPostHttp.class.getSimpleName();
	protected HttpRequestBase mPost = null;
	
    private HttpResponse mHttpResponse;
	
	
	/**
	 * Values not received stay as "" and 0, so a status of 0 means no response was obtained.
	 */
	public static class FullResponse
	{
		public final String response;
		public final String date;
		public final String expires;
		public final int httpResponse;

		public FullResponse(String response, String date, String expires, int httpResponse)
		{
			this.response = response;
			this.date = date;
			this.expires = expires;
			this.httpResponse = httpResponse;
		}
		
		public static FullResponse getEmptyResponse()
		{
			return new FullResponse("","","",0);
		}

		@Override
		public String toString()
		{
			return "FullResponse{" +
			       "response='" +
			       response +
			       '\'' +
			       ", date='" +
			       date +
			       '\'' +
			       ", expires='" +
			       expires +
			       '\'' +
			       ", httpResponse=" +
			       httpResponse +
			       '}';
		}
	}

	/**
	 * Same as passing null headers. Only the body text is returned, and it is "" on any failure or
	 * non-200 status.
	 */
	public String request(List<NameValuePair> parameters, String requestLink)
	{
		return request(parameters, requestLink, null);
	}
	
	public String request(List<NameValuePair> parameters, String requestLink, ArrayList<FastPostHttpHeader> headers)
	{
		final FullResponse fullResponse = requestFullResponse(parameters, requestLink, headers);
		return fullResponse.response;
	}

	public FullResponse requestFullResponse(List<NameValuePair> parameters, String requestLink, List<FastPostHttpHeader> headers)
	{
		return requestFullResponse(parameters, null, requestLink, headers);
	}

	public FullResponse requestFullResponse(StringEntity postBody, String requestLink, List<FastPostHttpHeader> headers)
	{
		return requestFullResponse(null, postBody, requestLink, headers);
	}
	
	/**
	 * If both parameters and postBody are given, parameters win. If building the request throws,
	 * for example on a malformed link, nothing is sent and a FullResponse with "" fields and
	 * status 0 is returned.
	 */
	public FullResponse requestFullResponse(List<NameValuePair> parameters, StringEntity postBody, String requestLink, List<FastPostHttpHeader> headers)
	{
		try
		{
			mPost = getHttpMethod(requestLink);
		}catch(Exception e)
		{
			mPost = null;
			Log.e(e);
		}
		DefaultHttpClient mHttpClient = getNewHttpClient();
		String response = "";
        String date = "";
		String expires = "";
		int httpStatusCode = 0;
		
		if (mPost != null) // null if the request could not be created
		{
			String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
			mPost.setHeader(DEVICE_USER_AGENT, userAgent);
		    
			// Order matters: Authorization uses setHeader and replaces any earlier one, while
			// custom headers are added afterward with addHeader. A caller-supplied Authorization
			// therefore becomes a second header instead of replacing it.
			addVippieHeaders();
			setPostAuthorizationHeader();
			setCustomHeaders(headers);
			
			if (parameters != null)
				setNameValuePairs(parameters);
			else if(postBody != null)
				setStringEntity(postBody);

			try
			{
				HttpResponse res = mHttpClient.execute(mPost);
				mHttpResponse = res;
				StringBuilder sb = new StringBuilder();
				date = extractHeader("Date", sb, res);
				expires = extractHeader("Expires", sb, res);
				httpStatusCode = res.getStatusLine().getStatusCode();
				// The body is read only for 200. Other statuses keep response "" but still report
				// their code. An exception while reading keeps any Date, Expires and status
				// already captured.
				if (httpStatusCode == 200)
				{
					HttpEntity entity = res.getEntity();
					Header header = res.getFirstHeader("charset");
					// The charset comes from a response header literally named "charset", not from
					// Content-Type, and defaults to UTF-8.
					String charSet = header == null ? HTTP.UTF_8 : header.getValue();
					if (entity == null)
						response = "";
					else
						response = EntityUtils.toString(entity, charSet);
				} else
				{
					Log.w("WA Http error:" + httpStatusCode);
				}
			}
			catch (HttpResponseException e)
			{
				Log.e("FastPostHttp HttpResponseException ", e);
			} 
			catch (ClientProtocolException e)
			{
				Log.e("FastPostHttp ClientProtocolException ", e);
			} 
			catch (IOException e)
			{
				Log.e("FastPostHttp IOException ", e);
			}
		}
		// Runs on every path, including failures. The body has already been copied into a String,
		// so closing the connections loses nothing.
		mHttpClient.getConnectionManager().shutdown();
		FullResponse fullResponse = new FullResponse(response, date, expires, httpStatusCode);
		return fullResponse;
	}
	
	private void printRequest(HttpRequestBase requestBase)
	{
		String content = null;
		try
		{
			content = EntityUtils.toString(((HttpPost) requestBase).getEntity());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		String printText = "";
		android.util.Log.d(TAG, "Request start");
		Header[] headers = requestBase.getAllHeaders();
		System.out.println(requestBase.toString());
		for(Header header : headers)
			printText = printText + header.getName() + ": " + header.getValue() + "\n";
			
		printText = printText + content;
		android.util.Log.d(TAG, printText);
	}
	
	/**
	 * Hook for subclasses to pick the HTTP verb. The default is POST.
	 */
	@NonNull
	protected HttpRequestBase getHttpMethod(String requestLink)
	{
		return new HttpPost(requestLink);
	}

	/**
	 * Returns "" when the header is absent, and otherwise also appends the whole header line to
	 * sb.
	 */
	protected String extractHeader(String name, StringBuilder sb, HttpResponse res)
	{
		String value = "";
		Header h = res.getFirstHeader(name);
		if(h != null) {
		    sb.append(h.toString()).append("\n");
		    value = h.getValue();
		}
		return value;
	}
	
	private void handleConnException(Exception e)
	{
		applyDUUAEproxy();
	}
	
	private void applyDUUAEproxy()
	{
		VippieApplication.getWAServersProvider().switchToTempProxy();
	}

	private String printHeaders()
	{
		StringBuilder sb = new StringBuilder(100);
		Header[] headers = mPost.getAllHeaders();
		for (int i = 0; i < headers.length; i++)
		{
			sb.append(headers[i].toString()).append("\n");
		}
		return sb.toString();
	}
	
	protected void addVippieHeaders()
	{
		mPost.addHeader(DEVICE_NAME_HEADER, Build.MODEL);
		mPost.addHeader(DEVICE_ID_HEADER, DeviceId.getDeviceIdSipInstanceLikeFormat());
	}
	
	/**
	 * Only entity-enclosing requests such as POST carry a body. For a DELETE the parameters are
	 * dropped without any error. The form is encoded as UTF-8.
	 */
	protected void setNameValuePairs(List<NameValuePair> parameters)
	{
		if (mPost instanceof HttpEntityEnclosingRequestBase)
		{
			try {
				((HttpEntityEnclosingRequestBase) mPost).setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	private void setStringEntity(StringEntity postBody)
	{
		if (mPost instanceof HttpEntityEnclosingRequestBase)
			((HttpEntityEnclosingRequestBase) mPost).setEntity(postBody);
	}

	/**
	 * A null list and null entries are skipped, and repeated names are all sent.
	 */
	private void setCustomHeaders(List<FastPostHttpHeader> headers)
	{
		if (headers != null)
			for (FastPostHttpHeader httpFastPostHeader : headers)
			{
				if (httpFastPostHeader != null)
					mPost.addHeader(httpFastPostHeader.name, httpFastPostHeader.value);
			}
	}
	
	/**
	 * Sets a Basic header from a constant string, replacing any existing one. Subclasses override
	 * this to use account credentials.
	 */
	protected void setPostAuthorizationHeader()
	{
		mPost.setHeader("Authorization", "Basic " + Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), Base64.NO_WRAP));
	}
	
	/**
	 * HTTP/1.1 with 30-second connect and read timeouts, port 80 for http and 443 for https with
	 * the default SSL factory. If setup throws, a plain DefaultHttpClient without these settings
	 * is used.
	 */
	public static DefaultHttpClient getNewHttpClient() 
	{
	    DefaultHttpClient ret;
		try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
	        HttpConnectionParams.setConnectionTimeout(params, 30000);
	        HttpConnectionParams.setSoTimeout(params, 30000);

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        ret = new DefaultHttpClient(ccm, params);
			
		} catch(Exception e)
		{
	        ret = new DefaultHttpClient();
		}
		
		return ret;
	}
	
	/**
	 * Needs a completed request whose response contains the header, since both are dereferenced
	 * without checks.
	 */
	public String getResponseHeaderValue(String headerName)
	{
		return mHttpResponse.getFirstHeader(headerName).getValue();
	}
	
	public int getStatusCodeResponse()
	{
		return mHttpResponse.getStatusLine().getStatusCode();
	}
}
