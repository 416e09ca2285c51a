package unique.packagename.util;

import java.util.regex.Pattern;

import unique.packagename.version.VParameters;

/**
 * External (phone network) numbers travel over SIP with the off-net prefix in front, e.g.
 * "int4812345". These helpers recognise such numbers and take the prefix off for display.
 */
public class SipNumberConverter {

	private static final Pattern EXTERNAL = Pattern.compile(
			"(\\+|" + Pattern.quote(VParameters.PREFIX_OFFNET) + ")?[0-9]+");

	/**
	 * True for phone numbers: digits, optionally after "+" or the off-net prefix.
	 */
	public static boolean isExternal(String number) {
		return number != null && EXTERNAL.matcher(number.trim()).matches();
	}

	/**
	 * "int4812345" gives "4812345"; anything else is returned as it is.
	 */
	public static String truncatePrefixesFromNumber(String number) {
		String prefix = VParameters.PREFIX_OFFNET;
		if (number != null && !prefix.isEmpty() && number.startsWith(prefix)
				&& isExternal(number) && number.length() > prefix.length()) {
			return number.substring(prefix.length());
		}
		return number;
	}

	public static String truncatePrefixesFromDisplayName(String displayName) {
		return truncatePrefixesFromNumber(displayName);
	}
}
