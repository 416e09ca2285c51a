/*
 * Holds a SIP address as separate scheme, display name, user, host, port and parameter fields,
 * filled either by the constructor chain, which ends in the six-argument constructor, or by parse,
 * which splits a string with a regular expression. Other methods derive strings from those fields:
 * full URI text, a user marked "int" when external, and normalized numbers for searches. The
 * object travels through an Android Parcel and caches one SipFormattedUri.
 */
package com.jalvatra.sip;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.jalvatra.contacts.Phone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.VippieApplication;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.SipNumberConverter;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VersionManager;

public class SipUri implements Parcelable, Cloneable {
	
	public final static String SIP_PARAMS = "";
	
	
	public final static String TEL_PARAMS = "";

	public final static String SIP_SCHEME = "sip";

	@SerializedName("mScheme")
	private String mScheme = SIP_SCHEME;

	@SerializedName("mDisplayName")
	private String mDisplayName = "";

	@SerializedName("mUser")
	private String mUser = "";
	
	@SerializedName("mHost")
	private String mHost = "";
	
	/**
	 * Formatting leaves the port out when it equals 5060.
	 */
	@SerializedName("mPort")
	private int mPort = 5060;

	@SerializedName("mParams")
	private String mParams = "";
	
	/**
	 * When true, getUserWithPrefixes adds "int" and the search methods normalize the user as a
	 * phone number.
	 */
	@SerializedName("mIsExternal")
	private boolean mIsExternal = false;
	
	@SerializedName("mNormalizedNumber")
	protected String mNormalizedNumber;
	
	
	/**
	 * Not parcelled; rebuilt by buildFormattedUri when missing or when its external flag differs
	 * from the one wanted.
	 */
	protected SipFormattedUri mFormattedUri;

	private final static Pattern URI_PATTERN = Pattern.compile("^(?:\\\"([^\\\"]+)\\\")? ?<?(?:(\\w+):)?([^@]+)@?([^:;>]+)?:?(\\d+)?>?(;.*)?");

	/**
	 * parseFromStr deletes every match from the user part, so "12-34" becomes "1234".
	 */
	private final static Pattern FORBIDDEN_CHARS_PATTERN = Pattern.compile("[^A-Za-z0-9_#?@+_.,*]");
	
	
	
	
	private SipUri() {
		super();
	}
	
	/**
	 * Never returns null: empty or unmatched input leaves scheme sip, port 5060 and empty user and
	 * host.
	 */
	public static SipUri parse(String strUri) {
		SipUri sipUri = new SipUri();
		sipUri.parseFromStr(strUri);
		return sipUri;
	}
	
	public SipUri(final String user) {
		this(user, null, null, null);
	}
	
	public SipUri(final String user, final String params) {
		this(user, null, null, params);
	}
	
	public SipUri(final String user, final String host, final String params) {
		this(user, host, null, params);
	}
	
	public SipUri(final String user, final String host, final String displayName, final String params) {
		this(user, host, 5060, displayName, params);
		
	}

	public SipUri(final String user, final String host, final String displayName, final String params, String number) {
		this(user, host, 5060, displayName, params, number);
		
	}
	
	public SipUri(final String user, final String host, final int port, final String displayName, final String params) {
		this(user, host, port, displayName, params, user);
	}
	
	/**
	 * The normalized number is number, or displayName when number is null; overloads without a
	 * number pass user, so new SipUri("1234") normalizes "1234". Null user, host, display name and
	 * params become empty strings, and the host is lower-cased.
	 */
	public SipUri(final String user, final String host, final int port, final String displayName, final String params, String number) {
		super();
		setUser(user);
		setNormalizedNumber(number == null ? displayName : number);
		setHost(host);
		setPort(port);
		mDisplayName = displayName == null ? "" : displayName;
		mParams = params == null ? ""  : params;		
	}
	
	/**
	 * Scheme and the external flag are not copied and take their defaults.
	 */
	public SipUri(SipUri uri) {
		this(uri.getUser(), uri.getHost(), uri.getPort(), uri.getDisplayName(), uri.getParams(), uri.getNormalizedNumber());
	}
	
	public void setUser(String user) {
		if (TextUtils.isEmpty(user)) {
			mUser = "";
		} else {
			mUser = user;
		}
	}
	
	/**
	 * 
	 * @return user name
	 */
	public String getUser() {
		return mUser;
	}
	
	public void setScheme(String scheme) {
		mScheme = scheme;
	}
	
