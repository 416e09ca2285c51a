/*
 * Holds a user's profile fields, filled either from a JSON object with short keys or from a
 * Parcel, and records whether any setter changed a value. The JSON constructor reads every key; if
 * one is missing or of the wrong type, it clears the whole profile to defaults. An empty birthday
 * string becomes the placeholder 1900-01-01, which isDateNone recognises. writeToParcel and the
 * Parcel constructor must handle fields in the same order, and CREATOR rebuilds instances through
 * that constructor, carrying the edited flag along.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.SafeSimpleDateFormat;

@Deprecated
public class UserProfile implements Parcelable {

  /**
   * JSON keys read by the JSON constructor.
   */
  public static final String TIMEZONE = "tz";
  public static final String USERNAME = "un";
  public static final String SHARE_PHONE = "sp";
  public static final String BIRTHDAY = "bd";
  public static final String EMAIL = "em";
  public static final String LAST_NAME = "ln";
  public static final String FIRST_NAME = "fn";
  public static final String SEX = "sx";
  public static final String CITY = "ci";
  public static final String COUNTRY = "co";
  public static final String COUNTRY_CODE = "cc";
  public static final String PHONE_NUMBER = "pn";
  /**
   * Default meaning the phone is not shared; the JSON field counts as shared only when it equals
   * PHONE_SHARE.
   */
  public static final Boolean PHONE_HIDE = false;
  public static final int PHONE_SHARE = 1;

  public static final String PASSWORD_SET = "un";

  private static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";
  /**
   * Placeholder date standing for no birthday; parseBirthday substitutes it for an empty string
   * and isDateNone compares against it.
   */
  private static final String BIRTHDAY_NONE = "1900-01-01";

  private static final String SEX_NONE = "";
  private static final String SEX_MALE = "m";
  private static final String SEX_FEMALE = "f";

  public static final int TIMEZONE_DEFAULT = 0;

  private String mFirstName = "";
  private String mLastname = "";
  private String mEmail = "";
  private String mCountry = "";
  private String mCountryCode = "";
  private String mCity = "";
  private String mSex = "";
  private int mTimezone = TIMEZONE_DEFAULT;
  private Date mBirthday = null;

  private Boolean mSharePhone = PHONE_HIDE;
  private String mPhoneNumber = "";
  private String mUsername = "";
  private boolean mPasswrodSet = false;

  /**
   * Only markEditedIfChanged and the Parcel constructor assign it, and the setters only ever turn
   * it on.
   */
  private boolean mEdited = false;

  /**
   * Reads in exactly the order writeToParcel writes; the country code is not in the parcel, so it
   * keeps its empty default.
   */
  public UserProfile(Parcel personalData) {
    mFirstName = personalData.readString();
    mLastname = personalData.readString();
    mEmail = personalData.readString();
    mCountry = personalData.readString();
    mCity = personalData.readString();
    mSex = personalData.readString();
    mTimezone = personalData.readInt();
    mBirthday = new Date(personalData.readLong());

    mSharePhone = (personalData.readByte() == 1);

    mPhoneNumber = personalData.readString();
    mUsername = personalData.readString();
    mEdited = personalData.readByte() == 1;
  }

  public UserProfile(JSONObject personalData) {
    // A missing key throws JSONException, which jumps to resetUserProfile and discards the fields
    // already read.
    try {
      mFirstName = personalData.getString(FIRST_NAME);
      mLastname = personalData.getString(LAST_NAME);
      mEmail = personalData.getString(EMAIL);
      mCountry = personalData.getString(COUNTRY);
      mCountryCode = personalData.getString(COUNTRY_CODE);
      mCity = personalData.getString(CITY);
      mSex = personalData.getString(SEX);
      mTimezone = personalData.getInt(TIMEZONE);

      try {
        // A date that fails to parse leaves mBirthday null while the remaining fields are still
        // read.
        mBirthday = parseBirthdayFromJson(personalData);
      } catch (ParseException e) {
        e.printStackTrace();
      }

      // For example "sp":1 gives true, while "sp":0 or "sp":2 gives false.
      mSharePhone = PHONE_SHARE == personalData.getInt(SHARE_PHONE);

      mPhoneNumber = personalData.getString(PHONE_NUMBER);
      mUsername = personalData.getString(USERNAME);
    } catch (JSONException e) {
      e.printStackTrace();
      resetUserProfile();
    }
  }

  public boolean isEdited() {
    return mEdited;
  }

  private Date parseBirthdayFromJson(JSONObject personalData) throws ParseException, JSONException {
    return parseBirthday(personalData.getString(BIRTHDAY));
  }

  public static Date parseBirthday(String date) throws ParseException {
    SafeSimpleDateFormat formatter = new SafeSimpleDateFormat(BIRTHDAY_FORMAT);
    // For example "" yields 1900-01-01 and "1985-03-07" yields that day.
    return "".equals(date) ? formatter.parse(BIRTHDAY_NONE) : formatter.parse(date);
  }

  /**
   * Leaves mEdited unchanged.
   */
  private void resetUserProfile() {
    mFirstName = "";
    mLastname = "";
    mEmail = "";
    mCountry = "";
    mCountryCode = "";
    mCity = "";
    mSex = "";
    mTimezone = TIMEZONE_DEFAULT;

    try {
      mBirthday = parseBirthday(BIRTHDAY_NONE);
    } catch (ParseException e) {
      e.printStackTrace();
    }

    mSharePhone = PHONE_HIDE;
    mPhoneNumber = "";
    mUsername = "";
  }

  public String getFirtsName() {
    return mFirstName;
  }

  public String getLastname() {
    return mLastname;
  }

  public String getEmail() {
    return mEmail;
  }

  public String getCountry() {
    return mCountry;
  }

  public String getCountryCode() {
    return mCountryCode;
  }

  public String getCity() {
    return mCity;
  }

  public String getSex() {
    return mSex;
  }

  public int getTimezone() {
    return mTimezone;
  }

  public Date getBirthday() {
    return mBirthday;
  }

  public boolean isPasswordSet() {
    return mPasswrodSet;
  }

  public String getBirthdayString(Context context) {
    return DateAndTimeFormater.formatDateDayMedium(context, mBirthday);
  }

  public Boolean getSharePhone() {
    return mSharePhone;
  }

  public String getPhoneNumber() {
    return mPhoneNumber;
  }

  public String getUsername() {
    return mUsername;
  }

  public void setFirstName(String firstName) {
    markEditedIfChanged(mFirstName, firstName);
    mFirstName = firstName;
  }

  public void setLastname(String lastname) {
    markEditedIfChanged(mLastname, lastname);
    mLastname = lastname;
  }

  public void setEmail(String email) {
    markEditedIfChanged(mEmail, email);
    mEmail = email;
  }

  public void setCountry(String mCountry) {
    markEditedIfChanged(this.mCountry, mCountry);
    this.mCountry = mCountry;
  }

  public void setCity(String city) {
    markEditedIfChanged(mCity, city);
    mCity = city;
  }

  public void setSex(String sex) {
    markEditedIfChanged(mSex, sex);
    mSex = sex;
  }

  public void setTimezone(int timezone) {
    markEditedIfChanged(mTimezone, timezone);
    mTimezone = timezone;
  }

  public void setBirthday(Date birthday) {
    markEditedIfChanged(mBirthday, birthday);
    mBirthday = birthday;
  }

  public void setSharePhone(Boolean sharePhone) {
    markEditedIfChanged(mSharePhone, sharePhone);
    mSharePhone = sharePhone;
  }

  public void setPhoneNumber(String phoneNumber) {
    markEditedIfChanged(mPhoneNumber, phoneNumber);
    mPhoneNumber = phoneNumber;
  }

  public void setUsername(String username) {
    markEditedIfChanged(mUsername, username);
    mUsername = username;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mFirstName);
    dest.writeString(mLastname);
    dest.writeString(mEmail);
    dest.writeString(mCountry);
    dest.writeString(mCity);
    dest.writeString(mSex);
    dest.writeInt(mTimezone);
    // Needs a non-null birthday; the JSON path can leave it null when the date did not parse.
    dest.writeLong(mBirthday.getTime());
    dest.writeByte((byte) (mSharePhone ? 1 : 0));
    dest.writeString(mPhoneNumber);
    dest.writeString(mUsername);
    dest.writeByte((byte) (mEdited ? 1 : 0));
  }

  private void markEditedIfChanged(Object old, Object current) {
    // A null new value never marks the profile, and once edited it is not re-checked. With first
    // name "Ann", setFirstName("Ann") keeps false and setFirstName("Anna") sets true. Setting
    // "Ann" back leaves it true. Ints such as the timezone are boxed and compared by value.
    if (current != null && !mEdited) {
      mEdited = !current.equals(old);
    }
  }

  public static final Parcelable.Creator<UserProfile> CREATOR = new Parcelable.Creator<UserProfile>() {
    public UserProfile[] newArray(int size) {
      return new UserProfile[size];
    }

    public UserProfile createFromParcel(Parcel personalData) {
      return new UserProfile(personalData);
    }
  };

  public static boolean isDateNone(Date date) {
    boolean result;

    try {
      Date emptyDate = UserProfile.parseBirthday(BIRTHDAY_NONE);

      // Equality is decided by DateAndTimeFormater.compareDatesByDate; if the placeholder fails to
      // parse, the result is false.
      result = DateAndTimeFormater.compareDatesByDate(date, emptyDate);
    } catch (ParseException e) {
      e.printStackTrace();
      result = false;
    }

    return result;
  }
}
