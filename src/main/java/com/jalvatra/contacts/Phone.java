package com.jalvatra.contacts;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.jalvatra.sip.SipUri;

/**
 * equals and hashCode use type, type name and normalized number, but compareTo uses the number
 * alone, so a sorted set treats same-number phones as one.
 */
public class Phone extends SipUri implements Parcelable, Comparable<Phone> {

	public static final Creator<Phone> CREATOR = new Creator<Phone>() {
		@Override
		public Phone createFromParcel(Parcel source) {
			return new Phone(source);
		}

		@Override
		public Phone[] newArray(int size) {
			return new Phone[size];
		}
	};

	private int mType;
	private String mTypeName;
	private String mLogin;
	private long mId;
	private boolean mIsBlocked;
	private boolean mIsContactBlockedYou;

	/**
	 * Constructor used by the Parcelable creator.
	 * 
	 * @param in
	 *            parcel which hold previous state of Phone.
	 */
	private Phone(Parcel in) {
		// SipUri state is written first, so it must be read first.
		super(in);
		// The id is never parcelled; a restored phone always has id -1.
		mId = -1;
		mIsBlocked = false;
		mIsContactBlockedYou = false;
		mLogin = in.readString();
		mType = in.readInt();
		mTypeName = in.readString();
		// Stored as an int 0 or 1, matching writeToParcel.
		mIsBlocked = in.readInt() == 1;
		mIsContactBlockedYou = in.readInt() == 1;
	}

	/**
	 * Create Phone instance.
	 * 
	 * @param number
	 *            phone number which may contain format.
	 * @param login
	 *            user account.
	 * @param type
	 *            has a predefined set of possible values like: TYPE_CUSTOM, TYPE_MAIN etc. see ContactsContract.CommonDataKinds.Phone
	 * @param typeName
	 *            please see javadoc for class ContactsContract.CommonDataKinds.Phone
	 * @param isExternal true if the number is not associated with an account in the VoIP system
	 */
	public Phone(String number, String login, int type, String typeName, boolean isExternal) {
		super(number);
		setId(-1);
		setIsBlocked(false);
		setContactBlockedYou(false);
		setExternal(isExternal);
		mLogin = login;
		mType = type;
		mTypeName = typeName;
	}

	/**
	 * Create an external (native) phone without login.
	 * 
	 * @param number
	 * @param type phone type.
	 */
	public static Phone newNativePhone(String number, int type) {
		// No login and no type name.
		return new Phone(number, null, type, null, true);
	}

	public static Phone newNativePhone(String number, int type, String typeName) {
		return new Phone(number, null, type, typeName, true);
	}

	/**
	 * Get SipUri of phone.
	 * 
	 * @return SipUri
	 * @deprecated phone is an instance of uri.
	 */
	@Deprecated
	public SipUri getUri() {
		// Returns this same object, not a copy.
		return this;
	}

	/**
	 * Phone number from uri.
	 * 
	 * @return number
	 */
	public String getNumber() {
		return getUser();
	}

	/**
	 * Get login.
	 * 
	 * @return login
	 */
	public String getLogin() {
		return mLogin;
	}

	/**
	 * Get type of phone.
	 * 
	 * @return type
	 */
	public int getType() {
		return mType;
	}

	/**
	 * Get type name of phone.
	 * 
	 * @return type name
	 */
	public String getTypeName() {
		return mTypeName;
	}

	/**
	 * Set type of phone.
	 * 
	 * @param type
	 *            see {@link ContactsContract.CommonDataKinds.Phone#TYPE_CUSTOM} TYPE_CUSTOM
	 * @param typeName
	 *            type name
	 */
	public void setType(int type, String typeName) {
		mType = type;
		mTypeName = typeName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(mLogin);
		dest.writeInt(mType);
		dest.writeString(mTypeName);
		// The byte cast is widened back to int, so an int 0 or 1 is written, matching readInt in
		// the constructor.
		dest.writeInt((byte) (mIsBlocked ? 1 : 0));
		dest.writeInt((byte) (mIsContactBlockedYou ? 1 : 0));
	}

	/**
	 * Get type label from {@link ContactsContract.CommonDataKinds.Phone#getTypeLabel(Resources resources, int type, CharSequence label)}.
	 * 
	 * @param context context
	 * @return label
	 */
	public CharSequence getTypeLabel(Context context) {
		// For a custom type the platform uses mTypeName as the label.
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), mType, mTypeName);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Phone phone = (Phone) o;

		if (mType != phone.mType) {
			return false;
		}
		if (mTypeName != null ? !mTypeName.equals(phone.mTypeName) : phone.mTypeName != null) {
			return false;
		}
		return mNormalizedNumber != null ? mNormalizedNumber.equals(phone.mNormalizedNumber) : phone.mNormalizedNumber == null;
	}

	@Override
	public int hashCode() {
		int result = mType;
		result = 31 * result + (mTypeName != null ? mTypeName.hashCode() : 0);
		result = 31 * result + (mNormalizedNumber != null ? mNormalizedNumber.hashCode() : 0);
		return result;
	}

	/**
	 * For different numbers, external phones are ordered after the others.
	 */
	@Override
	public int compareTo(Phone another) {
		// Operands reversed, so numbers sort in descending order, e.g. "200" before "100".
		int result = another.mNormalizedNumber.compareTo(mNormalizedNumber);
		if (result == 0) {
			result = 0;
		} else if (isExternal()) {
			if (!another.isExternal()) {
				result = 1;
			}
		} else {
			if (another.isExternal()) {
				result = -1;
			}
		}
		return result;
	}

	public void setId(long id) {
		mId = id;
	}

	public long getId() {
		return mId;
	}

	public void setIsBlocked(boolean isBlocked) {
		mIsBlocked = isBlocked;
	}

	public boolean isBlocked() {
		return mIsBlocked;
	}

	public void setContactBlockedYou(boolean isBlocked) {
		mIsContactBlockedYou = isBlocked;
	}

	public boolean isContactBlockedYou() {
		return mIsContactBlockedYou;
	}
}
