/*
 * Holds one user returned by the server search and can be rebuilt from JSON or from a Parcel. The
 * JSON constructor maps the short keys declared below onto the fields. writeToParcel and
 * FoundUser(Parcel) must walk the fields in the same order so a FoundUser can travel between
 * Android components. The phone helpers choose what to display, and the avatar methods draw the
 * user's picture from a JPEG named after the login in app storage, or a default icon when that
 * file is missing.
 */
package unique.packagename.features.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.jalvatra.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.R;
import unique.packagename.features.avatarshape.AvatarShape;
import unique.packagename.features.avatarshape.AvatarShapeFactory;
import unique.packagename.util.StorageUtils;

public class FoundUser implements Parcelable{

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
	 * needs the same change in both places, or values shift into the wrong fields.
	 */
	protected FoundUser(Parcel in) {
		login = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		email = in.readString();
		userName = in.readString();
		os = in.readString();
		phoneNumber = in.readString();
		country = in.readString();
		city = in.readString();
		timeSpan = in.readString();
		// Any nonzero byte means true, matching the 1 or 0 written by writeToParcel.
		fileExist = in.readByte() != 0;
	}

	public static final Creator<FoundUser> CREATOR = new Creator<FoundUser>() {
		@Override
		public FoundUser createFromParcel(Parcel in) {
			return new FoundUser(in);
		}

		@Override
		public FoundUser[] newArray(int size) {
			return new FoundUser[size];
		}
	};

	/**
	 * Every key is required: getString throws JSONException when one is absent, so a reply lacking
	 * for example "fe" produces no FoundUser at all.
	 */
	public FoundUser(JSONObject foundUserData) throws JSONException {
		login = foundUserData.getString(LOGIN);
		firstName = foundUserData.getString(FIRST_NAME);
		lastName = foundUserData.getString(LAST_NAME);
		email = foundUserData.getString(EMAIL);
		userName = foundUserData.getString(USER_NAME);
		os = foundUserData.getString(OS);
		phoneNumber = foundUserData.getString(PHONE);
		country = foundUserData.getString(COUNTRY);
		city = foundUserData.getString(CITY);
		timeSpan = foundUserData.getString(TIME_SPAN);
		// Only the exact string "1" marks the avatar file as present; any other value gives false.
		fileExist = "1".equals(foundUserData.getString(FILE_EXISTS));
	}
	public static final String WRONG_LOGIN = "";
	public static final String LOGIN = "l";
	public static final String FIRST_NAME = "fn";
	public static final String LAST_NAME = "ln";
	public static final String EMAIL = "em";
	public static final String USER_NAME = "un";
	public static final String OS = "os";
	public static final String PHONE = "pn";
	public static final String COUNTRY = "co";
	public static final String CITY = "ci";
	public static final String TIME_SPAN = "ts";
	public static final String FILE_EXISTS = "fe";

	/**
	 * These empty defaults only matter before a constructor runs, since both constructors assign
	 * every field.
	 */
	private String login = "";
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String userName = "";
	private String os = "";
	private String phoneNumber = "";
	private String country = "";
	private String city = "";
	private String timeSpan = "";
	private boolean fileExist = false;


	@Override
	public String toString() {
		return "FoundUser [login=" + login + ", firstName=" + firstName
				+ ", lastName=" + lastName + ", email=" + email
				+ ", userName=" + userName + ", os=" + os + ", phoneNumber="
				+ phoneNumber + ", country=" + country + ", city=" + city
				+ ", timeSpan=" + timeSpan + ", fileExist=" + fileExist + "]";
	}
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Example: "4812" gives "+4812", "+4812" is returned as is, and an empty or null number is
	 * returned unchanged.
	 */
	public String getPhoneNumberWithPlus() {
		return !TextUtils.isEmpty(phoneNumber) && !phoneNumber.startsWith("+") ? "+" + phoneNumber : phoneNumber;
	}

	/**
	 * Uses the user name only when the phone number is null or empty; otherwise it returns the
	 * number with a leading plus.
	 */
	public String getPhoneOrUserName() {
		return TextUtils.isEmpty(phoneNumber) ? getUserName() : getPhoneNumberWithPlus();
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getTimeSpan() {
		return timeSpan;
	}
	public void setTimeSpan(String timeSpan) {
		this.timeSpan = timeSpan;
	}
	public boolean isFileExist() {
		return fileExist;
	}
	public void setFileExist(boolean fileExist) {
		this.fileExist = fileExist;
	}
	/**
	 * Sets avatar to given avatar image view
	 * @param avatar - imageview to set avatar
	 *
	 */
	private void loadAvatar(Context mContext, ImageView avatar, String path) {
		// The circular background is set first, so it stays even when the file is missing and the
		// default contact icon is shown instead.
		try {
			avatar.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.avatar_bg_circle));
			Log.d("xxx trying to load avatar in full size");
			// Opening the file is where FileNotFoundException arises; it is the only exception
			// caught here and leads to resetAvatarToDefault.
			BufferedInputStream stream = new BufferedInputStream(new FileInputStream(path));

			Bitmap bitmap = null;
			try {
				if (stream != null){
					// decodeStream returns null when the file cannot be decoded as an image, and
					// that null bitmap is still passed to displayAvatar.
					bitmap = BitmapFactory.decodeStream(stream);
				}
			} finally {
				try {
					// Closed in the finally block so the file handle is released even if decoding
					// throws.
					stream.close();
				} catch (IOException e) {
					Log.e("FoundUser error closing avatar stream", e);
				}
			}
			AvatarShape avatarShape = AvatarShapeFactory.getDefaultAvatarShape();
			avatarShape.displayAvatar(avatar, bitmap);
		} catch (FileNotFoundException e) {
			resetAvatarToDefault(mContext, avatar);
			Log.e("FoundUser error loading avatar", e);
		}
	}

	public void loadAvatar(Context mContext, ImageView avatar) {
		// This overload reads from the "temp/" folder, while loadAvatarTempAvatar reads from
		// "avatars/"; both name the file after the login, so login "abc" gives "abc.jpg".
		loadAvatar(mContext, avatar, StorageUtils.getFolder("temp/") + login + ".jpg");
	}

	public void loadAvatarTempAvatar(Context mContext, ImageView avatar) {
		loadAvatar(mContext, avatar, StorageUtils.getFolder("avatars/") + login + ".jpg");
	}

	private void resetAvatarToDefault(Context mContext, ImageView avatar) {
		avatar.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_contact_grey_round));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order defines the parcel layout read back by FoundUser(Parcel); the boolean goes
		// out as a single byte, 1 or 0.
		dest.writeString(login);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(email);
		dest.writeString(userName);
		dest.writeString(os);
		dest.writeString(phoneNumber);
		dest.writeString(country);
		dest.writeString(city);
		dest.writeString(timeSpan);
		dest.writeByte((byte) (fileExist ? 1 : 0));
	}
}
