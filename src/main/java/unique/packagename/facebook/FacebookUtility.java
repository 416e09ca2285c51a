/*
 * Keeps one lazily built wrapper around the Facebook client, restoring a saved token and expiry
 * from settings when it is created. postOnWallDialogBox asks the user first; on yes it logs in if
 * no valid session exists and then opens the feed dialog. A finished login stores the session
 * before running the caller's callback, and the feed result shows a success or failure toast.
 */
package unique.packagename.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.settings.SettingsEditor;

public class FacebookUtility {
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	/**
	 * The permissions asked for on each login.
	 */
	private String[] mPermissions = new String[] { "publish_stream" };
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	private static FacebookUtility mFacebookUtility = null;
	
	public interface OnCallbackAction {
		public void onSuccess(Activity activity);
	}

	private FacebookUtility() {
		mFacebook = new Facebook(APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		restoreSession();
	}

	/**
	 * Builds the instance on first call; later calls reuse it, together with the session restored
	 * in its constructor.
	 */
	public static FacebookUtility getInstance() {
		if (mFacebookUtility == null) {
			mFacebookUtility = new FacebookUtility();
		}
		return mFacebookUtility;
	}

	public boolean isSessionValid() {
		return mFacebook.isSessionValid();
	}

	public void login(final Activity activity, final OnCallbackAction onCallbackAction) {
		// FORCE_DIALOG_AUTH makes the client authorize through its dialog, and LoginDialogListener
		// saves the session before the callback runs.
		mFacebook.authorize(activity, mPermissions,
				Facebook.FORCE_DIALOG_AUTH, new LoginDialogListener(activity, onCallbackAction));
	}

    public void postOnWallDialogBox(final Activity activity) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	String msg = String.format(activity.getResources().getString(R.string.facebook_post_on_wall_question), activity.getResources().getString(R.string.app_name));
    	builder.setMessage(msg);
    	builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			//is session valid
			if (!isSessionValid()) {
				login(activity, new OnCallbackAction() {
					public void onSuccess(Activity activity) {
						postOnWall(activity);
					}
				});
			} else {
				postOnWall(activity);
			}
		}});
    	builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}});
    	AlertDialog alert = builder.create();
		alert.show();
    }

	public void postOnWall(final Activity activity) {
		Resources res = activity.getResources();
		String msg = TellFriendUtils.getTellFriendText(activity);      
        
	    Bundle params = new Bundle();
	    // Fields of the feed dialog: link, description from the tell-a-friend text, an empty
	    // picture and the app name.
	    params.putString("link", "https://app-home.example/");
	    params.putString("description", msg);
	    params.putString("picture", "");
	    params.putString("name", res.getString(R.string.app_name));
	    mFacebook.dialog(activity, "feed", params, new UpdateStatusListener(activity));
	}

	private boolean restoreSession() {
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		String token = settings.get("settings_key_facebook_token").getValue();
		// An empty token leaves the client without a session, so the result is then whatever
		// isSessionValid reports.
		int expires = settings.get("settings_key_facebook_expires").getValueInt();

		if (!"".equals(token)) {
			mFacebook.setAccessToken(token);
			mFacebook.setAccessExpires(expires);
		}
		return isSessionValid();
	}

	private void storeSession() {
		SettingsEditor settings = VippieApplication.getSettings().getEditor();
		// Saves the token and expiry so a later process can restore them in restoreSession.
		settings.setSetting("settings_key_facebook_token", mFacebook.getAccessToken());
		settings.setSetting("settings_key_facebook_expires", (int)mFacebook.getAccessExpires());
		settings.commit();
	}

	private final class LoginDialogListener extends BaseDialogListener {
		private final OnCallbackAction onCallbackAction;

		public LoginDialogListener(Activity activity, OnCallbackAction onCallbackAction) {
			super(activity);
			this.onCallbackAction = onCallbackAction;
		}

		/**
		 * Stores the session before calling back, so the callback already sees a valid session.
		 */
		public void onComplete(Bundle values) {
			//save session info
			storeSession();
			
			onCallbackAction.onSuccess(mActivity);
		}
	}
	
	public class UpdateStatusListener extends BaseDialogListener {

		public UpdateStatusListener(Activity activity) {
			super(activity);
		}

		public void onComplete(Bundle values) {
	         // Bundle.getString returns null for a missing key, so a result without post_id shows
	         // the not-done toast.
	         final String postId = values.getString("post_id");
	         if (postId != null) {
	             Toast toast = Toast.makeText(mActivity,
							mActivity.getResources().getText(R.string.facebook_post_on_wall_done),
							Toast.LENGTH_SHORT);
					toast.show();
	         } else {
	             Toast toast = Toast.makeText(mActivity,
							mActivity.getResources().getText(R.string.facebook_post_on_wall_not_done),
							Toast.LENGTH_SHORT);
					toast.show();
	         }
		}
	}
}
