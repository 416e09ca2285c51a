/*
 * Static helpers that turn a dialed string into a SIP-ready number. removeIllegalCharacters
 * reduces the string to digits plus an allowed leading '+' or '*' and trailing '#'. Two passes
 * over the first character then strip '0' or '+' or insert a default prefix, and a trailing '*' is
 * dropped. The default prefix comes from the static sDefaultPrefix, shared by all callers, or from
 * settings while that field is null.
 */
package unique.packagename.sip;

import unique.packagename.VippieApplication;
import unique.packagename.util.StringUtils;

public class PhoneNumber {
	/**
	 * Set by setDefaultPrefix and shared by every caller; while it is null, the settings prefix is
	 * read on each use.
	 */
	private static String sDefaultPrefix;

	/**
	 * Starts that normalizeAndAddPlus leaves without an added '+'.
	 */
	private static final String[] skipChars = {"+", "*", "00"};

	/**
	 * Normalize a number and add a leading "+" if not already there
	 */
	public static String normalizeAndAddPlus(String number) {
		// E.g. "+48123" normalizes to "48123" and comes back as "+48123"; a result that still
		// begins with "*" is returned as is, and an empty normalized result becomes "+".
		String phoneNumber = normalize(number);
		if (phoneNumber != null) {
			for (String chars : skipChars) {
				if (phoneNumber.startsWith(chars)) {
					return phoneNumber;
				}
			}
			phoneNumber = '+' + phoneNumber;
		}
		return phoneNumber;
	}
    
    /**
     * Normalize a number to be valid for SIP session.
     * Remove illegal characters.
     * If phone number starts with '0' or '+' remove the first leading character.
     * If phone number doesn't start with '*', '9', '+' or '0' add the default prefix.
     */
    public static String normalize(String number){
    	String phoneNumber = number;
    	
    	if(!StringUtils.isNullOrEmptyWhenTrimmed(phoneNumber)){
	    	// E.g. "+48 (12) 345#" becomes "+4812345#": the digits are kept and the leading '+'
	    	// and trailing '#' are put back.
	    	phoneNumber = removeIllegalCharacters(phoneNumber);
	    	
	    	StringBuffer normal = new StringBuffer(phoneNumber);
	    	// The second pass runs only after a leading '0' was removed. With default prefix P,
	    	// "0049" loses both zeros and gives "49", while "0123" gives P followed by "123".
	    	if(normal.length()>0 && checkFirstCharacterFirstPass(normal)=='0'){
	        	// Guards a lone "0", which is empty after the first pass.
	        	if(normal.length()>0){
	        		checkFirstCharacterSecondPass(normal);
	        	}
	    	}
	    	//check last character
	    	if(normal.length()>0){
	    		// Drops a trailing '*'; e.g. a lone "*" survives the first pass and ends here as
	    		// "".
	    		checkLastCharacter(normal);
	    	}
	    	phoneNumber = normal.toString();
    	}
    	return phoneNumber;
    }
    
	/**
	 * Keeps only digits, plus the original first character if it was '+' or '*' and the original
	 * last character if it was '#'. A one-character input is checked only as a first character, so
	 * "#" alone gives "".
	 */
	private static String removeIllegalCharacters(String number) {
		char[] firstCharAllowedCharacters = new char[] {'+', '*'};
		char[] lastCharAllowedCharacters = new char[] {'#'};
		
		Character firstChar = null;
		Character lastChar = null;
		if(number.length()>0){
			firstChar = number.charAt(0);
			if(number.length()>1){
				lastChar = number.charAt(number.length()-1);
			}
		}
    	String phoneNumber = number.replaceAll("\\D", "");
    	// The two extra slots hold the possible leading and trailing characters.
    	StringBuffer correctNumber = new StringBuffer(phoneNumber.length()+2);

		if(firstChar != null && contains(firstChar, firstCharAllowedCharacters)){
			correctNumber.append(firstChar.charValue());
		}
		correctNumber.append(phoneNumber);
		if(lastChar != null && contains(lastChar, lastCharAllowedCharacters)){
    		correctNumber.append(lastChar.charValue());
    	}
    	
    	return correctNumber.toString();
	}
    
    private static boolean contains(char c, char[] array){
    	boolean isFound = false;
    	for(char aChar : array){
    		if(c == aChar){
    			isFound = true;
    			break;
    		}
    	}
    	return isFound;
    }

	/**
	 * A leading '0' or '+' is removed, '*' and '9' are kept, and any other first character gets
	 * the default prefix inserted before it. The original first character is returned so normalize
	 * can tell that a '0' was removed.
	 */
	private static char checkFirstCharacterFirstPass(StringBuffer normal) {
		char firstChar = normal.charAt(0);
		switch (firstChar) {
		case '0':
			normal.delete(0, 1);
			break;
		case '*':
			break;
		case '+':
			normal.delete(0, 1);
			break;
		case '9':
			break;
		default:
			normal.insert(0, getDefaultPrefix());
			break;
		}
		return firstChar;
	}
	
	/**
	 * Like the first pass but without the '+' and '9' cases, so a '9' left after a removed '0'
	 * gets the default prefix.
	 */
	private static char checkFirstCharacterSecondPass(StringBuffer normal) {
		char firstChar = normal.charAt(0);
		switch (firstChar) {
		case '0':
			normal.delete(0, 1);
			break;
		case '*':
			break;
		default:
			normal.insert(0, getDefaultPrefix());
			break;
		}
		return firstChar;
	}
	
	private static char checkLastCharacter(StringBuffer normal) {
		int lastCharIndex = normal.length() - 1;
		char lastChar = normal.charAt(lastCharIndex);
		switch (lastChar) {
		case '*':
			normal.delete(lastCharIndex, lastCharIndex + 1);
			break;
		default:
			break;
		}
		return lastChar;
	}

    /**
     * Set prefix to be inserted, when normalising phone number.
     */
    public static void setDefaultPrefix(String prefix) {
    	sDefaultPrefix = prefix;
    }
	
    private static String getDefaultPrefix(){
		// While no explicit prefix is set, the settings prefix is read again on each call.
		return (sDefaultPrefix != null)? sDefaultPrefix: VippieApplication.getSettings().getMSISDNPrefix();
    }
}
