/*
 * Decides whether a destination string counts as a SIP address and passes it to the matching
 * IAddressHandler callback. It also adds or strips a "prefix:" scheme such as "sip:" on address
 * strings.
 */
package unique.packagename.messages;

/**
 * Handles the resolving of Sip addresses used as Destination addresses.
 */
public class AddressHandleDispatcher {

	public static final String SIP_PREFIX = "sip";
	private static final String SIP_REGEX = "^sip:\\S+@?[^@]*|\\S+@?[^@]*$";

	public static boolean isSipAddress(String address) {
		return address.matches(SIP_REGEX);
	}

	public void dispatch(String address, IAddressHandler addressHandler) {

		if(isSipAddress(address))
			addressHandler.handleAsSipAddress(address);
		else
			addressHandler.handleUnresolvedAddress(address);
	}

	/**
	 * Prepends only when "prefix:" is absent: ("sip", "alice@host") gives "sip:alice@host", while
	 * "sip:alice@host" comes back unchanged.
	 */
	public static String appendPrefixIfNeeded(String prefix, String destAddress) {
		if (!destAddress.startsWith(String.format("%s:", prefix)))
		{
			destAddress = String.format("%s:%s", prefix, destAddress);
		}
		return destAddress;
	}

	public static String trimPrefix(String prefix, String address) {
		// replaceFirst reads the prefix as a regex and removes the first "prefix:" found anywhere
		// in the string, not only at the start.
		return address.replaceFirst(String.format("%s:", prefix),"");

	}

	public static String trimSipPrefix(String address) {
		return trimPrefix(SIP_PREFIX, address);
	}
}
