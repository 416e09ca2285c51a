/*
 * Builds identification values from the stored login: a User-Agent string for HTTP requests and
 * password strings based on SHA-1.
 */
package unique.packagename.http;

import com.jalvatra.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

public class ResellerHttpAuthorizationHelper {
	
	public static String getDialerUserAgent() {
		return "ExampleApp;and;" + VippieApplication.getAppVersion();
	}

	public static String getHashedPassword() {
		AndroidSettings settings = VippieApplication.getSettings();
		String pass = settings.getPassword();
		return getSHA1HashedString(pass);
	}
	
	public static String getResellerAuthorizationString() {
		AndroidSettings settings = VippieApplication.getSettings();
		String login = settings.getUserName();
		String pass = settings.getPassword();
		// The result is the user name, a colon, and the lowercase hex SHA-1 of the password; if
		// hashing fails, the part after the colon is empty.
		return "" + login + ":" + getSHA1HashedString(pass);
	}

	public static String getSHA1HashedString(String stringToHash) {
		byte[] array;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			array = md.digest(stringToHash.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			com.jalvatra.util.Log.e(e);
			return "";
		} catch (UnsupportedEncodingException e) {
			com.jalvatra.util.Log.e(e);
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (byte b : array) {
			// %02X on a byte gives exactly two hex digits even for negative values (for example,
			// -1 gives FF), so a 20-byte digest becomes 40 characters, lowercased below.
			sb.append(String.format("%02X", b));
		}

		String hashedPassword = sb.toString().toLowerCase();
		return hashedPassword;
	}
	
}
