/*
 * Posts the parameters a subclass supplies to the group-chat web endpoint GROUP_CHAT_WA_LINK, on a
 * server URI from the application's provider. The background result then goes to handleResponse
 * when it is non-empty, and to handleError when it is null or empty.
 */
package unique.packagename.messages.groupchat;

import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.util.StringUtils;

public abstract class GroupChatAsyncTask extends AsyncTask<Void, Void, String> {

	private static final String GROUP_CHAT_WA_LINK = "/gch.ashx";

	@Override
	protected String doInBackground(Void... params) {
		FastPostHttpUserAuth request = new FastPostHttpUserAuth();
		String response = request.request(providedParams(),
				VippieApplication.getWAServersProvider().createUri(GROUP_CHAT_WA_LINK));
		return response;
	}

	/**
	 * Runs the pre-execute, request and post-execute steps in order on the caller's thread, so the
	 * caller is blocked until the request returns.
	 */
	public void runInSyncMode(Void... params) {
		onPreExecute();
		onPostExecute(doInBackground(params));
	}

	@Override
	protected void onPostExecute(String response) {
		if (!StringUtils.isNullOrEmpty(response)) {
			handleResponse(response);
		} else {
			handleError(response);
		}
	}

	abstract void handleError(String response);

	abstract void handleResponse(String response);

	abstract List<NameValuePair> providedParams();

}
