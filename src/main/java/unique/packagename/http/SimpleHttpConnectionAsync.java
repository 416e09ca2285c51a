/*
 * Downloads each given URL with a plain URLConnection in the background and returns the bodies as
 * strings. A delayed Handler message cancels the task once the timeout passes, so the limit
 * applies to the whole batch rather than to each connection.
 */
package unique.packagename.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import unique.packagename.util.StringUtils;

public class SimpleHttpConnectionAsync extends AsyncTask<URL, Void, List<String>> {

	/**
	 * Milliseconds from the start of doInBackground until the stop message cancels the task.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;

	private static final int MSG_STOP = 1;

	/**
	 * Created with the task, so MSG_STOP is delivered on the Looper of the thread that constructed
	 * it.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STOP: {
				// Cancels the task once the timeout has passed
				if (!isCancelled()) {
					// cancel(true) interrupts the worker thread, and the result then goes to
					// onCancelled instead of onPostExecute.
					cancel(true);
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected List<String> doInBackground(URL... urls) {

		// Send a stop message delayed
		mHandler.sendEmptyMessageDelayed(MSG_STOP, CONNECTION_TIMEOUT);

		// Declare the response body we want to return
		List<String> responseBodyList = new ArrayList<String>();

		// A URL that fails is logged and skipped, so the list can be shorter than the input and
		// positions need not match the URLs.
		for (URL url : urls) {
			InputStream in = null;
			try {

				// Issue the request
				in = url.openConnection().getInputStream();

				// Read the whole response body
				responseBodyList.add(StringUtils.convertStreamToString(in));

				Log.d("Response correclty parsed from URL: " + url.toString());
			} catch (IOException e) {
				Log.e("responseBodyList: Problems with Http connection to URL: "
						+ url, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.e(e);
					}
				}
			}
		}

		return responseBodyList;
	}

}
