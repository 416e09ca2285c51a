/*
 * Runs actions synchronously on the calling thread through HttpRequestAsyncTask's background step,
 * with no dialog and no onResponseResult callback.
 */
package unique.packagename.http;

import android.content.Context;

public class HttpRequestTask {

	public static HttpActionResponse execute(Context context, IHttpAction...params) {
		HttpRequestAsyncTask task = new HttpRequestAsyncTask(context);
		return task.doInBackground(params);
	}
}
