/*
 * Lists the profile setting keys. Each constant's key is its own name, with a default value kept
 * as a string and an EntryType. The no-argument constructor keeps an empty default and STRING
 * type. The long and boolean constructors turn their argument into its string form.
 */
package unique.packagename.features.profile;

import unique.packagename.settings.EntryType;
import unique.packagename.settings.ISettingDefault;

enum MyProfileEntry implements ISettingDefault
{
	LOGIN, //tekst
	FIRST_NAME, //tekst
	LAST_NAME, //tekst
	EMAIL, //tekst
	PHONE, //String do wyslania
	COUNTRY_ISO, //tekst
	PREFIX, //tekst
	CITY, //tekst
	TIME_ZONE(0), //integer
	AVATAR_TIMESTAMP(0), //long
	PROFILE_VIDEO_TIMESTAMP(0), //long
	VIDEO_FILE_ID, //identyfikator pliku
	/**
	 * The int literal binds to the long constructor, giving the default "2"; TIME_ZONE(0) likewise
	 * gives "0".
	 */
	PRESENCE_STATUS(2),
	PRESENCE_TEXT,
	BIRTHDAY, //long
	USERNAME, //String
	SHARE_PHONE, //boolean
	SEX, //String m-male f-female
	ANY_FETCH_FROM_SERVER_DONE(false),
	PERFORM_UPLOAD(false);


	private String mDefaultValue = "";
	private EntryType mType = EntryType.STRING;

	MyProfileEntry() {}

	/**
	 * For example, AVATAR_TIMESTAMP(0) stores "0" as its default.
	 */
	MyProfileEntry(final long defaultValue) {
		mDefaultValue = Long.toString(defaultValue);
		mType = EntryType.LONG;
	}

	/**
	 * For example, PERFORM_UPLOAD(false) stores the default "false".
	 */
	MyProfileEntry(final boolean defaultValue) {
		mDefaultValue = Boolean.toString(defaultValue);
		mType = EntryType.LONG;
	}

	@Override
	public String getKey() {
		// The key is the constant name, such as "PRESENCE_TEXT". The editor also uses it as a
		// broadcast Intent action.
		return name();
	}

	@Override
	public String getDefaultValue() {
		return mDefaultValue;
	}

	@Override
	public EntryType getType() {
		return mType;
	}
}