	private void setHost(String host) {
		if (TextUtils.isEmpty(host)) {
			mHost = "";
		} else {
			mHost = host.toLowerCase();
		}
	}
	
	/**
	 * 
	 * @return host
	 */
	public String getHost() {
		return mHost;
	}
	
	public void setPort(int port) {
		mPort = port;
	}
	
	/**
	 * 
	 * @return port
	 */
	public int getPort() {
		return mPort;
	}
	
	public String getDisplayName() {
		return mDisplayName;
	}
	
	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}
	
	/**
	 * Numbers made only of digits, spaces, *, + and # are normalized with the country code from
	 * settings; text such as "alice" is kept as is.
	 */
	private void setNormalizedNumber(String number) {
		if (isGsmCallable(number)) {
			mNormalizedNumber = PhoneNumberVippie.normalizeNumber(number, VippieApplication.getSettings().getCoutryCode());
		} else {
			mNormalizedNumber = number;
		}
	}
	
	public String getNormalizedNumber() {
		return mNormalizedNumber;
	}
	
	/**
	 * 
	 * @return scheme
	 */
	public String getScheme() {
		return mScheme;
	}
	
	/**
	 * 
	 * @return params
	 */
	public String getParams() {
		return mParams;
	}
	
	public void setParams(String params) {
		mParams = params;
	}
	
	@Deprecated
	public boolean isValid() {
		return !StringUtils.isNullOrEmptyWhenTrimmed(mUser) && !StringUtils.isNullOrEmptyWhenTrimmed(mHost);
	}

	@Deprecated
	public String getUriString() {
		return mUser;
	}
	
	/**
	 * replacement for getUriString 
	 * 
	 * @return formatted string <"Display Name" <"scheme":"user"@"host":"port""params">>
	 */
	public String getFullUriString() {
		return getFullUriString(false);
	}

	/**
	 * replacement for getUriString, uses the user with its prefixes
	 * 
	 * @return formatted string <"Display Name" <"scheme":"user"@"host":"port""params">>
	 */
	public String getFullUriWithPrefix() {
		return getFullUriString(true);
	}

	/**
	 * replacement for getUriString
	 * 
	 * @return formatted string <"Display Name" <"scheme":"user"@"host":"port""params">>
	 */
	private String getFullUriString(boolean withPrefixes) {
		String userWithPrefix = getUserWithPrefixes();
		String user = withPrefixes ? userWithPrefix : getUser();
		if (TextUtils.isEmpty(mHost)) {
			// A missing host is looked up with the prefixed user and stored, so toString can
			// change the object.
			mHost = SipServersManager.getInstance().getHostForLogin(userWithPrefix);
		}
		// Port 5070 gives "example.com:5070"; port 5060 gives just "example.com".
		String hostName = (mPort == 5060) ? mHost : mHost + ":" + mPort;
		if (TextUtils.isEmpty(mDisplayName)) {
			return String.format("%s:%s@%s%s", getScheme(), user, hostName, mParams);
		}
		return String.format("\"%s\" <%s:%s@%s%s>", mDisplayName, getScheme(), user, hostName, mParams);
	}

	public String getUserWithPrefixes() {
		String user = getUser();
		// Users starting with a prefix in PREFIXES_TO_AVOID_MODIFY are returned unchanged;
		// otherwise an external "4812345" becomes "int4812345" and an internal user stays as is.
		for (String prefix : VersionManager.PREFIXES_TO_AVOID_MODIFY) {
			if (user.startsWith(prefix)) {
				return user;
			}
		}
		if (isExternal()) {
			return "int" + user;
		} else {
			return "" + user;
		}
	}

	@Override
	public String toString() {
		return getFullUriString();
	}
	
	@Override
	public boolean equals(Object o) {
        if (this == o) return true;
        // Rejects only null and non-SipUri objects, so subclasses compare with plain SipUri. Only
        // scheme and user count; host, port, display name and params are ignored.
        if ((o == null) || ((this.getClass() != o.getClass()) && !(o instanceof SipUri))) return false;
        SipUri sipUri = (SipUri) o;
        return (mScheme != null ? mScheme.equals(sipUri.mScheme) : sipUri.mScheme == null) &&
                    (mUser != null ? mUser.equals(sipUri.mUser) : sipUri.mUser == null);
	}
	
	@Override
	public int hashCode() {
		// Uses the user alone, consistent with equals, since equal objects share a user.
		return mUser.hashCode();
	}

	private void parseFromStr(final String uriStr) {
		
		if (!TextUtils.isEmpty(uriStr)) {
			final Matcher res = URI_PATTERN.matcher(uriStr.trim());
			
			if (res.find()) {
				// Group 1 - Display Name
				if (!TextUtils.isEmpty(res.group(1))) {
					mDisplayName = res.group(1);
				}
				
				// Group 2 - Scheme
				if (!TextUtils.isEmpty(res.group(2))) {
					mScheme = res.group(2);
				}
				
				// Group 3 - User name
				String userName = res.group(3);
				// The external flag is read from the raw user part, before forbidden characters
				// are deleted and SipNumberConverter processes it.
				mIsExternal = SipNumberConverter.isExternal(userName);
				userName = FORBIDDEN_CHARS_PATTERN.matcher(userName).replaceAll("");
				userName = SipNumberConverter.truncatePrefixesFromNumber(userName);
				setUser(userName);
				
				// Group 4 - Host
				setHost(res.group(4));
				
				// Group 5 - Port
				if (!TextUtils.isEmpty(res.group(5))) {
					mPort = Integer.parseInt(res.group(5));
				}
				
				// Group 6 - Parameters
				if (!TextUtils.isEmpty(res.group(6))) {
					mParams = res.group(6);
				}
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order must match the reads in SipUri(Parcel); the external flag goes as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mScheme);
		dest.writeString(mDisplayName);
		dest.writeString(mUser);
		dest.writeString(mNormalizedNumber);
		dest.writeString(mHost);
		dest.writeInt(mPort);
		dest.writeString(mParams);
		dest.writeInt(mIsExternal ? 1 : 0);
	}
	
	@Deprecated
	public void validate() {
	}
	
	public static final Parcelable.Creator<SipUri> CREATOR = new Parcelable.Creator<SipUri>() {
		
		@Override
		public SipUri createFromParcel(Parcel p) {
			return new SipUri(p);
		}
		
		@Override
		public SipUri[] newArray(int size) {
			return new SipUri[size];
		}
	};
	
	protected SipUri(Parcel p) {
		this.mScheme = p.readString();
		this.mDisplayName = p.readString();
		this.mUser = p.readString();
		this.mNormalizedNumber = p.readString();
		this.mHost = p.readString();
		this.mPort = p.readInt();
		this.mParams = p.readString();
		this.mIsExternal = (p.readInt() == 1) ? true : false;
	}
	
	public boolean isExternal() {
		return mIsExternal;
	}
	
	public void setExternal(boolean isExternal) {
		mIsExternal = isExternal;
	}
	
	/**
	 * External users are normalized with the configured country code; internal ones are returned
	 * raw.
	 */
	public String getSearchContactReference() {
		String result;
		if (isExternal()) {
			String userCountryCode = VippieApplication.getSettings().getCoutryCode();
			result = PhoneNumberVippie.normalizeNumber(getUser(), userCountryCode);
		} else {
			result = getUser();
		}
		return result;
	}
	
	
	/**
	 * Differs from getSearchContactReference only in using a Phone's login for internal users.
	 */
	public String getSearchEventReference() {
		String result;
		if (isExternal()) {
			String userCountryCode = VippieApplication.getSettings().getCoutryCode();
			result = PhoneNumberVippie.normalizeNumber(getUser(), userCountryCode);
		} else {
			if (this instanceof Phone) {				
				result = ((Phone)this).getLogin();
			} else {
				result = getUser();
			}
		}
		return result;
	}
	
	public String getGroupChatId() {
		return getUser();
	}

	/**
	 * Reuses the cached URI while its external flag matches isExternalCall; otherwise builds and
	 * caches a new one.
	 */
	public SipFormattedUri buildFormattedUri(boolean isExternalCall) {
		if (mFormattedUri == null || mFormattedUri.isExternal() != isExternalCall) {
			mFormattedUri = SipFormattedUri.getFormattedUri(this, isExternalCall);
		}
		return mFormattedUri;
	}
	
	public SipFormattedUri buildFormattedUri() {
		if (mFormattedUri == null || mFormattedUri.isExternal() != isExternal()) {
			mFormattedUri = SipFormattedUri.getFormattedUri(this);
		}
		return mFormattedUri;
	}

	public boolean isGsmCallable() {
		return isGsmCallable(getUser());
	}
	/**
	 * Whole-string match: "+48 600 *1#" passes, "alice" fails.
	 */
	private boolean isGsmCallable(String number) {
		return number.matches("[\\*+#0-9 ]+");
	}

	/**
	 * Object.clone copies shallowly, so the clone shares mFormattedUri.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
}
