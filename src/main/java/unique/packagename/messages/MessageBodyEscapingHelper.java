/*
 * Doubles each tilde in a message body, and unescape collapses doubled tildes back to one.
 */
package unique.packagename.messages;

public class MessageBodyEscapingHelper {
	
	public static String escape(String body){
		return body.replaceAll("~", "~~");
	}
	
	public static String unescape(String body){
		return body.replaceAll("~~", "~");
	}
	
}
