/*
 * Runs a batch of HTTP actions off the main thread with one shared Apache client and combines
 * their results. For each action, buildHttpRequest turns its method, URL and body into a request.
 * doInBackground adds the action's headers plus device and user-agent headers, and registers the
 * stored user name and password for the request's host. parseResponse reads the status, selected
 * headers and body, and hands 200 replies back to the action. An optional non-cancelable progress
 * dialog is shown in onPreExecute and dismissed before onResponseResult receives the combined
 * result.
 */
package unique.packagename.http;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.DeviceId;
import unique.packagename.util.StringUtils;

public class HttpRequestAsyncTask extends AsyncTask<IHttpAction, Void, HttpActionResponse> {

	public static final String HEADER_LAST_MOD_DATE = "Last-Modified";
	public static final String HEADER_THREADS_LAST_MOD_DATE = "X-Threads-Last-Modified";
	public static final String HEADER_THREAD_LAST_MOD_DATE = "X-Thread-Last-Modified";
	public static final String HEADER_RANGE = "Content-Range";
	private static final String TAG = HttpRequestAsyncTask.class.getSimpleName();
	private boolean mShowProgressDialog = false;
	private ProgressDialogCreator mProgressDialog = null;
	
	/**
	 * Only these response headers are copied into the map given to IHttpAction.getActionResponse;
	 * every other header of the reply is dropped.
	 */
	private static final List<String> sHandledHeadersFromResponse = new ArrayList<String>();
	static {
		sHandledHeadersFromResponse.add(HEADER_LAST_MOD_DATE);
		sHandledHeadersFromResponse.add(HEADER_THREAD_LAST_MOD_DATE);
		sHandledHeadersFromResponse.add(HEADER_THREADS_LAST_MOD_DATE);
		sHandledHeadersFromResponse.add(HEADER_RANGE);
	}

	private final Context mContext;

	public HttpRequestAsyncTask(Context context) {
		mContext = context;
	}

	public HttpRequestAsyncTask(boolean showProgressDialog, Context context) {
		mShowProgressDialog = showProgressDialog;
		mContext = context;
	}
	
	/**
	 * Hook run from onPostExecute on the main thread after the dialog is dismissed; it is empty
	 * here, so subclasses override it to receive the combined result.
	 */
	public void onResponseResult(HttpActionResponse response) {
		
	}
	
	@Override
	protected void onPreExecute() {
		// The null check keeps a second call from creating and showing another dialog.
		if(mShowProgressDialog && mProgressDialog == null) {
			mProgressDialog = new ProgressDialogCreator();
			mProgressDialog.create(mContext).show();
		}
	}
	
	/**
	 * Reads the user name and password from the settings on every request, so a changed login
	 * applies to the next action without recreating the task.
	 */
	protected UsernamePasswordCredentials getCredential() {
		String authUserName = VippieApplication.getSettings().getUserName();
		String password = VippieApplication.getSettings().getPassword();

		return new UsernamePasswordCredentials(authUserName, password);
	}

