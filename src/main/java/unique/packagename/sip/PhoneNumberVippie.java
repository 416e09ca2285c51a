/*
 * Normalizes and formats phone numbers for SIP using the user's country code. normalize reduces a
 * string to digits, '*' and '#', with one leading '+' if any '+' was present. vippieParseStandard,
 * or vippieParseBrasil for country code "55", then replaces an international or leading-'0' prefix
 * with the country code. normalizePrefix and getPrefix prepare input for the formatting and lookup
 * helpers, which parse with the shared PhoneNumberUtil and fall back to a preset value when
 * parsing fails. normalizeNumber(String) leaves ids, meaning strings that start with a letter
 * other than "int" followed by seven digits, unchanged.
 */
package unique.packagename.sip;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;

public class PhoneNumberVippie {
    /**
     * One library instance shared by all the static helpers.
     */
    private static PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();


    public static String normalizeNumber(String number) {
    	// E.g. "alice" is returned as is, while "int1234567" is normalized like a number; null
    	// gives "".
    	if(!isVippieId(number)){
	        String userCountryCode = VippieApplication.getSettings().getCoutryCode();
	        number = normalizeNumber(number,userCountryCode);
    	}
    	return number;
    }

	private static boolean isVippieId(String number) {
		// Null or empty is never an id; matches() must cover the whole string, which the trailing
		// ".*" allows.
		return !TextUtils.isEmpty(number) && number.matches("\\A[A-Za-z].*") && !number.matches("\\Aint[0-9]{7}.*");
	}
    
    public static String BRASIL_CC = "55";
    /**
     * Two-digit codes used only in the leading-'0' branch of vippieParseBrasil.
     */
    private static String[] brasilOperators = {
        "12",
        "13",
        "14",
        "15",
        "16",
        "17",
        "18",
        "19",
        "21",
        "23",
        "24",
        "25",
        "26",
        "27",
        "28",
        "29",
        "31",
        "32",
        "34",
        "35",
        "36",
        "38",
        "41",
        "42",
        "43",
        "45",
        "46",
        "47",
        "48",
        "49",
        "51",
        "52",
        "53",
        "54",
        "56",
        "57",
        "58",
        "61",
        "62",
        "63",
        "64",
        "65",
        "67",
        "69",
        "71",
        "72",
        "75",
        "81",
        "84",
        "85",
        "89",
        "91",
        "95",
        "96",
        "98"
    };

    /**
     * Normalize a number to be valid for SIP session.
     *
     * Remove illegal characters.
     * Strip a leading international prefix, or replace a leading '0'
     * with countryCode.
     * If phone number doesn't start with countryCode, add countryCode.
     * A null number gives an empty string.
     */
    public static String normalizeNumber(String number,String userCountryCode) {
         // Only number is null-checked; a null userCountryCode throws on the equals call below.
         if (number!=null) {
            number = normalize(number);
            // Country code "55" selects the parse that also drops a two-digit operator code.
            if (userCountryCode.equals(BRASIL_CC)) {
                number = vippieParseBrasil(number,userCountryCode);
            } else {
                number = vippieParseStandard(number,userCountryCode);
            }
        } else {
             number = "";
         }
        return number;
    }

    public static String getRawNumber(String receiverUri, String userCountryCode) {

        // Unlike the else-if chain in vippieParseStandard, these checks are independent, so
        // prefixes can stack: "+0049" loses both the "+" and the "00".
        if (receiverUri.startsWith("+")) {
            receiverUri = receiverUri.substring(1);
        }
        if (receiverUri.startsWith("00")) {
            receiverUri = receiverUri.substring(2);
        }
        if (receiverUri.startsWith("011")) {
            receiverUri = receiverUri.substring(3);
        }

        // E.g. with country code "55", "0123" becomes "55123" here and then "123", so the result
        // never starts with the user's own country code.
        if (receiverUri.startsWith("0")) {
            receiverUri = userCountryCode + receiverUri.substring(1);
        }

        if (receiverUri.startsWith(userCountryCode)) {
            receiverUri = receiverUri.replaceFirst(userCountryCode, "");
        }

        return receiverUri;
    }

    public static String normalize(String number) {

        // Any '+' anywhere gives one leading '+', e.g. "1+2 3" becomes "+123"; without one, "(0)
        // 12-34" becomes "01234".
        if (number.contains("+")) {
            return "+" + number.replaceAll("[^0-9*#]", "");
        }
        return number.replaceAll("[^0-9*#]", "");
    }

    public static String vippieParseStandard(String number,String userCountryCode) {

        // Numbers containing '*' pass through unchanged.
        if (!number.contains("*")) {
            // Only the first matching rule applies. With country code "49", "+4930", "004930",
            // "030" and "30" all give "4930".
            if (number.startsWith("+")) {
                number = number.substring(1);
            } else if (number.startsWith("00")) {
                number = number.substring(2);
            } else if (number.startsWith("011")) {
                number = number.substring(3);
            } else if (number.startsWith("0")) {
                number = userCountryCode + number.substring(1);
            } else if (!number.startsWith(userCountryCode)) {
                number = userCountryCode + number;
            }
        }
        return number;
    }

