/*
 * Collects profile changes on a SharedPreferences.Editor and returns itself from each setter so
 * calls can be chained. Some setters also queue broadcast Intents. One of three calls must finish
 * the batch. commit() only writes. commitAndUpload() marks an upload as pending, writes, sends the
 * profile with an HTTP task, and clears the mark when the server answers OK. commitAndNotify()
 * writes, then sends the queued Intents. The avatar image skips the editor and is applied at once
 * through AvatarManager.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.jalvatra.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.util.VersionManager;

class MyProfileEditor implements IMyProfileEditor
{
	private SharedPreferences.Editor mEditor;
	/**
	 * Filled only by setPresenceText and by the String form of setAvatarTimestamp. The list is
	 * sent and emptied only by commitAndNotify after a successful commit. A plain commit or
	 * commitAndUpload leaves it queued.
	 */
	private List<Intent> notifers = new ArrayList<Intent>();

	public MyProfileEditor(final SharedPreferences.Editor edit) {
		mEditor = edit;
	}

	@Override
	public IMyProfileEditor setFirstName( final String firstName) {
		mEditor.putString(MyProfileEntry.FIRST_NAME.getKey(), firstName);
		return this;
	}

	@Override
	public IMyProfileEditor setLastName( final String lastName) {
		mEditor.putString(MyProfileEntry.LAST_NAME.getKey(), lastName);
		return this;
	}

	@Override
	public IMyProfileEditor setEmail( final String email) {
		mEditor.putString(MyProfileEntry.EMAIL.getKey(), email);
		return this;
	}

	@Override
	public IMyProfileEditor setPhone( final String phone) {
		mEditor.putString(MyProfileEntry.PHONE.getKey(), phone);
		return this;
	}

	@Override
	public IMyProfileEditor setCountryIso( final String countryIso) {
		mEditor.putString(MyProfileEntry.COUNTRY_ISO.getKey(), countryIso);
		return this;
	}	

	@Override
	public IMyProfileEditor setPrefixNr( final String number) {
		mEditor.putString(MyProfileEntry.PREFIX.getKey(), number);
		return this;
	}	

	@Override
	public IMyProfileEditor setCity( final String city) {
		mEditor.putString(MyProfileEntry.CITY.getKey(), city);
		return this;
	}

	@Override
	public IMyProfileEditor setTimeZone( final int timeZone) {
		mEditor.putInt(MyProfileEntry.TIME_ZONE.getKey(), timeZone);
		return this;
	}

	@Override
	public IMyProfileEditor setAvatar( final Context context, final Bitmap avatar) {
		// The image goes straight to AvatarManager and not through mEditor, so it takes effect
		// without any commit. Passing null removes the avatar. The context argument is not used.
		AvatarManager manager = AvatarManager.getInstance();

		if(avatar == null) {
			manager.removeMyAvatar();
		} else {
			manager.setMyAvatarImageBitmap(avatar);
		}

		return this;
	}

	@Override
	public IMyProfileEditor setAvatarTimestamp( final long time) {
		// Stored as a decimal string; for example, time 1234 is stored as "1234".
		mEditor.putString(MyProfileEntry.AVATAR_TIMESTAMP.getKey(), Long.toString(time));
		return this;
	}

	@Override
	public IMyProfileEditor setAvatarTimestamp( final String time) {
		try {
			// The text is parsed with VersionManager.SDF_UTC into epoch milliseconds and stored as
			// a decimal string. The notify Intent is queued only when parsing succeeds. On
			// ParseException nothing is written or queued, and the chain goes on.
			mEditor.putString(MyProfileEntry.AVATAR_TIMESTAMP.getKey(), Long.toString(
					VersionManager.SDF_UTC.parse(time).getTime()));

			notifers.add(new Intent(MyProfileEntry.AVATAR_TIMESTAMP.getKey()));

		} catch (ParseException e) {
			Log.w("Cannot parse date format" + e);
		}
		return this;
	}

	@Override
	public IMyProfileEditor setProfileVideoTimestamp(final long time) {
		mEditor.putString(MyProfileEntry.PROFILE_VIDEO_TIMESTAMP.getKey(), Long.toString(time));
		return this;
	}

	@Override
	public IMyProfileEditor setVideoFileID( final String videoFileId) {
		mEditor.putString(MyProfileEntry.VIDEO_FILE_ID.getKey(), videoFileId);
		return this;
	}

	@Override
	public IMyProfileEditor setPresenceStatus(final int status) {
		mEditor.putInt(MyProfileEntry.PRESENCE_STATUS.getKey(), status);
		return this;
	}

	@Override
	public IMyProfileEditor setPresenceText(final String text) {
		mEditor.putString(MyProfileEntry.PRESENCE_TEXT.getKey(), text);
		// The action equals the PRESENCE_TEXT key, so receivers registered with
		// MyProfile.subscribe().onPresenceText() get it once commitAndNotify runs.
		notifers.add(new Intent(MyProfileEntry.PRESENCE_TEXT.getKey()));
		return this;
	}

	@Override
	public IMyProfileEditor setLogin(final String login) {
		mEditor.putString(MyProfileEntry.LOGIN.getKey(), login);
		return this;
	}

	@Override
	public IMyProfileEditor setBirthDay(final Date birthday) {
		// birthday must be non-null, since getTime() is called on it. It is saved as a millisecond
		// string.
		mEditor.putString(MyProfileEntry.BIRTHDAY.getKey(), Long.toString(birthday.getTime()));
		return this;
	}

	@Override
	public IMyProfileEditor setUserName(final String userName) {
		mEditor.putString(MyProfileEntry.USERNAME.getKey(), userName);
		return this;
	}

	@Override
	public IMyProfileEditor setSex(final String sex) {
		mEditor.putString(MyProfileEntry.SEX.getKey(), sex);
		return this;
	}

	@Override
	public IMyProfileEditor setSharePhone(final boolean sharePhone) {
		mEditor.putBoolean(MyProfileEntry.SHARE_PHONE.getKey(), sharePhone);
		return this;
	}

	@Override
	public MyProfileEditor anyFetchFromServerDone(final boolean downloaded) {
		mEditor.putBoolean(MyProfileEntry.ANY_FETCH_FROM_SERVER_DONE.getKey(), downloaded);
		return this;
	}

	@Override
	public void commit() {
		mEditor.commit();
	}

	@Override
	public void commitAndUpload(final Context context) {
		commitAndUpload(context, null);
	}

	@Override
	public void commitAndUpload( final Context context, final MyProfileProvider.OnProfileListener listener) {
		// The pending-upload flag is written in the same commit as the edits. If the request never
		// succeeds, hasPerformUpload() keeps reporting true.
		mEditor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), true);
		mEditor.commit();

		HttpRequestAsyncTask task = new HttpRequestAsyncTask(context){
			@Override
			public void onResponseResult(HttpActionResponse response) {
				super.onResponseResult(response);
				if(HttpActionResponse.Status.OK.equals(response.getStatus())) {
					// Reuses the same mEditor to clear the flag, so any values put on this editor
					// after commitAndUpload are written in this commit too. On success the
					// listener receives the profile as freshly read from MyProfileProvider.
					mEditor.putBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), false);
					mEditor.commit();

					if(listener != null)
						listener.onProfileDownloaded(MyProfileProvider.getProfile());

				} else if(listener != null)
					listener.onProfileError();
			}
		};

		// MyProfileUploadHttpAction builds the request. The result arrives in onResponseResult
		// above, and any status other than OK counts as an error.
		task.execute(new MyProfileUploadHttpAction(context));
	}

	@Override
	public void commitAndNotify(final Context context) {
		// The Intents are broadcast only when commit reports success. On failure they stay queued
		// for a later call.
		if(mEditor.commit())
		{
			for (Intent intent : notifers) {
				context.sendBroadcast(intent);
			}
			notifers.clear();
		}
	}

}
