/*
 * Splits a SIP message text into its request line, a header map and a body, and pulls quoted
 * parameters out of header values. parse reads the first line, then header lines up to the first
 * empty line, then the rest as body. Lines that do not match name: value are skipped. Headers are
 * stored by exact name, so a repeated header keeps only its last value.
 */
package unique.packagename.rlmi;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipCommand {
	public static final String NEW_LINE = "\r\n";
	public static final String DOUBLE_NEW_LINE = "\r\n\r\n";
	/**
	 * Group 1 is the header name, with no whitespace, and group 2 is everything after the colon
	 * and the spaces around it. "Event: presence" gives Event and presence.
	 */
	public final static Pattern HEADER_PATTERN = Pattern.compile("^(\\S+)\\s*:\\s*(.+)$");
	
	public static class Header {
		private String mName;
		private String mValue;
		
		public Header(String name, String value) {
			mName = name;
			mValue = value;
		}

		public String getName() {
			return mName;
		}

		public String getValue() {
			return mValue;
		}

		public String getHeaderParam(String paramName) {
			return SipCommand.getParamValue(mValue, paramName);
		}

		/**
		 * Integer.parseInt throws NumberFormatException for a non-numeric value, and also for null
		 * when the parameter is absent.
		 */
		public int getHeaderParamAsInt(String paramName) {
			return Integer.parseInt(SipCommand.getParamValue(mValue, paramName));
		}

	}

	private String mRequestLine;
	private Map<String, Header> mHeaders;
	private String mBody;

	public static SipCommand parse(String input) throws IOException {
		BufferedReader is = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(input.getBytes())));
		String requestLine = is.readLine();
		
        String line;
        Map<String, Header> map = new HashMap<String, Header>();
        while((line = is.readLine()) != null && !line.equals("")) {
            Matcher m = HEADER_PATTERN.matcher(line);
            if(m.matches()) {
	            String key = m.group(1);
	            String value = m.group(2);
	            map.put(key, new Header(key, value));
            }
        }
        
        // Body lines are joined again with CRLF, so the body always ends with CRLF and any
        // original line ends are normalised.
        StringBuffer bf = new StringBuffer();
        while((line = is.readLine()) != null) {
        	bf.append(line + NEW_LINE);
        }
        
        is.close();
        
		return new SipCommand(requestLine, map, bf.toString());
	}
	
	/**
	 * Unlike parse, this does not stop at an empty line. It adds every matching line into the
	 * caller's map, overwriting entries with the same name.
	 */
	public static void parseHeaders(String input, Map<String, Header> map) throws IOException {
        BufferedReader is = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(input.getBytes())));
        String line;
        while((line = is.readLine()) != null) {
            Matcher m = HEADER_PATTERN.matcher(line);
            if(m.matches()) {
	            String key = m.group(1);
	            String value = m.group(2);
	            map.put(key, new Header(key, value));
            }
        }
        is.close();
	}
	
	/**
	 * Returns the quoted value of a parameter written as <tt>name="value"</tt>,
	 * or null if it is not present.
	 */
	public static String getParamValue(String buffer, String paramName) {
		// paramName is inserted into the regex unescaped, and the non-greedy group takes the first
		// quoted value found. For version="3" state="full" and name version, the result is 3.
		String pattern = String.format("%s=\"(.+?)\"", paramName);
		Pattern p = Pattern.compile(pattern);
		Matcher matcher = p.matcher(buffer);
		boolean found = matcher.find();
		int groupCount = matcher.groupCount();
		if(found && groupCount >= 1) {
			return matcher.group(1);
		} else {
			return null;
		}
	}
	
	private SipCommand(String requestLine, Map<String, Header> headers,
			String body) {
		mRequestLine = requestLine;
		mHeaders = headers;
		mBody = body;
	}

	public String getRequestLine() {
		return mRequestLine;
	}

	/**
	 * The header must be present; for a missing name, get returns null and the call throws
	 * NullPointerException.
	 */
	public String getHeaderValue(String headerName) {
		return mHeaders.get(headerName).getValue();
	}

	public String getBody() {
		return mBody;
	}
}
