/*
 * Keeps only each contact's presence status, as an int in private shared preferences keyed by SIP
 * URI. Lookups ignore contactId and return a PresenceInfo that holds only that status. Unknown
 * URIs, and any lookup after release, return the shared null presence info; stores after release
 * do nothing.
 */
package unique.packagename.rlmi;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvatra.sip.ISipPresenceManager;

import java.util.Map;

import unique.packagename.sip.PresenceInfo;

/**
 * Presence storage backed by shared preferences
 */
public class RlmiFilePresenceStorage implements IRlmiPresenceStorage {

	private static final String PREFS_NAME = "RlmiPresenceStorage";

	private SharedPreferences mPrefs;

	public RlmiFilePresenceStorage(Context context) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public synchronized void release() {
		// Just reset the reference so that it can be garbage collected.
		mPrefs = null;
	}

	@Override
	public synchronized PresenceInfo getPresenceInfo(String sipUri, long contactId) {

		if (mPrefs == null || !mPrefs.contains(sipUri)) {
			return RlmiPresenceManager.NULL_PRESENCE_INFO;
		}

		int intValue = mPrefs.getInt(sipUri, ISipPresenceManager.PRESENCE_STATUS_OFFLINE);
		return new RlmiSinglePresenceInfo(intValue);
	}

	@Override
	public synchronized void storePresenceInfo(Map<String, ? extends PresenceInfo> newContactPresence) {
		if (mPrefs == null)
			return;

		SharedPreferences.Editor editor = mPrefs.edit();
		for (Map.Entry<String, ? extends PresenceInfo> entry : newContactPresence.entrySet()) {
			// Only the status is kept; the text and date are dropped.
			editor.putInt(entry.getKey(), entry.getValue().getPresenceStatus());
		}

		// apply updates the preferences in memory at once and writes them to disk in the
		// background.
		editor.apply();
	}

}
