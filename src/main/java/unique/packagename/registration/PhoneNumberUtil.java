/*
 * Finds countries for international phone numbers and normalizes numbers for registration.
 * getCountryForNumber strips a "+", "00" or "011" prefix, then narrows the country labels from
 * resources using the leading one to three digits. Each remaining label is parsed into a Country,
 * and the single-value getters take the first match. The static helpers keep only digits, replace
 * a leading 0 with the country code, and remove the code except for the codes in mSpecificCC.
 */
package unique.packagename.registration;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import unique.packagename.R;
import unique.packagename.util.StringUtils;

public class PhoneNumberUtil {

	public static final String PHONE_NB_WITHOUT_CC = "phone_nb_without_country_code";
	public static final int MAX_COUNTRY_CODE__LENGTH = 4;

	private static final String ITALY_CC = "39";
	private static final String KAZAKHSTAN_CC = "7";
	private static final String NORWAY_CC = "47";

	private Context mContext;
	/**
	 * Loaded on the first lookup and reused for every lookup after that.
	 */
	private String[] mEntries;

	private static String PHONE_NUMBER_PATTERN = "^[0-9\\-#\\+\\*\\(\\)]+$";
	/**
	 * Numbers with these country codes keep the code after normalizeRawNumberForRegistration.
	 */
	private static List<String> mSpecificCC = Arrays.asList(KAZAKHSTAN_CC, NORWAY_CC, ITALY_CC);

	public PhoneNumberUtil(Context appContext) {
		mContext = appContext;
	}

	public int getCountryCodeForNumber(String nb) {
		Country[] country = getCountryForNumber(nb);
		// Returns 0 when the number is shorter than 5 characters, lacks a recognised prefix, or
		// matches no label.
		return (arrayIsNotNullOrEmpty(country)) ? country[0].getCountryCode()
				: 0;
	}

	private boolean arrayIsNotNullOrEmpty(Country[] country) {
		return (country != null) && (country.length > 0);
	}

	public String getCountryIsoForNumber(String nb) {
		Country[] country = getCountryForNumber(nb);
		return (arrayIsNotNullOrEmpty(country))?country[0].getIso():"";
	}

	public String getCountryNameForNumber(String nb) {
		Country[] country = getCountryForNumber(nb);
		return (arrayIsNotNullOrEmpty(country))?country[0].getName():"";
	}

	/**
	 * Get unambiguous contry. 
	 * Find which country is look like raw name (as it stores in resources array.xml) 
	 * Or use first of possible countries if such was not found
	 * @param possibleCountryRawName
	 */
	public Country getCountryForNumberWithDefault(String nb,
			String possibleCountryRawName) {
		// When several countries share a code, the label equal to the raw name (ignoring case)
		// wins. Otherwise the first match is used, or null when there is none.
		Country[] matchingC = getCountryForNumber(nb);
		Country result = null;
		if (!StringUtils.isNullOrEmpty(possibleCountryRawName)) {
			for (int i = 0; result == null && matchingC != null
					&& i < matchingC.length; i++) {
				if (matchingC[i].getRawCountryString().equalsIgnoreCase(
						possibleCountryRawName)) {
					result = matchingC[i];
				}
			}
		}

		if (result == null && (matchingC != null) && (matchingC.length > 0)) {
			result = matchingC[0];
		}
		return result;
	}

	public Country[] getCountryForNumber(String nb) {
		Country[] countrys = null;
		// Numbers that are too short, or that lack "+", "00" or "011", give null rather than an
		// empty array.
		if (nb.length() >= 5) {
			if (nb.startsWith("+")) {
				countrys = getCountryInfoForNumber(nb.substring(1));
			} else if (nb.startsWith("00")) {
				countrys = getCountryInfoForNumber(nb.substring(2));
			} else if (nb.startsWith("011")) {
				countrys = getCountryInfoForNumber(nb.substring(3));
			}
		}
		return countrys;
	}

