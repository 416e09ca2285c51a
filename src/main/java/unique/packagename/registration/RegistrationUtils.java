/*
 * Static helpers for registration input: random password generation with a character-class check,
 * a four-digit code range check, and regex checks on user names.
 */
package unique.packagename.registration;

import java.security.SecureRandom;
import java.util.Random;

public class RegistrationUtils {
	private static final int LOWER_CODE_VALUE = 1000;
	private static final int UPPER_CODE_VALUE = 9999;

	public static String generatePass(){
		String small = "abcdefghijklmnopqrstuwxyz";
		String big = "ABCDEFGHIJKLMNOPQRSTUWXYZ";
		String numbers = "12345678901234567890";
		// The pool has 70 characters; each digit appears twice, so each digit is drawn about twice
		// as often as each letter.
		String genString = small + numbers +big;

		Random generator = new SecureRandom();

		int count = 0;
		String pass = null;
		// Whole 13-character passwords are redrawn until isPassOk finds an upper-case letter, a
		// lower-case letter and a digit.
		do{
			pass = "";

			for (int i = 0;i < 13; i++){
				int index = generator.nextInt(genString.length());
				pass = pass + genString.charAt(index);
			}

			count ++;

		} while(!isPassOk(pass));
		System.out.println("pass generation count "+count);

		return pass;
	}

	public static boolean isPassOk(String pass){
		boolean result = false;

		boolean upper = false;
		for (char code : pass.toCharArray()){
			if (Character.isUpperCase(code)){
				upper = true;
				break;
			}
		}

		boolean lower = false;
		for (char code : pass.toCharArray()){
			if (Character.isLowerCase(code)){
				lower = true;
				break;
			}
		}

		boolean number = false;
		for (char code : pass.toCharArray()){
			if (Character.isDigit(code)) {
				number = true;
				break;
			}
		}

		if (upper && lower && number) result = true;

		return result;
	}

	public static boolean isCodeValid(String code) {
		int codeValue = 0;
		try {
			// Non-numeric input leaves the value at 0, which is out of range and so invalid.
			// Accepted values are 1000 to 9999.
			codeValue = Integer.parseInt(code);
		} catch (Exception e) {
		}
		return ((codeValue >= LOWER_CODE_VALUE) && (codeValue <= UPPER_CODE_VALUE));
	}

	public static boolean containsOnlyLetersAndNumbers(String word){
		// The word must start with a letter, and a single '.' or '_' may appear only between
		// letters or digits. So "a.b_1" passes, while "a..b" and "a." fail.
		return word.matches("^[a-zA-Z]([\\._]?[a-zA-Z0-9])*");
	}
	
	public static boolean containsOnlyVippieIdChars(String word){
		return word.matches("^[a-zA-Z]([\\._]?[a-zA-Z0-9])*");
	}

	public static boolean startsWithNumber(String word){
		// The whole string must be digits followed only by word characters: "1abc" passes and
		// "1a-b" does not.
		return word.matches("^[0-9]{1,}\\w*");
	}
}