    /**
     * Has no '*' check and no "011" rule, and the '0' branch also removes an operator code. E.g.
     * "021987654321" drops the '0' and then "21", giving "55987654321" with country code "55".
     */
    protected static String vippieParseBrasil(String number,String userCountryCode) {
        if (number.startsWith("+")) {
            number = number.substring(1);
        } else if (number.startsWith("00")) {
            number = number.substring(2);
        } else if (number.startsWith("0")) {
            number=number.substring(1);
            if(startsWithBrasilOperatorCode(number)) {
                number=number.substring(2);
            }
            number = userCountryCode + number;
        } else if (!number.startsWith(userCountryCode)) {
            number = userCountryCode + number;
        }
        return number;
    }

    protected static boolean startsWithBrasilOperatorCode(String substring) {
        boolean matches = false;
        // Stops at the first match; all codes are distinct and two digits long, so at most one can
        // match.
        for (String operatorCode : brasilOperators) {
            if (substring.startsWith(operatorCode)) {
                matches = true;
                break;
            }
        }

        return matches;
    }

    public static String normalizePrefix(String number, String userCountryCode, String prefix) {

        number = normalize(number);
        // With an empty userCountryCode every number takes this branch, so the result is the
        // prefix plus the number without its leading "+", "00", "011" or "0": "0048 12" gives
        // "+4812".
        if (number.startsWith(userCountryCode)) {
            number = prefix + userCountryCode + vippieParseStandard(number, userCountryCode);
        } else {
            number = prefix + vippieParseStandard(number, userCountryCode);
        }
        return number;
    }

    public static String formatNumber(String number, String userCountryCode) {

        // Empty input and anything containing '*' are returned unchanged.
        if (!TextUtils.isEmpty(number) && !number.contains("*")) {
            try {
                String prefix = getPrefix(number);
                // Without an international prefix, the number gets "+" and the user's country code
                // before parsing, and the first userCountryCode.length()+1 characters of the
                // formatted result, the '+' and those code digits, are cut off.
                if(prefix.isEmpty()){
                    number = normalizePrefix(number, userCountryCode, "+");
                    Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(number, "");
                    number = phoneNumberUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).substring(userCountryCode.length() + 1);
                }else{
                    number = normalizePrefix(number, "", "+");
                    // The caller's own prefix replaces the '+' of the formatted result, so an
                    // input starting with "0049" comes back starting with "0049" rather than
                    // "+49".
                    Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(number, "PL");
                    number = prefix + phoneNumberUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).substring(1).replace("*", "");
                }

            } catch (NumberParseException e) {
                // By this point number already holds the normalizePrefix result, so that result,
                // not the original input, is returned.
                Log.w("PhoneNumberVippie falied parsing number:" + e.getMessage());

            }
        }

        return number;
    }

    public static String getIsoFromNumber(String number, String userCountyCode) {
        // Stays null if parsing throws or no region is found.
        String output = null;
        number = normalizePrefix(number, userCountyCode, "+");
        try {
            Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(number+"00", "");
            output = phoneNumberUtil.getRegionCodeForNumber(numberProto);
            Log.d("PhoneNumberVippie countryCode " + numberProto.toString() + " iso " + output);
            if (output == null) {
                // When the full number maps to no region, the main region for its country code is
                // used.
                output = phoneNumberUtil.getRegionCodeForCountryCode(numberProto.getCountryCode());
                Log.d("PhoneNumberVippie iso from CountryCode" + output);
            }
        }catch (Exception e) {

        }
        return output;
    }

    public static String getNationalNumber(String number) {
        // On failure the "+"-prefixed string from normalizePrefix is returned; on success the
        // digits come from a long, so leading zeros of the national number are lost.
        number = normalizePrefix(number, "", "+");
        String output = number;
        try {
            Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(number, "");
            long nationalNumber = numberProto.getNationalNumber();
            Log.d("PhoneNumberVippie nationalNUmber " + nationalNumber);
            output="" + nationalNumber;
        }catch (Exception e) {
        }
        return output;

    }

    public static String getCountryCodeFromNumber(String number) {

        String output = null;
        try {
            String prefix = getPrefix(number);
            // Only numbers starting with "+", "00" or "011" are parsed; other numbers, and any
            // failure including null input, give null.
            if(!prefix.isEmpty()){
                number = normalizePrefix(number, "", "+");
                Phonenumber.PhoneNumber numberProto = phoneNumberUtil.parse(number, "");
                int countryCode = numberProto.getCountryCode();
                Log.d("PhoneNumberVippie countryCode " + countryCode);
                output="" + countryCode;
            }
        }catch (Exception e) {
        }
        return output;
    }

    /**
     * Tries "+", then "00", then "011" and returns "" when none matches; null input throws.
     */
    public static String getPrefix(String number) {
        String out = "";
        if(number.startsWith("+")){
            out = "+";
        } else if(number.startsWith("00")){
            out = "00";
        }else if(number.startsWith("011")){
            out = "011";
        }
        return out;
    }

}
