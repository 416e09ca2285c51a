/*
 * Holds the country and phone number chosen during sign-up, or marks an email-based sign-up, and
 * carries it between Android components as a Parcelable. Only the three-argument constructor
 * clears isEmailRegister and joins the country code and raw number into preparedNumber.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistrationNumber implements Parcelable {
	
	public final String countryIso;
	public final String countryCode;
	public final String rawNumber;
	public final boolean isEmailRegister;
	/**
	 * Country code followed directly by the raw number, with no separator: "1" and "5550100" give
	 * "15550100".
	 */
	public final String preparedNumber;
	
	public RegistrationNumber() {
		this.countryIso = "";
		this.countryCode = "";
		this.rawNumber = "";
		isEmailRegister = true;
		// Both parts are empty here, so this is an empty string.
		preparedNumber = countryCode + rawNumber;
	}

	public RegistrationNumber(final String countryIso, final String countryCode) {
		this.countryIso = countryIso;
		this.countryCode = countryCode;
		this.rawNumber = "";
		isEmailRegister = true;
		// Left empty even though a country code is known, because there is no number to join.
		preparedNumber = "";
	}
	
	public RegistrationNumber(final String countryIso, final String countryCode, final String rawNumber) {
		this.countryIso = countryIso;
		this.countryCode = countryCode;
		this.rawNumber = rawNumber;
		isEmailRegister = false;
		preparedNumber = countryCode + rawNumber;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(countryIso);
		dest.writeString(countryCode);
		dest.writeString(rawNumber);
		// Written after rawNumber, not in field declaration order; the Parcel constructor reads in
		// this same order, and a mismatch would swap values.
		dest.writeString(preparedNumber);
		// The boolean goes out as one byte, 1 or 0, because the read side compares that byte with
		// 0.
		dest.writeByte((byte) (isEmailRegister ? 1 : 0));
	}
	
	protected RegistrationNumber(Parcel in) {
		countryIso = in.readString();
		countryCode = in.readString();
		rawNumber = in.readString();
		preparedNumber = in.readString();
		isEmailRegister = in.readByte() != 0;
	}

	public static final Parcelable.Creator<RegistrationNumber> CREATOR = new Parcelable.Creator<RegistrationNumber>() {
		public RegistrationNumber createFromParcel(Parcel in) {
			return new RegistrationNumber(in);
		}

		public RegistrationNumber[] newArray(int size) {
			return new RegistrationNumber[size];
		}
	};

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RegistrationNumber [countryIso=").append(countryIso).append(", countryCode=").append(countryCode).append(", rawNumber=").append(rawNumber)
				.append(", preparedNumber=").append(preparedNumber).append(", isEmailRegister=").append(isEmailRegister).append("]");
		return builder.toString();
	}

}
