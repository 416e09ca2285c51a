/*
 * Entry points for log handling, called with a Context or with a sender email and a message.
 */
package unique.packagename.util;

import android.content.Context;

public class LogCollector {

	public static void handleSystemLog(Context context) {
		
	}
	
	public void collectAndSendLog(String senderEmail, String message) {
		
	}
	
}
