/*
 * Holds SIP response status codes as int constants and turns a code into a short fixed English
 * reason text.
 */
package com.jalvatra.sip;

public class SipStatusCodes {

	/**
	 * Provisional responses (1xx): the request is still being processed and a final response
	 * follows.
	 */
	public static final int TRYING = 100;
	public static final int RINGING = 180;
	public static final int CALL_BEING_FORWARDED = 181;
	public static final int CALL_QUEUED = 182;
	public static final int SESSION_PROGRESS = 183;
	/**
	 * Success responses (2xx).
	 */
	public static final int OK = 200;
	public static final int ACCEPTED = 202;
	/**
	 * Redirection responses (3xx): the request may be retried at another address.
	 */
	public static final int MULTIPLE_CHOICES = 300;
	public static final int MOVED_PERMANENTLY = 301;
	public static final int MOVED_TEMPORARILY = 302;
	public static final int USE_PROXY = 305;
	public static final int ALTERNATIVE_SERVICE = 380;
	/**
	 * Client failure responses (4xx): the request as sent cannot be served by the receiver.
	 */
	public static final int BAD_REQUEST = 400;
	public static final int UNAUTHORIZED = 401;
	public static final int PAYMENT_REQUIRED = 402;
	public static final int FORBIDDEN = 403;
	public static final int NOT_FOUND = 404;
	public static final int METHOD_NOT_ALLOWED = 405;
	public static final int NOT_ACCEPTABLE = 406;
	public static final int PROXY_AUTHENTICATION_REQUIRED = 407;
	public static final int REQUEST_TIMEOUT = 408;
	public static final int CONFLICT = 409;
	public static final int GONE = 410;
	public static final int LENGTH_REQUIRED = 411;

	/**
	 * 412 has no constant here, so getReasonMessage returns the text "412" for it.
	 */
	public static final int REQUEST_ENTITY_TOO_LARGE = 413;
	public static final int REQUEST_URI_TOO_LONG = 414;
	public static final int UNSUPPORTED_MEDIA_TYPE = 415;
	public static final int UNSUPPORTED_URI_SCHEME = 416;
	public static final int BAD_EXTENSION = 420;
	public static final int EXTENSION_REQUIRED = 421;
	public static final int INTERVAL_TOO_BRIEF = 423;

	public static final int TEMPORARILY_UNAVAILABLE = 480;

	/**
	 * Sent when a request refers to a dialog or transaction that the receiver does not know.
	 */
	public static final int CAL_OR_TRANSACTION_DOES_NOT_EXIST = 481;
	public static final int LOOP_DETECTED = 482;

	public static final int TOO_MANY_HOPS = 483;
	public static final int ADDRESS_INCOMPLETE = 484;
	public static final int AMBIGUOUS = 485;
	public static final int BUSY_HERE = 486;
	public static final int REQUEST_TERMINATED = 487;
	public static final int NOT_ACCEPTABLE_HERE = 488;
	public static final int REQUEST_PENDING = 491;
	public static final int UNDECIPHERABLE = 493;

	/**
	 * Server failure responses (5xx): the receiver failed to process a request that may be valid.
	 */
	public static final int SERVER_INTERNAL_ERROR = 500;
	public static final int NOT_IMPLEMENTED = 501;
	public static final int BAD_GATEWAY = 502;
	public static final int SERVICE_UNAVAILABLE = 503;
	public static final int SERVER_TIME_OUT = 504;
	public static final int VERSION_NOT_SUPPORTED = 505;
	public static final int MESSAGE_TOO_LARGE = 513;

	/**
	 * Global failure responses (6xx): the request should not be tried at any other server.
	 */
	public static final int BUSY_EVERYWHERE = 600;
	public static final int DECLINED = 603;
	public static final int DOES_NOT_EXIST_ANYWHERE = 604;
	/**
	 * getReasonMessage gives it the same text as NOT_ACCEPTABLE (406); the suffix keeps the
	 * constant name unique.
	 */
	public static final int NOT_ACCEPTABLE2 = 605;

