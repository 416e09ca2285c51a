/*
 * Detects three-character codes starting with '*', e.g. "*72"; null input throws.
 */
package unique.packagename.sip;

public class PhoneNumberCentrex {
	public static boolean isCentrexCode(String receiverUri) {
		return receiverUri.startsWith("*") && receiverUri.length() == 3;
	}
}
