/*
 * Contract for one request run by HttpRequestAsyncTask: URL, method, optional body and headers,
 * and turning a 200 reply body plus selected headers into a result.
 */
package unique.packagename.http;

import android.content.Context;

import java.util.Map;

import org.apache.http.HttpEntity;

public interface IHttpAction {
	public static final int STATUS_UNKNOWN = 999;
	public String getUrl();
	public enum HttpMethod {GET, POST, PUT};
	public HttpActionResponse getActionResponse(String responseBody, Map<String, String> headers);
	public HttpEntity getRequestBody();
	public HttpMethod getHttpMethod();
	public Map<String, String> getHeaders(Context context);
}
