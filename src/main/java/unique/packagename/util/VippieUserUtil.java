package unique.packagename.util;

import unique.packagename.R;

/**
 * Rules for user ids and passwords chosen at sign-up.
 */
public class VippieUserUtil {

	public static final int ID_MIN_LENGTH = 4;
	public static final int ID_MAX_LENGTH = 32;
	public static final int PASSWORD_MIN_LENGTH = 6;

	/**
	 * @return R.string.set_username_msg_username_correct for a valid id, otherwise the id of the
	 *         string telling what is wrong (formatted with the app name)
	 */
	public static int isVippieIdValidWithExplain(String id) {
		if (id == null || id.length() < ID_MIN_LENGTH) {
			return R.string.set_username_msg_too_short;
		}
		if (id.length() > ID_MAX_LENGTH) {
			return R.string.set_username_msg_too_long;
		}
		if (!id.matches("[A-Za-z].*")) {
			return R.string.set_username_msg_first_letter;
		}
		if (!id.matches("[A-Za-z0-9._\\-]+")) {
			return R.string.set_username_msg_bad_characters;
		}
		return R.string.set_username_msg_username_correct;
	}

	public static boolean isPasswordLongEnough(String password) {
		return password != null && password.length() >= PASSWORD_MIN_LENGTH;
	}

	/**
	 * Long enough and without white space.
	 */
	public static boolean isValidPassword(String password) {
		return isPasswordLongEnough(password) && !password.matches(".*\\s.*");
	}
}