	@Override
	protected HttpActionResponse doInBackground(IHttpAction... actions) {

		HttpActionResponse response;
		// With no actions, the result is a failure carrying an IllegalArgumentException, and no
		// client is created.
		if(actions.length == 0) {
			response = new HttpActionResponse(HttpActionResponse.Status.FAIL,
					"Missing actions to do", new IllegalArgumentException(
							"Missing actions to do"));
		} else {
			try {
				// One client serves every action in the batch; its connection manager is shut down
				// after the loop.
				DefaultHttpClient client = FastPostHttp.getNewHttpClient();
				// Aggregate response: each action's own result is added to it in order, failures
				// included, so later actions still run after an earlier one fails.
				response = new HttpActionResponse();
				for (IHttpAction action : actions) {
					// Sits outside the inner try, so an IllegalStateException from building the
					// request reaches the outer catch, which replaces the whole result and
					// discards results already collected.
					HttpRequestBase httpRequest = buildHttpRequest(action);
					HttpActionResponse actionResponse;
					try {
						Map<String, String> headers = action
								.getHeaders(mContext);
						// The map returned by the action is changed in place; null is replaced by
						// an empty map.
						if (headers == null) {
							headers = new HashMap<String, String>();
						}
						// Put after the action's headers, so these three values win if the action
						// supplied the same keys.
						headers.put("X-VIPPIE-DEVICE-NAME", Build.MODEL);
						headers.put("X-VIPPIE-DEVICE-ID", DeviceId
								.getDeviceIdSipInstanceLikeFormat());
						headers.put("User-Agent", ResellerHttpAuthorizationHelper.getDialerUserAgent());
						
						for (Map.Entry<String, String> header : headers
								.entrySet()) {
							httpRequest.addHeader(header.getKey(), header.getValue());
						}

						// The scope is limited to the host and port of this request.
						client.getCredentialsProvider().setCredentials(
								new AuthScope(httpRequest.getURI().getHost(), httpRequest.getURI().getPort()), getCredential());

						// A URI without an explicit port has getPort() of -1, which AuthScope
						// treats as any port on that host, so the credentials just registered
						// still match.
						actionResponse = parseResponse(httpRequest.getURI()
								.toString(), action, client
								.execute(httpRequest));
					} catch (IllegalStateException e) {
						Log.w(TAG, "Problem with Http connection:"
								+ httpRequest.getURI(), e);
						// Each of these three failures is recorded as this action's result with
						// its own code, and the loop moves on to the next action.
						actionResponse = new HttpActionResponse(
								HttpActionResponse.Status.FAIL, HttpActionResponse.Code.ILLEGAL_STATE_EXCEPTION);
					} catch (ClientProtocolException e) {
						Log.w(TAG, "Code: 998" + "Problem with Http connection:"
								+ httpRequest.getURI(), e);
						actionResponse = new HttpActionResponse(
								HttpActionResponse.Status.FAIL, HttpActionResponse.Code.CLIENT_PROTOCOL_EXCEPTION);
					} catch (IOException e) {
						Log.w(TAG, "Code: 998"
								+ " Problem with parsing IOStreams:"
								+ httpRequest.getURI(), e);
						actionResponse = new HttpActionResponse(
								HttpActionResponse.Status.FAIL, HttpActionResponse.Code.IO_EXCEPTION);
					}
					response.add(actionResponse);
				}
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				// Any other exception turns the whole batch into a single failure with the
				// exception attached.
				Log.e(TAG, "Http: Unknow error", e);
				response = new HttpActionResponse(HttpActionResponse.Status.FAIL, "Unknown error", e);
			}
		}
		
		return response;
	}
	
	/**
	 * Reads the status, the handled headers and the body of the response
	 * and turns them into the result of the action.
	 * @param action - Current handling action 
	 */
	protected HttpActionResponse parseResponse(String uri, IHttpAction action, HttpResponse response) throws IOException {
		StatusLine statusLine = response.getStatusLine();
		HttpActionResponse actionResponse;
		int statusCode = statusLine.getStatusCode();
		// The body is read before the status is checked, so the entity is consumed for error
		// replies too; a reply without an entity yields an empty string.
		String responseBody = getBodyResponse(response);
		
		Map<String, String> headers = new HashMap<String, String>();
		for (String headerName : sHandledHeadersFromResponse) {
			for (Header he : response
					.getHeaders(headerName)) {
				// Keyed by the name as the server sent it; if a header repeats, the last value
				// stays.
				headers
						.put(he.getName(), he.getValue());
			}
		}
		
		Log.v(TAG, String.format("Action Url:%s|Status:%s|Headers:%s|Response:%s", uri, statusCode, headers, responseBody));
		switch (statusCode) {
		case HttpStatus.SC_OK:
			actionResponse = action.getActionResponse(responseBody, headers);
			break;
		default:
			// Any status other than 200, including other 2xx codes such as 204, becomes a failure
			// carrying the numeric status (for example, 401 gives FAIL with 401), and the action
			// never parses the body.
			actionResponse = new HttpActionResponse(
					HttpActionResponse.Status.FAIL, statusCode);
			break;
		}
		return actionResponse;
	}