	/**
	 * Pure lookup with no state, using one switch over the constants above. A code without a case
	 * falls to default and comes back as its decimal text, for example 422 gives "422", 0 gives
	 * "0" and -1 gives "-1". The result is therefore never null.
	 */
	public static String getReasonMessage(int code) {

		String resultString;

		switch (code) {
		case TRYING:
			resultString = "Trying";
			break;
		case RINGING:
			resultString = "Ringing";
			break;
		case CALL_BEING_FORWARDED:
			resultString = "Call Being Forwarded";
			break;
		case CALL_QUEUED:
			resultString = "Call Queued";
			break;
		case SESSION_PROGRESS:
			resultString = "Session Progress";
			break;
		case OK:
			resultString = "Ok";
			break;
		case ACCEPTED:
			resultString = "Accepted";
			break;
		case MULTIPLE_CHOICES:
			resultString = "Multiple Choices";
			break;
		case MOVED_PERMANENTLY:
			resultString = "Moved Permanently";
			break;
		case MOVED_TEMPORARILY:
			resultString = "Moved Temporarily";
			break;
		case USE_PROXY:
			resultString = "Use Proxy";
			break;
		case ALTERNATIVE_SERVICE:
			resultString = "Alternative Service";
			break;
		case BAD_REQUEST:
			resultString = "Bad Request";
			break;
		case UNAUTHORIZED:
			resultString = "Unauthorized";
			break;
		case PAYMENT_REQUIRED:
			resultString = "Payment Required";
			break;
		case FORBIDDEN:
			resultString = "Forbidden";
			break;
		case NOT_FOUND:
			resultString = "Not Found";
			break;
		case METHOD_NOT_ALLOWED:
			resultString = "Method Not Allowed";
			break;
		case NOT_ACCEPTABLE:
			resultString = "Not Acceptable";
			break;
		case PROXY_AUTHENTICATION_REQUIRED:
			resultString = "Proxy Authentication Required";
			break;
		case REQUEST_TIMEOUT:
			resultString = "Request Timeout";
			break;
		case CONFLICT:
			resultString = "Conflict";
			break;
		case GONE:
			resultString = "Gone";
			break;
		case LENGTH_REQUIRED:
			resultString = "Length Required";
			break;

		case REQUEST_ENTITY_TOO_LARGE:
			resultString = "Request Entity Too Large";
			break;
		case REQUEST_URI_TOO_LONG:
			resultString = "Request URI Too Long";
			break;
		case UNSUPPORTED_MEDIA_TYPE:
			resultString = "Unsupported Media Type";
			break;
		case UNSUPPORTED_URI_SCHEME:
			resultString = "Unsupported URI Scheme";
			break;
		case BAD_EXTENSION:
			resultString = "Bad Extention";
			break;
		case EXTENSION_REQUIRED:
			resultString = "Extension Required";
			break;
		case INTERVAL_TOO_BRIEF:
			resultString = "Interval Too Brief";
			break;

		case TEMPORARILY_UNAVAILABLE:
			resultString = "Temporarily Unavailable";
			break;

		case CAL_OR_TRANSACTION_DOES_NOT_EXIST:
			resultString = "Call Or Transaction Does Not Exist";
			break;
		case LOOP_DETECTED:
			resultString = "Loop Detected";
			break;

		case TOO_MANY_HOPS:
			resultString = "Too Many Hops";
			break;
		case ADDRESS_INCOMPLETE:
			resultString = "Address Incomplete";
			break;
		case AMBIGUOUS:
			resultString = "Ambiguous";
			break;
		case BUSY_HERE:
			resultString = "Busy Here";
			break;
		case REQUEST_TERMINATED:
			resultString = "Request Terminated";
			break;
		case NOT_ACCEPTABLE_HERE:
			resultString = "Not Acceptable Here";
			break;
		case REQUEST_PENDING:
			resultString = "Request Pending";
			break;
		case UNDECIPHERABLE:
			resultString = "Undecipherable";
			break;

		case SERVER_INTERNAL_ERROR:
			resultString = "Server Internal Error";
			break;
		case NOT_IMPLEMENTED:
			resultString = "Not Implemented";
			break;
		case BAD_GATEWAY:
			resultString = "Bad Gateway";
			break;
		case SERVICE_UNAVAILABLE:
			resultString = "Service Unanvailable";
			break;
		case SERVER_TIME_OUT:
			resultString = "Server Timeout";
			break;
		case VERSION_NOT_SUPPORTED:
			resultString = "Version Not Supported";
			break;
		case MESSAGE_TOO_LARGE:
			resultString = "Message Too Large";
			break;

		case BUSY_EVERYWHERE:
			resultString = "Busy Everywhere";
			break;
		case DECLINED:
			resultString = "Declined";
			break;
		case DOES_NOT_EXIST_ANYWHERE:
			resultString = "Does Not Exist Anywhere";
			break;
		case NOT_ACCEPTABLE2:
			resultString = "Not Acceptable";
			break;
		// Reached by valid SIP codes that this class does not define and by any other int, so
		// callers get the number as text instead of a reason phrase.
		default:
			resultString = String.valueOf(code);

		}

		return resultString;
	}
}
