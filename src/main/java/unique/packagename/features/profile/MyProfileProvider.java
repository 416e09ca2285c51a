package unique.packagename.features.profile;

import android.content.Context;

import com.jalvatra.sip.ISipPresenceManager;

import unique.packagename.R;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;

public class MyProfileProvider {

	/**
	 * Created on first use and shared by every caller, so edits made through one reference are
	 * seen by all.
	 */
	private static IMyProfile sProfile;

	private MyProfileProvider() {
	}

	public static IMyProfile getProfile() {
		if (sProfile == null) {
			sProfile = new MyProfile();
		}
		return sProfile;
	}

	public static interface OnProfileListener {
		void onProfileDownloaded(IMyProfile userProfile);

		void onProfileError();
	}

	/**
	 * Try fetch data from server if this wasn't done before or needed.
	 * </p>
	 * Read actual data from local cache. Listener will be invoked when the server request finishes
	 * 
	 * @param context
	 * @param listener
	 * @param forceDownload
	 *            Set true is download data every time
	 * @return profile data
	 */
	public static IMyProfile fetchProfileIfNeeded(Context context, OnProfileListener listener, boolean forceDownload) {
		return fetchProfileIfNeeded(context, null, null, listener, forceDownload);
	}
	
	/**
	 * A pending upload takes precedence. While one exists, no download starts, even with
	 * forceDownload, and the listener is handed to the upload instead. The profile is returned at
	 * once and may still hold cached data.
	 */
	public static IMyProfile fetchProfileIfNeeded(Context context, String sipLogin, String sipPassword, OnProfileListener listener, boolean forceDownload) {
		
		// get profile instance 
		IMyProfile profile = getProfile();

		// check with profile for any performed upload
		if (profile.hasPerformUpload()) {
			// We have pending uploads. Commit and upload changes to server

			profile.edit().commitAndUpload(context, listener);

		} else if (forceDownload || !profile.isAnyFetchFromServerDone()) {
			// We don't have pending uploads and we need to re-download fresh
			// value.
			MyProfileDownloadTask downloadTask = new MyProfileDownloadTask(context, listener);
			downloadTask.execute(new MyProfileHttpAction(sipLogin,sipPassword));
		}

		// live return reference
		return profile;
	}

	private static class MyProfileDownloadTask extends HttpRequestAsyncTask {
		private final OnProfileListener listener;

		MyProfileDownloadTask(Context context, OnProfileListener listener) {
			super(context);
			this.listener = listener;
		}

		@Override
		public void onResponseResult(HttpActionResponse response) {
			// The listener may be null. On success it receives the shared instance, not data taken
			// from the response.
			super.onResponseResult(response);

			if (listener != null) {
				if (HttpActionResponse.Status.OK.equals(response.getStatus())) {
					listener.onProfileDownloaded(getProfile());
				} else {
					listener.onProfileError();
				}
			}
		}
	}

	/**
	 * Online, away and busy get their own icons. Any other value shows as offline.
	 */
	public static int getPresenceIcon(int presence) {
		switch (presence) {
		case ISipPresenceManager.PRESENCE_STATUS_ONLINE:
			return R.drawable.presence_online;
		case ISipPresenceManager.PRESENCE_STATUS_AWAY:
			return R.drawable.presence_away;
		case ISipPresenceManager.PRESENCE_STATUS_BUSY:
			return R.drawable.presence_busy;
		default:
			return R.drawable.presence_offline;
		}
	}

}
