package unique.packagename.service.xmpp;

public class Util {
	/** Returns true if both strings are null, or both are non-null and equal after trimming.
	 */
	public static boolean compareStringsIncludingNulls(String string1, String string2) {
		if (string1 != null && string2 == null) {
			return false;
		} else if (string1 == null && string2 != null) {
			return false;
		} else if (string1 != null && string2 != null && !string1.trim().equals(string2.trim())) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * True for null, empty or whitespace-only strings. For example, "  " counts as empty.
	 */
	public static boolean isNullOrEmpty(String string) {
		return string == null || string.trim().equals("");
	}
}
