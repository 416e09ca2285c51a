/*
 * Keeps per-login profile video data. The last-change time and the video and thumbnail URIs go to
 * a private SharedPreferences file through the put overloads, each committing at once. Seen flags
 * live only in an in-memory map and are lost with the instance. A lazily created singleton built
 * on the application context holds both.
 */
package com.jalvatra.contacts;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.HashMap;

import unique.packagename.VippieApplication;

/**
 * Storage for contacts' video info.
 *
 */
@Deprecated
public class ContactVideoStorage {

	private static final String KEY_LAST_CHANGE = "KEY_LAST_CHANGE";
	private static final String KEY_VIDEO_THUMB_URI = "KEY_VIDEO_THUMB_URI";
	private static final String KEY_VIDEO_URI = "KEY_VIDEO_URI";

	private static ContactVideoStorage instance;
	private SharedPreferences mPref;
	private HashMap<String, Boolean> isVideoSeenMap = new HashMap<>();

	private static final long LAST_CHANGE_EMPTY = 0;

	/**
	 * Get instance of ContactVideoStorage.
	 * 
	 * @return object of ContactVideoStorage
	 */
	public static ContactVideoStorage getInstance() {
		if (instance == null) {
			instance = new ContactVideoStorage(VippieApplication.getContext());
		}
		return instance;
	}

	private ContactVideoStorage(Context context) {
		mPref = context.getSharedPreferences("ContactVideoStorage", Context.MODE_PRIVATE);
	}

	public void setVideoProfileLastChange(String login, long lastChange) {
		put(KEY_LAST_CHANGE, login, lastChange);
	}

	/**
	 * Getter for the last change of a login's profile video. Returns LAST_CHANGE_EMPTY if value is not set.
	 * 
	 * @return time of last change.
	 */
	public long getVideoProfileLastChange(String login) {
		// Keys are the prefix followed directly by the login, e.g. login "bob" reads
		// KEY_LAST_CHANGEbob.
		return mPref.getLong(KEY_LAST_CHANGE + login, LAST_CHANGE_EMPTY);
	}

	public boolean isNewVideo(String login) {
		// With no stored value, the default 0 yields false; any positive time yields true.
		return getVideoProfileLastChange(login) > 0;
	}

	public void setVideoSeen(String login, boolean isSeen) {
		isVideoSeenMap.put(login, isSeen);
	}

	/**
	 * 
	 * @param login
	 * @return true as default, in case of no record found
	 */
	public boolean isVideoSeen(String login) {
		Boolean isSeen = isVideoSeenMap.get(login);
		// A login never passed to setVideoSeen counts as seen.
		isSeen = isSeen == null ? true : isSeen;
		return isSeen;
	}

	public void setVideoProfileThumbUri(String login, String videoProfileThumbmailUri) {
		put(KEY_VIDEO_THUMB_URI, login, videoProfileThumbmailUri);
	}

	public void setVideoProfileUri(String login, String videoProfileUri) {
		put(KEY_VIDEO_URI, login, videoProfileUri);
	}

	public String getVideoProfileThumbUri(String login) {
		return mPref.getString(KEY_VIDEO_THUMB_URI + login, "");
	}

	public String getVideoProfileUri(String login) {
		return mPref.getString(KEY_VIDEO_URI + login, "");
	}

	public File getVideoProfileFile(String login) {
		String stringUri = getVideoProfileUri(login);
		File file;
		if (stringUri.startsWith("file:///")) {
			file = new File(stringUri.replaceFirst("file://", ""));
		} else {
			file = new File(stringUri.replaceFirst("file:", ""));
		}
		return file;
	}

	private void put(String key, String login, boolean value) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putBoolean(key + login, value);
		// commit writes synchronously on the calling thread and returns only after the write.
		editor.commit();
	}

	private void put(String key, String login, long value) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putLong(key + login, value);
		editor.commit();
	}

	private void put(String key, String login, String value) {
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(key + login, value);
		editor.commit();
	}
}
