/*
 * Holds the outcome of an HTTP action: a status, optional string results, an arbitrary object, a
 * status code, headers, and a failure reason with its exception. Responses can also be grouped.
 * Once add has been called, the status, results, object, code and header getters report the first
 * added response instead of this object's own fields.
 */
package unique.packagename.http;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HttpActionResponse {
	private Status status;
	private String[] results;
	private Object resultObj;

	public interface Code {
		int UNKNOWN_EXCEPTION = 999;
		int IO_EXCEPTION = 998;
		int CLIENT_PROTOCOL_EXCEPTION = 998;
		int ILLEGAL_STATE_EXCEPTION = 997;
		int JSON_EXCEPTION = 996;
	}

	private Map<String, String> headers;

	private int statusCode;
	
	private String reasonFail;
	private Exception exception;

	public enum Status {
		OK, FAIL, AUTH_FAIL
	}

	/**
	 * Null until the first add. From then on, the delegating getters read its first element and
	 * ignore this object's own fields.
	 */
	private List<HttpActionResponse> responses;

	public HttpActionResponse(Status status) {
		this.status = status;
	}

	public HttpActionResponse(Status status, String[] results) {
		this.status = status;
		this.results = results;
	}
	
	public HttpActionResponse(Status status, int statusCode) {
		this.status = status;
		this.statusCode = statusCode;
	}
	
	public HttpActionResponse(Status status, Object resultObj) {
		this.status = status;
		this.resultObj = resultObj;
	}

	public HttpActionResponse(Status status, String[] results, Object resultObj) {
		this.status = status;
		this.results = results;
		this.resultObj = resultObj;
	}

	public HttpActionResponse(Status status, String reasonFail, Exception e) {
		this.status = status;
		this.reasonFail = reasonFail;
		this.exception = e;
	}

    public HttpActionResponse(Status status, Map<String, String> headers, String[] results, Object resultObj) {
        this.status = status;
        this.headers = headers;
        this.results = results;
        this.resultObj = resultObj;
    }

    public HttpActionResponse() {

	}

	public Status getStatus() {
		return responses == null ? status : responses.get(0).getStatus();
	}

	public List<HttpActionResponse> getResponses() {
		return responses;
	}

	public String[] getResults() {
		return responses == null ? results : responses.get(0).getResults();
	}

	public Object getObj() {
		return responses == null ? resultObj : responses.get(0).getObj();
	}
	
	public int getStatusCode() {
		return responses == null ? statusCode : responses.get(0).getStatusCode();
	}

	/**
	 * Creates the list on first use and appends in insertion order; later additions never change
	 * what the delegating getters return.
	 */
	public void add(HttpActionResponse response) {
		if (responses == null) {
			responses = new LinkedList<HttpActionResponse>();
		}
		responses.add(response);
	}

	public Map<String, String> getHeaders() {
		return responses == null ? headers : responses.get(0).getHeaders();
	}
}
