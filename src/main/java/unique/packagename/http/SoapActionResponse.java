/*
 * Immutable holder for a SOAP call's outcome: a status code such as the two below, the reply
 * object and any exception raised.
 */
package unique.packagename.http;

import org.ksoap2.serialization.SoapObject;

public class SoapActionResponse {
	public static int RESPONSE_CODE_OK = 1;
	public static int RESPONSE_CODE_FAILED = 2;
	
	private final int status;
	private final SoapObject response;
	private final Exception exception;
	
	public SoapActionResponse(int responseCode, SoapObject response, Exception ex) {
		this.status = responseCode;
		this.response = response;
		this.exception = ex;
	}

	public int getStatus() {
		return status;
	}
	public SoapObject getResponse() {
		return response;
	}
	public Exception getException() {
		return exception;
	}


}