	/**
	 * @param nb
	 *            the country code followed by the subscriber number, without
	 *            any international prefix
	 */
	private Country[] getCountryInfoForNumber(String nb) {
		assert (nb.length() > 5);
		// At most three leading digits are examined, so the longest country code tried has three
		// digits.
		String leadingDigits = nb.substring(0, Math.min(3, nb.length()));
		StringBuilder ccDigits = new StringBuilder();
		int cc = Character.getNumericValue(leadingDigits.charAt(0));
		ccDigits.append(cc);
		ArrayList<String> matchingCountries = getMatchingCountriesForCC(cc);

		ArrayList<String> temp;
		// Narrowing stops when one candidate remains, at a non-digit, or when adding a digit
		// matches nothing; in that case the last non-empty set is kept. For "48123456789", "+4"
		// matches many labels and "+48" fewer; if "+481" matches none, the "+48" set is kept.
		for (int i = 1; (i < leadingDigits.length())
				&& matchingCountries.size() > 1; i++) {
			temp = new ArrayList<String>();
			cc = Character.getNumericValue(leadingDigits.charAt(i));
			if (cc < 0) {
				break;
			}
			ccDigits.append(cc);
			temp = this
					.getMatchingCountriesForCC(Integer.parseInt(ccDigits
							.toString()));
			if (temp.size() < 1) {
				break;
			}
			matchingCountries = temp;
		}
		Country[] result = new Country[matchingCountries.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new Country(matchingCountries.get(i));
		}
		return result;

	}

	private ArrayList<String> getMatchingCountriesForCC(int cc) {
		ArrayList<String> result = new ArrayList<String>();
		if (mEntries == null) {
			mEntries = mContext.getResources().getStringArray(
					R.array.countries_list);
		}
		for (int i = 0; i < mEntries.length; i++) {
			// This is a plain substring test, so "+4" also matches labels containing "+44" or
			// "+48"; the longer codes tried later separate them.
			if (mEntries[i].contains("+" + cc)) {
				result.add(mEntries[i]);
			}
		}
		return result;
	}

	public static boolean isPhoneNumber(String number) {
		return Pattern.matches(PHONE_NUMBER_PATTERN, number);
	}

	public static String normalizeRawNumberForRegistration(String rawNumber, String cc) {
		String number = prepareNumberForRegistration(rawNumber, cc);
		// E.g. raw "0612 345 678" with cc "48": the digits "0612345678" have the leading 0
		// replaced, giving "48612345678", and then the code is removed, leaving "612345678". With
		// cc "39" the code is kept.
		if (number.startsWith(cc) && !isSpecificCC(cc)) {
			number = number.replaceFirst(cc, "");
		}
		return number;
	}

	private static String prepareNumberForRegistration(String number, String cC){
		// Spaces, dashes, parentheses and all other non-digits are removed before the prefix
		// checks.
		number = number.replaceAll("\\D", "");
		if (number.startsWith("+")) {
			number = number.substring(1);
		} else if (number.startsWith("00")) {
			number = number.substring(2);
		} else if (number.startsWith("011")) {
			number = number.substring(3);
		} else if (number.startsWith("0")) {
			number = cC + number.substring(1);
		}
		return number;
	}

	private static boolean isSpecificCC(String cc){
		boolean result;
		for(String code : mSpecificCC){
			result = code.equals(cc);
			if (result == true) return result;
		}
		return false;
	}

	/**
	 * Parsed from a label made of a name, "(+code)" and a bracketed prefix: "Name (+48) [PL]"
	 * gives name "Name", code 48 and prefix "[PL]".
	 */
	public class Country {

		private static final String CC_START_PATTERN = "(+";
		private int countryCode;
		private String name;
		private String prefix; // = "[xx]"
		private String rawCountryString;

		public Country(String resString) {
			rawCountryString = resString;
			int endNameIndex = resString.indexOf(CC_START_PATTERN);
			int endCCIndex = resString.indexOf(")", endNameIndex);
			this.name = resString.substring(0, endNameIndex).trim();
			this.countryCode = Integer.parseInt(resString.substring(
					endNameIndex + CC_START_PATTERN.length(), endCCIndex));
			this.prefix = resString.substring(endCCIndex + 1).trim();
		}

		public Country(String name, int countryCode, String prefix) {
			super();
			this.name = name;
			this.countryCode = countryCode;
			this.prefix = prefix;
		}

		public String getName() {
			return name;
		}

		public int getCountryCode() {
			return countryCode;
		}

		public String getRawCountryString() {
			return rawCountryString;
		}

		public String getIso() {
			// Drops the first and last characters of the prefix, so "[PL]" gives "PL".
			String iso = prefix.substring(1);
			return iso.substring(0, iso.length() - 1);
		}

		@Override
		public String toString() {
			return "Country [name=" + name + ", countryCode=" + countryCode
					+ ", prefix=" + prefix + "]";
		}
	}
}