	/**
	 * Blocks the caller until all actions finish. onPostExecute is not called here, so
	 * onResponseResult does not happen; the dialog is dismissed directly.
	 */
	public HttpActionResponse runInSyncMode(IHttpAction... params) {
		// Both onPreExecute and doInBackground run on the calling thread here.
		onPreExecute();
		HttpActionResponse response = doInBackground(params);
		if(mShowProgressDialog && mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		return response;
	}

	/**
	 * Maps the action's method to a request on the escaped URL. POST and PUT get the action's body
	 * only when it is not null, so a null body sends the request without an entity. Any exception,
	 * such as a URL the request constructor rejects or a null method reaching the switch, is
	 * logged and rethrown as IllegalStateException.
	 */
	public HttpRequestBase buildHttpRequest(IHttpAction action) {
		try {
			HttpRequestBase httpRequest = null;

			switch (action.getHttpMethod()) {
			case GET: {
				httpRequest = new HttpGet(
						StringUtils.urlEscapingIllegalCharacters(action
								.getUrl()));
				break;
			}
			case POST: {
				HttpPost httpPost = new HttpPost(
						StringUtils.urlEscapingIllegalCharacters(action
								.getUrl()));
				HttpEntity requestBody = action.getRequestBody();
				if (requestBody != null) {
					httpPost.setEntity(requestBody);
				}
				httpRequest = httpPost;
				break;
			}
			case PUT: {
				HttpPut httpPut = new HttpPut(
						StringUtils.urlEscapingIllegalCharacters(action
								.getUrl()));
				HttpEntity requestBody = action.getRequestBody();
				if (requestBody != null) {
					httpPut.setEntity(requestBody);
				}
				httpRequest = httpPut;
				break;
			}
			}

			return httpRequest;
		} catch (Exception e) {
			Log.w(TAG, "Cannot parse url", e);
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void onPostExecute(HttpActionResponse response) {
		// The dialog is dismissed before onResponseResult runs.
		if(mShowProgressDialog && mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		onResponseResult(response);
	}

	/**
	 * Reads the entity line by line with the default charset and joins the lines without
	 * separators, so a body of "a\nb" becomes "ab". No entity gives an empty string. The reader is
	 * closed even if reading fails.
	 */
	private String getBodyResponse(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			InputStream inputStr = entity.getContent();
			StringBuffer buffer = new StringBuffer();
			BufferedReader reader = new BufferedReader(new InputStreamReader( inputStr));
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
			} finally {
				reader.close();
			}
			return buffer.toString();
		}
		
		return "";
	}
	
	/**
	 * Holds at most one dialog per task: create returns the same instance on later calls, and
	 * dismiss logs a warning rather than throwing if dismissing fails.
	 */
	private static class ProgressDialogCreator {
		private ProgressDialog mProgressDialog;

		public Dialog create(Context context) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(context);
				mProgressDialog.setMessage(context
						.getString(R.string.http_connecting));
				
				// Non-cancelable, so the Back key does not close it while requests run.
				mProgressDialog.setCancelable(false);
			}

			return mProgressDialog;
		}

		public void dismiss() {
			if (mProgressDialog != null) {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
					Log
							.w(HttpRequestAsyncTask.TAG,
									"Dismissing log progress dialog failed");
				}
			}
		}
	}
	
	/**
	 * Request interceptor for preemptive Basic authentication. When the context has no auth scheme
	 * yet, it looks up credentials for the target host and port and installs BasicScheme with
	 * them, so the Authorization header goes out on the first request instead of after a 401
	 * challenge.
	 */
	class BasicHttpRequestInterceptor implements HttpRequestInterceptor {

		@Override
		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
			AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
		    CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
		    HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
		    
		    // Only fills in a scheme when none is chosen; with no stored credentials for that
		    // scope, it leaves the auth state unchanged.
		    if (authState.getAuthScheme() == null) {
		        AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
		        Credentials creds = credsProvider.getCredentials(authScope);
		        if (creds != null) {
		            authState.setAuthScheme(new BasicScheme());
		            authState.setCredentials(creds);
		        }
		    }
			
		}
		
	}
}
