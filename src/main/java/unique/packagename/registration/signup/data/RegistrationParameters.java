/*
 * Carries the user name, password, confirmation and email entered for sign-up, plus the outcome of
 * a validation step, between Android components as a Parcelable.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistrationParameters implements Parcelable {
	
	public final String user,password, passwordConf, email;
	/**
	 * wasValidated separates "not yet checked" from "checked and invalid", since isValid is false
	 * in both cases until setValidity runs.
	 */
	public boolean isValid, wasValidated;
	
	public RegistrationParameters(String user, String password, String passwordConf, String email) {
		this.user = user;
		this.password = password;
		this.passwordConf = passwordConf;
		this.email = email;
		isValid = false;
		wasValidated = false;
	}
	
	/**
	 * Any call marks the parameters as validated, whatever value it sets.
	 */
	public void setValidity(boolean valid){
		isValid = valid;
		wasValidated = true;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(user);
		dest.writeString(password);
		dest.writeString(passwordConf);
		dest.writeString(email);
		// Both booleans go out as single bytes after the four strings, and the Parcel constructor
		// reads them back in this same order.
		dest.writeByte((byte) (isValid ? 1 : 0));
		dest.writeByte((byte) (wasValidated ? 1 : 0));
	}
	
	public static final Parcelable.Creator<RegistrationParameters> CREATOR = new Parcelable.Creator<RegistrationParameters>() {
	    public RegistrationParameters createFromParcel(Parcel source) {
	        return new RegistrationParameters(source);
	    }
	    public RegistrationParameters[] newArray(int size) {
	        return new RegistrationParameters[size];
	    }
	};
	
	protected RegistrationParameters(Parcel in) {
		user = in.readString();
		password = in.readString();
		passwordConf = in.readString();
		email = in.readString();
		isValid = in.readByte() != 0;
		wasValidated = in.readByte() != 0;
	}
}
