/*
 * Variant of HttpRequestAsyncTask whose actions fetch raw bytes: the parent still builds the
 * requests, adds headers and credentials, and collects results, and only reading the reply
 * differs. A 200 reply becomes an OK result holding the whole body as a byte array, without
 * calling the action's getActionResponse.
 */
package unique.packagename.http;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class HttpStreamRequestAsyncTask extends HttpRequestAsyncTask {

	public static final String TAG = HttpStreamRequestAsyncTask.class.getSimpleName();
	
	public HttpStreamRequestAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected HttpActionResponse parseResponse(String uri, IHttpAction action,
			HttpResponse response) throws IOException {
		StatusLine statusLine = response.getStatusLine();
		HttpActionResponse actionResponse;
		int statusCode = statusLine.getStatusCode();
		Log.v(TAG, String.format("Action Url:%s|Status:%s|ResponseStreamLength:%s", uri, statusCode, response.getEntity().getContentLength()));
		switch (statusCode) {
		case HttpStatus.SC_OK:
			actionResponse = new HttpActionResponse(HttpActionResponse.Status.OK, flushStreamToByteArray(response.getEntity().getContent()));
			break;

		case HttpStatus.SC_NOT_FOUND:
			// A 404 counts as OK with null data; any other non-200 status fails with null data and
			// no status code.
			actionResponse = new HttpActionResponse(HttpActionResponse.Status.OK, null);
			break;

		default:
			actionResponse = new HttpActionResponse(
					HttpActionResponse.Status.FAIL, null);
			break;
		}
		return actionResponse;
	}
	
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, and closes the input even if a
	 * read fails; an empty body gives an empty array.
	 */
	private byte[] flushStreamToByteArray(InputStream inStream) throws IOException {
		/* Read the whole stream into a byte array. */
		BufferedInputStream input = new BufferedInputStream(inStream);
		ByteArrayOutputStream fileOutput = new ByteArrayOutputStream();
	
		byte data[] = new byte[1024];
		int count;
	
		try {
			while ((count = input.read(data)) != -1) {
				fileOutput.write(data, 0, count);
			}
		} finally {
			input.close();
		}
	
		/* Close streams. */
		fileOutput.flush();
		fileOutput.close();
	
		return fileOutput.toByteArray();
	}
}
