/*
 * Keeps the user's own profile in a settings storage file and reads it back. Each getter reads one
 * MyProfileEntry key from that storage. Writes go through a MyProfileEditor that wraps the
 * storage's editor, so changes appear here only after the editor commits. subscribe() hands out
 * one static object whose IntentFilter listens for the action that MyProfileEditor broadcasts when
 * presence text changes.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.Date;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.settings.SettingsStorage;
import unique.packagename.util.DateAndTimeFormater;

class MyProfile implements IMyProfile {
	private static final String FILENAME = "myProfile";
	/**
	 * Every instance opens storage under the same FILENAME, so all instances read and write the
	 * same persisted values.
	 */
	private SettingsStorage mStorage;

	public MyProfile() {
		mStorage = new SettingsStorage(VippieApplication.getContext(), FILENAME);
	}

	@Override
	public MyProfileEditor edit() {
		// Each call wraps a new editor from storage, so edits made through one returned editor are
		// not seen by the getters until that editor commits.
		return new MyProfileEditor(mStorage.getEditor());
	}

	@Override
	public void clear() {
		// Removes every entry in this profile file, including the upload and fetch flags, so later
		// getters see absent keys.
		mStorage.getEditor().clear().commit();
	}

	@Override
	public String getLogin() {
		return mStorage.getString(MyProfileEntry.LOGIN);
	}

	@Override
	public String getFirstName() {
		return mStorage.getString(MyProfileEntry.FIRST_NAME);
	}

	@Override
	public String getLastName() {
		return mStorage.getString(MyProfileEntry.LAST_NAME);
	}

	@Override
	public String getEmail() {
		return mStorage.getString(MyProfileEntry.EMAIL);
	}

	@Override
	public String getPhone() {
		return mStorage.getString(MyProfileEntry.PHONE);
	}

	@Override
	public String getCountryIso() {
		return mStorage.getString(MyProfileEntry.COUNTRY_ISO);
	}

	@Override
	public String getPrefixNr() {
		return mStorage.getString(MyProfileEntry.PREFIX);
	}

	@Override
	public String getCity() {
		return mStorage.getString(MyProfileEntry.CITY);
	}

	@Override
	public int getTimeZone() {
		return mStorage.getInt(MyProfileEntry.TIME_ZONE);
	}

	@Override
	public long getAvatarTimestamp() {
		return mStorage.getLong(MyProfileEntry.AVATAR_TIMESTAMP);
	}

	@Override
	public long getVideoTimestamp() {
		return mStorage.getLong(MyProfileEntry.PROFILE_VIDEO_TIMESTAMP);
	}

	@Override
	public boolean haveProfileVideo() {
		String videoFileId = mStorage.getString(MyProfileEntry.VIDEO_FILE_ID);
		// TextUtils.isEmpty treats both null and "" as empty, so this is true only when a
		// non-empty video file id is stored.
		return !TextUtils.isEmpty(videoFileId);
	}

	@Override
	public String getVideoThumbUri() {
		String videoFileId = mStorage.getString(MyProfileEntry.VIDEO_FILE_ID);
		// The stored id is appended to the thumbnail path as it stands; haveProfileVideo is not
		// checked here.
		return VippieApplication.getWAServersProvider().createUri("avatar/video/thumbnail/" + videoFileId);
	}

	@Override
	public String getVideoUri() {
		String videoFileId = mStorage.getString(MyProfileEntry.VIDEO_FILE_ID);
		return AvatarManager.getFileContactVideoPath(videoFileId);
	}

	@Override
	public String getPresenceText() {
		return mStorage.getString(MyProfileEntry.PRESENCE_TEXT);
	}

	@Override
	public int getPresenceStatus() {
		return mStorage.getInt(MyProfileEntry.PRESENCE_STATUS);
	}

	@Override
	public IMyProfileSubscribers subscribe() {
		return subscribers;
	}

	@Override
	public String getUserName() {
		return mStorage.getString(MyProfileEntry.USERNAME);
	}

	@Override
	public String getSex() {
		return mStorage.getString(MyProfileEntry.SEX);
	}

	@Override
	public Date getBirthday() {
		// The stored value is a millisecond count, and it becomes the Date directly; for example,
		// 86400000 gives one day after the epoch.
		return new Date(mStorage.getLong(MyProfileEntry.BIRTHDAY));
	}

	@Override
	public String getBirthdayString(final Context context) {
		return DateAndTimeFormater.formatDateDayMedium(context, getBirthday());
	}

	@Override
	public boolean getSharePhone() {
		return mStorage.getBoolean(MyProfileEntry.SHARE_PHONE);
	}

	@Override
	public boolean isAnyFetchFromServerDone() {
		return mStorage.getBoolean(MyProfileEntry.ANY_FETCH_FROM_SERVER_DONE);
	}

	@Override
	public boolean hasPerformUpload() {
		return mStorage.getBoolean(MyProfileEntry.PERFORM_UPLOAD);
	}

	/**
	 * Static, so every MyProfile returns the same subscriber. Its filter action is the
	 * PRESENCE_TEXT key, the same action as the Intent that setPresenceText queues and
	 * commitAndNotify broadcasts.
	 */
	private static final IMyProfileSubscribers subscribers = new IMyProfileSubscribers() {
		@Override
		public IntentFilter onPresenceText() {
			return new IntentFilter(MyProfileEntry.PRESENCE_TEXT.getKey());
		}
	};

}
