/*
 * Remembers the outcome of the most recent number lookup. It stores the number and a sip value: a
 * found login, NON_VIPPIE_USER or SIP_NOT_FOUND. A search-in-progress flag starts as true. Most
 * methods are synchronized, so one thread can store results while others query them.
 */
package unique.packagename.features.search;

import android.text.TextUtils;

import com.jalvatra.util.Log;

import unique.packagename.sip.PhoneNumberVippie;

public class LastSearchUser {
	public static final String SIP_NOT_FOUND = "sip_not_found";
	public static final String NON_VIPPIE_USER = "non_vippie_user";
	private String number;
	private String sipNumber = SIP_NOT_FOUND;
	// determin if search is in progress
	private boolean searchInProgress = true;

	private void setSip(String sip) {
		Log.d(String.format("LastSearchUser: sipNumber changed form %s to %s",
				this.sipNumber, sip));
		this.sipNumber = sip;
	}

	public synchronized void setNonVippieUser(String number) {
		this.number = cleanNumber(number);
		setSip(NON_VIPPIE_USER);
	}

	public synchronized void setUser(FoundUser u) {
		// A null user or an empty login resets the sip to SIP_NOT_FOUND but leaves the previously
		// stored number in place.
		if (u == null || TextUtils.isEmpty(u.getLogin())) {
			setSip(SIP_NOT_FOUND);
		} else {
			setSip(u.getLogin());
			// Stored as the user object holds it, without cleanNumber, unlike setNonVippieUser.
			this.number = u.getPhoneNumber();
		}

	}

	public synchronized String getSipOnVippieNumber(String number) {
		// A stored sip is returned only for the same normalized number; before any number is
		// stored the comparison with null is false, so the result is SIP_NOT_FOUND.
		return PhoneNumberVippie.normalizeNumber(number).equals(this.number) ? sipNumber
				: SIP_NOT_FOUND;
	}

	public synchronized boolean isSearchInProgress() {
		Log.d("LastSearchUser: search in progress?: " + this.searchInProgress);
		return this.searchInProgress;
	}

	public synchronized void setSearchInProgress(boolean inProgress) {
		Log.d("LastSearchUser: set search in progress to: " + inProgress);
		this.searchInProgress = inProgress;
	}

	public boolean alreadyHaveResultForNumber(String number) {
		String cleanedNubmer = cleanNumber(number);
		boolean alreadyTryed = false;
		// True when the last result for this number is a found login or NON_VIPPIE_USER; only
		// SIP_NOT_FOUND counts as having no result.
		if (!getSipOnVippieNumber(cleanedNubmer).equals(SIP_NOT_FOUND)
				|| getSipOnVippieNumber(cleanedNubmer).equals(NON_VIPPIE_USER)) {
			alreadyTryed = true;
		}
		Log.d("LastSearchUser: already have result for nubmer: "
				+ cleanedNubmer + " :" + alreadyTryed);
		return alreadyTryed;
	}

	private String cleanNumber(String number) {
		// Removes every non-digit, so "+48 12-34" becomes "481234".
		return number.replaceAll("\\D", "");
	}
}
