/*
 * Hosts the app's header-based settings screen and its sub-screens (SIP account, screen video,
 * voicemail and contact sync), plus the logout and account-deactivation flows. Before any fragment
 * loads, the app's settings are copied into the default SharedPreferences, which the
 * summary-binding helper then reads. The voicemail fragment loads and saves server-side settings
 * through one background task slot that also owns a progress dialog. Logout and deactivation both
 * end by posting MESSAGE_CLEAR_DATA to mHandler, which removes the app account, clears data and
 * exits, so every path reaches the same teardown on the main thread.
 */
package unique.packagename.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.dialer.AboutAndHelpActivity;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.qrCode.LoginViaQrCodeActivity;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.features.voicemail.Voicemail;
import unique.packagename.http.FastPostHttp;
import unique.packagename.service.cloud.CloudMessagingRegistrationListener;
import unique.packagename.service.cloud.CloudMessagingUtil;
import unique.packagename.settings.preference.CustomHeaderAdapter;
import unique.packagename.settings.preference.PreferenceGreetingVoicemail;
import unique.packagename.settings.preference.VippiePrefenceFragment;
import unique.packagename.settings.preference.VippiePreferenceActivity;

public class SettingsActivity extends VippiePreferenceActivity implements CloudMessagingRegistrationListener {
	/**
	 * Boolean intent extra read by mLogoutReceiver; true means proceed with logout, a missing or
	 * false extra shows the abort toast instead.
	 */
	public static final String LOGOUT_STATE = "logout_state";

	/**
	 * Compared with the whole raw response body returned by the deactivation POST, not with an
	 * HTTP status line.
	 */
	public static final String WS_RESPONSE_OK = "200";

	/**
	 * The three MESSAGE_ values are the `what` codes dispatched by mHandler.handleMessage.
	 */
	public static final int MESSAGE_TRY_DEACTIVATE = 0;

	public static final int MESSAGE_CLEAR_DATA = 1;

	public static final int MESSAGE_EXIT = 2;

	public static final String DEACTIVATE_WS_LINK = "/remove.ashx";

	/**
	 * Request code passed to startActivityForResult by changeDisplayName and matched in
	 * onActivityResult.
	 */
	private static final int ACTION_GET_DISPLAY_NAME = 10;

	/**
	 * Reacts to a logout outcome delivered as a broadcast; on success it runs the same teardown as
	 * onUnRegistered.
	 */
	private BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra(LOGOUT_STATE, false)) {
				logout();
			} else {
				Toast.makeText(context, R.string.settings_logout_abort_msg, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Voicemail sub-screen whose enable flag and email live on the server; changes are pushed
	 * immediately after each edit rather than on exit.
	 */
	public static class VoiceMailPreferences extends VippiePrefenceFragment {
		/**
		 * Passed into each send task to decide whether the host activity finishes after saving;
		 * both edit listeners set it to false before sending.
		 */
		private boolean isFinishAfterSnedVoicemailSetting = true;

		/**
		 * Dirty flag: sendVoicemailSetting does nothing unless this is true, and a completed send
		 * resets it.
		 */
		private boolean isChangeVoicemailSetting = false;
		/**
		 * Single slot for the running retrieve or send task; while it is non-null, any new start
		 * request is silently ignored, and the task clears it itself when it finishes or is
		 * cancelled.
		 */
		public VoicemailAsyncTask mVoicemailAsyncTask;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.addPreferencesFromResource(R.xml.voicemail_preferences);

			this.setHasOptionsMenu(true);

			CheckBoxPreference voceimailEnable = (CheckBoxPreference) this.findPreference("settings_key_voicemail_enable");
			// CheckBoxPreference toggles its own state before the click listener runs, so
			// isChecked() inside getVoicemailSettingsLocal already reflects the new value.
			voceimailEnable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					changeVoicemailSettings();

					isFinishAfterSnedVoicemailSetting = false;
					sendVoicemailSetting();
					return true;
				}
			});


			this.findPreference("settings_key_voicemail_email").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The summary is updated first because getVoicemailSettingsLocal reads the
					// email from the summary, not from the stored preference value.
					preference.setSummary((String) newValue);

					changeVoicemailSettings();

					isFinishAfterSnedVoicemailSetting = false;
					sendVoicemailSetting();
					return true;
				}
			});

			// Runs asynchronously, so the summary read just below still reflects the XML or stored
			// value until the task's onPostExecute overwrites it.
			this.startRetrieveVoicemailSettingsAsyncTask();

			String value = this.findPreference("settings_key_voicemail_email").getSummary().toString();

			EditTextPreference p = (EditTextPreference) this.findPreference("settings_key_voicemail_email");

			if (p != null) {
				// An empty email is shown as the placeholder string; getVoicemailSettingsLocal
				// maps that placeholder back to "" when sending.
				if (TextUtils.isEmpty(value)) {
					value = VoiceMailPreferences.this.getString(R.string.settings_key_voicemail_set_email);
				}
				p.setSummary(value);
			}


		}

		private void changeVoicemailSettings() {
			VoiceMailPreferences.this.isChangeVoicemailSetting = true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result = false;
			if (item.getItemId() == android.R.id.home) {
				// Up navigation opens a fresh SettingsActivity instead of popping the back stack.
				this.startActivity(new Intent(this.getActivity(), SettingsActivity.class));
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
			return result;
		}

		private void startRetrieveVoicemailSettingsAsyncTask() {
			// Skipped when another task is already running, so the retrieve is never run twice at
			// once.
			if (VoiceMailPreferences.this.mVoicemailAsyncTask == null) {
				VoiceMailPreferences.this.mVoicemailAsyncTask = new RetrieveVoicemailSettingsAsyncTask(VoiceMailPreferences.this.getActivity(), this.getText(R.string.please_wait).toString(), "");
				VoiceMailPreferences.this.mVoicemailAsyncTask.execute();
			}
		}

		/**
		 * Returns whether a send was started; with the dirty flag unset nothing is sent and false
		 * is returned.
		 */
		private boolean sendVoicemailSetting() {
			boolean res = false;
			if (this.isChangeVoicemailSetting) {
				this.startSendVoicemailSettingsAsyncTask(this.getVoicemailSettingsLocal());
				res = true;
			}
			return res;
		}

		private void startSendVoicemailSettingsAsyncTask(Voicemail.Settings settings) {
			// If a retrieve is still running, this send request is dropped and
			// isChangeVoicemailSetting stays true.
			if (VoiceMailPreferences.this.mVoicemailAsyncTask == null) {
				VoiceMailPreferences.this.mVoicemailAsyncTask = new SendVoicemailSettingsAsyncTask(VoiceMailPreferences.this.getActivity(), settings, this.getText(
						R.string.please_wait).toString(), "", this.isFinishAfterSnedVoicemailSetting);
				VoiceMailPreferences.this.mVoicemailAsyncTask.execute();
			}
		}

		/**
		 * Builds the outgoing settings from the UI: email from the summary, with the placeholder
		 * text mapped to "", and mode "0" when enabled or "-1" when disabled.
		 */
		private Voicemail.Settings getVoicemailSettingsLocal() {
			Voicemail.Settings settings = new Voicemail.Settings();

			String emial = this.findPreference("settings_key_voicemail_email").getSummary().toString();

			if (emial.equals(this.getString(R.string.settings_key_voicemail_set_email))) {
				settings.email = "";
			} else {
				settings.email = emial;
			}

			boolean isCheckedVoicemail = ((CheckBoxPreference) this.findPreference("settings_key_voicemail_enable")).isChecked();

			settings.mode = isCheckedVoicemail ? "0" : "-1";

			// Disabling voicemail also tells the greeting manager to delete the custom recorded
			// greeting, as a side effect of building the settings.
			if (isCheckedVoicemail == false) {
				// delete custom voicemail greeting if exists
				PreferenceGreetingVoicemail preference = (PreferenceGreetingVoicemail) this.findPreference("settings_key_voicemail_record");
				preference.greetingManager.sendDeleteFile();
			}
			return settings;
		}

		private void setVoicemailSettings(Voicemail.Settings settings) {
			((CheckBoxPreference) this.findPreference("settings_key_voicemail_enable")).setChecked(settings.mode.equals("-1") == false);

			// A server reply with an empty email leaves the current summary (possibly the
			// placeholder) unchanged.
			if (settings.email.isEmpty() == false) {
				Preference emailPreference = this.findPreference("settings_key_voicemail_email");
				emailPreference.setSummary(settings.email);
			}

			// Run after the checkbox is set so the email and greeting entries follow the value
			// just loaded from the server.
			this.handleVoicemailEnable();
		}

		/**
		 * Enables the email and greeting preferences only while voicemail is turned on.
		 */
		private void handleVoicemailEnable() {
			CheckBoxPreference voicemailEnableCheckBox = (CheckBoxPreference) this.findPreference("settings_key_voicemail_enable");
			this.findPreference("settings_key_voicemail_email").setEnabled(voicemailEnableCheckBox.isChecked());
			this.findPreference("settings_key_voicemail_record").setEnabled(voicemailEnableCheckBox.isChecked());

		}

		/**
		 * Loads the voicemail settings from the server off the main thread and applies them to the
		 * preferences.
		 */
		private class RetrieveVoicemailSettingsAsyncTask extends VoicemailAsyncTask {
			private Voicemail.Settings mSettings;

			public RetrieveVoicemailSettingsAsyncTask(Activity activity, String title, String description) {
				super(activity, title, description);
			}

			@Override
			protected Void doInBackground(Void... params) {
				this.mSettings = Voicemail.retrieveVoicemailSettings();
				return null;
			}

			@Override
			protected void onPostExecute() {
				Voicemail.Settings voicemail = this.mSettings;
				Log.d("MainVoicemailActivity retrieved settings : " + voicemail);
				// A null result is treated as a retrieval failure and leaves the screen as it was,
				// apart from the toast.
				if (voicemail == null) {
					Context ctx = this.mActivity;
					Toast.makeText(ctx, R.string.voicemail_error_retrieving_settings, Toast.LENGTH_LONG).show();
				} else {
					setVoicemailSettings(this.mSettings);
				}
			}

			@Override
			protected boolean isTaskCancellable() {
				return true;
			}
		}

		/**
		 * Pushes the locally built settings to the server and, when its flag is set, finishes the
		 * host activity afterwards.
		 */
		private class SendVoicemailSettingsAsyncTask extends VoicemailAsyncTask {
			private boolean mResult;
			private Voicemail.Settings mSettings;
			private boolean isFinishAfterSnedVoicemailSetting;

			public SendVoicemailSettingsAsyncTask(Activity activity, Voicemail.Settings settings, String title, String description, boolean isFinishAfterSnedVoicemailSetting) {
				super(activity, title, description);
				this.mSettings = settings;
				this.isFinishAfterSnedVoicemailSetting = isFinishAfterSnedVoicemailSetting;
			}

			@Override
			protected Void doInBackground(Void... params) {
				this.mResult = Voicemail.sendVoicemailSettings(this.mSettings);
				return null;
			}

			@Override
			protected void onPostExecute() {
				if (this.mResult == false) {
					Toast tost = Toast.makeText(this.mActivity, R.string.voicemail_error_saving_settings, Toast.LENGTH_LONG);
					tost.show();
				}

				// Cleared whether or not the save succeeded, so a failed save is not retried until
				// the user edits again.
				VoiceMailPreferences.this.isChangeVoicemailSetting = false;
				if (this.isFinishAfterSnedVoicemailSetting) {
					this.mActivity.finish();
				}

				// Refreshes the enabled state of the dependent entries after every send, so they
				// match the checkbox the user just toggled.
				VoiceMailPreferences.this.handleVoicemailEnable();
			}

			@Override
			protected boolean isTaskCancellable() {
				return true;
			}

			/**
			 * A cancelled save always finishes the host activity; finish() must run before
			 * super.onCancelled, because the base class sets mActivity to null in
			 * handleTaskFinished.
			 */
			@Override
			protected void onCancelled() {
				this.mActivity.finish();
				super.onCancelled();
			}

		}

		/**
		 * Base for the voicemail tasks: it shows a progress dialog from construction until
		 * completion, treats dismissing that dialog as cancelling the task, and releases the
		 * fragment's task slot at the end.
		 */
		private abstract class VoicemailAsyncTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnDismissListener {
			ProgressDialog mProgressDialog;
			protected Activity mActivity;
			private String mDescription;
			private String mTitle;

			public VoicemailAsyncTask(Activity activity, String title, String description) {
				this.mDescription = description;
				this.mTitle = title;
				// Shows the progress dialog at construction time, before execute() is called.
				this.updateHostActivity(activity);
			}

			public void updateHostActivity(Activity activity) {
				this.mActivity = activity;
				// Shows the dialog right away; a second show request from onPreExecute is a no-op
				// because showProgressBar only creates a dialog when none exists.
				this.setProgressDialogVisible(true);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				this.setProgressDialogVisible(false);
				this.handleTaskFinished();
			}

			@Override
			protected final void onPostExecute(Void result) {
				super.onPostExecute(result);
				this.setProgressDialogVisible(false);

				if (!this.mActivity.isFinishing()) {
					this.onPostExecute();
				}

				this.handleTaskFinished();
			}

			protected abstract void onPostExecute();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Both callers pass "" as the description, which is non-null, so this branch runs
				// for them.
				if (this.mDescription != null) {
					this.setProgressDialogVisible(true);
				}
			}

			protected abstract boolean isTaskCancellable();

			/**
			 * Dialog changes are skipped while the host activity is finishing, so no dialog is
			 * attached to a dying window.
			 */
			private void setProgressDialogVisible(boolean visible) {
				if (!this.mActivity.isFinishing()) {
					if (visible) {
						this.showProgressBar();
					} else {
						this.hideProgressBar();
					}
				}
			}

			private void showProgressBar() {
				if (this.mProgressDialog == null) {
					this.mProgressDialog = android.app.ProgressDialog.show(this.mActivity, this.mTitle, this.mDescription);
					// The dialog can be dismissed with Back only when the subclass allows
					// cancellation; both subclasses here return true.
					this.mProgressDialog.setCancelable(this.isTaskCancellable());
					this.mProgressDialog.setOnDismissListener(this);
				}
			}

			private void hideProgressBar() {
				if (this.mProgressDialog != null) {
					if (this.mProgressDialog.isShowing()) {
						this.dimmissProgressBar();
					}
					// The reference is dropped even if the dialog was not showing, so a later show
					// request creates a new dialog.
					this.mProgressDialog = null;
				}
			}

			private void dimmissProgressBar() {
				// dismiss() can throw IllegalArgumentException when the dialog's window is no
				// longer attached; it is logged and ignored.
				try {
					this.mProgressDialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e("VoicemailAsyncTask ", e);
				}
			}

			@Override
			public final void onDismiss(DialogInterface arg0) {
				// Dismissing the dialog by the user cancels the task with interruption, which
				// leads to onCancelled.
				this.cancel(true);
			}

			private void handleTaskFinished() {
				// Frees the fragment's single task slot so later retrieve or send requests can
				// start.
				VoiceMailPreferences.this.mVoicemailAsyncTask = null;

				this.mActivity = null;
			}

		}
	}

	/**
	 * SIP account sub-screen; each listed preference shows its current stored value as its summary
	 * and updates it on every change.
	 */
	public static class SipPreferences extends VippiePrefenceFragment {


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.addPreferencesFromResource(R.xml.sip_preferences);
			this.setHasOptionsMenu(true);

			bindPreferenceSummaryToValue(this.findPreference("settings_key_user_name"));
			// The password is bound too, but the shared listener never writes a summary for this
			// key, so its value is not displayed.
			bindPreferenceSummaryToValue(this.findPreference("settings_key_password"));
			bindPreferenceSummaryToValue(this.findPreference("settings_key_display_name"));
			bindPreferenceSummaryToValue(this.findPreference("settings_key_sip_server"));
			bindPreferenceSummaryToValue(this.findPreference("settings_key_sip_port"));
			bindPreferenceSummaryToValue(this.findPreference("settings_key_auth_user_name"));
			bindPreferenceSummaryToValue(this.findPreference("settings_key_outbound_proxy"));
			bindPreferenceSummaryToValue(this.findPreference("settings_key_transport"));
			bindPreferenceSummaryToValue(this.findPreference("settings_key_dtmf_mode"));
			bindPreferenceSummaryToValue(this.findPreference("settings_key_message_type"));
			bindPreferenceSummaryToValue(this.findPreference("settings_key_stun_server"));

		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result = false;
			if (item.getItemId() == android.R.id.home) {
				this.startActivity(new Intent(this.getActivity(), SettingsActivity.class));
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
			return result;
		}
	}

	/**
	 * Video sub-screen; the bitrate entry is enabled or disabled as the "bitrate enabled" checkbox
	 * changes.
	 */
	public static class ScreenVideoPreferences extends VippiePrefenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.addPreferencesFromResource(R.xml.screen_video_preferences);

			bindPreferenceSummaryToValue(this.findPreference("settings_key_video_resolution"));
			bindPreferenceSummaryToValue(this.findPreference("settings_key_video_frame_rate"));
			bindPreferenceSummaryToValue(this.findPreference("settings_key_video_bitrate"));
			this.setHasOptionsMenu(true);

			CheckBoxPreference preference = (CheckBoxPreference) this.findPreference("settings_key_video_bitrate_enabled");

			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference p, Object o) {
					Preference bitratep = ScreenVideoPreferences.this.findPreference("settings_key_video_bitrate");
					// Boolean.TRUE.equals treats a null or non-Boolean value as false, which
					// disables the bitrate entry.
					if (Boolean.TRUE.equals(o)) {
						bitratep.setEnabled(true);
					} else {
						bitratep.setEnabled(false);
					}
					return true;
				}
			});
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean result = false;
			if (item.getItemId() == android.R.id.home) {
				this.startActivity(new Intent(this.getActivity(), SettingsActivity.class));
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
			return result;
		}
	}

	/**
	 * Mirrors a per-account "upload contacts" flag stored as AccountManager user data and triggers
	 * a contacts sync whenever it is toggled.
	 */
	public static class ContactsSynchronizationPreferences extends VippiePrefenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.addPreferencesFromResource(R.xml.contact_sync_preferences);
			final CheckBoxPreference checkBoxContactsSyncEnable = (CheckBoxPreference) this.findPreference("settings_key_contact_sync_upload_enable");

			final AccountManager am = AccountManager.get(this.getActivity());
			final Account account = Authenticator.getAccount(this.getActivity());
			if (account != null) {
				String enableUploadBuddyStr = am.getUserData(account, "contacts_sync_upload_contact_enable");
				// A missing or empty value means false; otherwise Boolean.valueOf is true only for
				// "true" ignoring case, e.g. "TRUE" gives true and "yes" gives false.
				Boolean enableUploadBuddy = TextUtils.isEmpty(enableUploadBuddyStr) == true ? false : Boolean.valueOf(enableUploadBuddyStr).booleanValue();
				checkBoxContactsSyncEnable.setChecked(enableUploadBuddy);
			}

			checkBoxContactsSyncEnable.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference p) {
					// Without an app account, the click is consumed and nothing is stored or
					// synced.
					if (account == null) {
						return true;
					}
					// The flag is stored as the string form of the new checked state, e.g. "true",
					// matching the parsing in onCreate.
					am.setUserData(account, "contacts_sync_upload_contact_enable", String.valueOf(checkBoxContactsSyncEnable.isChecked()));

					Bundle settingsBundle = new Bundle();
					// A manual, expedited request asks the sync framework to run the contacts sync
					// right away instead of waiting for its schedule.
					settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
					settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
					ContentResolver.requestSync(account, ContactsContract.AUTHORITY, settingsBundle);
					return true;
				}
			});
		}

	}

	/**
	 * Marks the app to restart after exiting, then queues the account removal and data wipe on the
	 * main thread.
	 */
	private void logout() {
		VippieApplication.setRestartOnExit(true);
		this.postClearMessage();
	}

	@Override
	public void onRegistered() {

	}

	/**
	 * Called after the push-messaging token is unregistered on the logout path; logout only
	 * proceeds from here.
	 */
	@Override
	public void onUnRegistered() {
		logout();
	}

	@Override
	public void onFailed() {
		// The callback may arrive off the main thread, so the toast is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SettingsActivity.this, R.string.settings_logout_abort_msg, Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Cancels contact sync, exits the app and removes the account. The removal callback clears app
	 * data and then calls this method again, so removal repeats until Authenticator.getAccount
	 * returns null.
	 */
	private void deleteAppAccount() {
		AccountManager am = AccountManager.get(this);
		Account acc = Authenticator.getAccount(this);
		if (acc != null) {
			ContentResolver.cancelSync(acc, ContactsContract.AUTHORITY);
			VippieApplication.exitApp();

			// With a null handler, AccountManager delivers the callback on the main thread.
			am.removeAccount(acc, new AccountManagerCallback<Boolean>() {
				@Override
				public void run(AccountManagerFuture<Boolean> f) {
					VippieApplication.clearData(SettingsActivity.this);
					deleteAppAccount();
				}
			}, null);
		}
	}

	/**
	 * Created as a field initializer, so it binds to the looper of the thread that constructs the
	 * activity (the main thread); all teardown steps run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MESSAGE_TRY_DEACTIVATE:
					tryDeactivateAccount();
					break;
				case MESSAGE_CLEAR_DATA:
					deleteAppAccount();
					break;
				case MESSAGE_EXIT:
					this.exitDialer();
					break;
				default:
					break;
			}
		}

		private void exitDialer() {
			VippieApplication.exitApp();
		}
	};

	/**
	 * The deactivation request runs on a plain background thread; results go back through
	 * mHandler.
	 */
	private void tryDeactivateAccount() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = deactivateAccount();
				Log.d("SettingsActivity: ws response after deactivate: " + response);
				// A null response means the request threw and was already logged, so neither
				// success nor an error toast follows.
				if (response != null) {
					if (WS_RESPONSE_OK.equals(response)) {
						onApiDeactivated();
					} else {
						onApiError();
					}
				}
			}

			private void onApiError() {
				SettingsActivity.this.mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast tost = Toast.makeText(SettingsActivity.this, SettingsActivity.this.getText(R.string.error_deactivating), Toast.LENGTH_LONG);
						tost.show();
					}
				});
			}

			private void onApiDeactivated() {
				postClearMessage();
			}
		}).start();
	}

	/**
	 * POSTs the user name and password as fields "l" and "p" to the deactivation path on the app's
	 * web server and returns the response body, or null when any exception occurs.
	 */
	private String deactivateAccount() {
		String response = null;
		List<NameValuePair> nameValuePairs = new ArrayList<>(2);
		Settings settings = VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
		FastPostHttp httpPoster = new FastPostHttp();
		try {
			response = httpPoster.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(DEACTIVATE_WS_LINK));
		} catch (Exception e) {
			Log.e("Error deactivating account ", e);
		}
		return response;
	}

	/**
	 * Can be called from any thread; posting a runnable that then sends the message adds one extra
	 * trip through the main queue before MESSAGE_CLEAR_DATA is handled.
	 */
	private void postClearMessage() {
		this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				SettingsActivity.this.mHandler.sendEmptyMessage(MESSAGE_CLEAR_DATA);
			}
		});
	}

	private static boolean isXLargeTablet(Context context) {
		// Masks out the screen-size bits of screenLayout and compares them with XLARGE, so only
		// extra-large screens match, e.g. size 4 matches and size 3 (large) does not.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Attaches the shared summary listener and fires it once with the stored string (default ""),
	 * so the summary is correct before the first change.
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsEditor settingsEditor = VippieApplication.getSettings().getEditor();
		// Copies the app's current settings into the default SharedPreferences before fragments
		// read them through bindPreferenceSummaryToValue.
		settingsEditor.saveToPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		this.setupActionBar();
	}

	private void setupActionBar() {
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onHeaderClick(PreferenceActivity.Header header, int position) {
		super.onHeaderClick(header, position);

		if (header.id == R.id.preference_star_messages) {
			Intent intent = new Intent(this, StarredMessagesActivity.class);
			// The "all" extra asks StarredMessagesActivity for starred messages from every
			// conversation.
			intent.putExtra("all", true);
			this.startActivity(intent);
		} else if (header.id == R.id.preference_change_display_name) {
			this.changeDisplayName();
		} else if (header.id == R.id.preference_logout) {
			this.showSureLogoutDialog();
		} else if (header.id == R.id.preference_about_help) {
			this.startActivity(new Intent(this, AboutAndHelpActivity.class));
		} else if (header.id == R.id.preference_tell_friend) {
			this.startActivity(new Intent(this, TellFriendActivity.class));
		} else if (header.id == R.id.preference_share) {
			Intent intent = new Intent(this, TellFriendActivity.class);
			intent.putExtra("extra_share", true);
			this.startActivity(intent);
		}
	}

	private void openLoginViaQrCodeActivity() {
		Intent qrCodeActivity = new Intent(this, LoginViaQrCodeActivity.class);
		this.startActivity(qrCodeActivity);
	}

	/**
	 * Header list shared between onBuildHeaders and setListAdapter.
	 */
	private List<Header> mHeaders;

	@Override
	public void setListAdapter(ListAdapter adapter) {

		// When onBuildHeaders has already stored the list, the copy loop is skipped and that same
		// list is reused for the custom adapter.
		if (null == mHeaders) {
			mHeaders = new ArrayList<Header>();
			// Record the headers held by the given adapter.
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				mHeaders.add((Header) adapter.getItem(i));
			}
		}

		/*
		 * Build the custom adapter and pass it to super.
		 */
		super.setListAdapter(new CustomHeaderAdapter(this, mHeaders, R.layout.custom_header_view_with_divider, true));
	}

	/**
	 * The result comes back in onActivityResult under ACTION_GET_DISPLAY_NAME.
	 */
	private void changeDisplayName() {
		Intent intent = new Intent(this, UserDidNumberActivity.class);
		this.startActivityForResult(intent, SettingsActivity.ACTION_GET_DISPLAY_NAME);
	}

	public void showSureDeactivateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_deactivate_title);
		builder.setMessage(this.getString(R.string.settings_deactivate_msg));
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Handing off through mHandler keeps the network call out of the click handler;
				// MESSAGE_TRY_DEACTIVATE starts the background request.
				SettingsActivity.this.mHandler.sendEmptyMessage(SettingsActivity.MESSAGE_TRY_DEACTIVATE);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showSureLogoutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_logout_title);
		builder.setMessage(this.getString(R.string.settings_logout_msg));
		builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Passing false asks the API server to drop the push token; the outcome arrives
				// through onUnRegistered or onFailed.
				boolean sendToken = false;
				CloudMessagingUtil.sendCloudTokenToAPIServer(sendToken, SettingsActivity.this);
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, so the display name changes only when RESULT_OK
		// is returned.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
				case SettingsActivity.ACTION_GET_DISPLAY_NAME: {

					// The new display name is carried in the result intent's action string and
					// written straight into the app settings.
					VippieApplication.getSettings().getEditor().setSetting("settings_key_display_name", data.getAction());

				}
				break;
				default:
					break;
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == android.R.id.home) {
			// On the top-level screen, Up simply closes the activity.
			this.finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Shared summary updater: list preferences show the label of the chosen entry, ringtone
	 * preferences show the ringtone title, the password key shows nothing, and every other
	 * preference shows its raw value.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				// A value not among the entry values gives index -1, which clears the summary.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else if (preference instanceof RingtonePreference) {
				// An empty ringtone value means silent, so the silent label is shown.
				if (TextUtils.isEmpty(stringValue)) {
					preference.setSummary(R.string.pref_ringtone_silent);

				} else {
					Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

					// getRingtone returns null for a URI it cannot resolve; the summary is then
					// cleared.
					if (ringtone == null) {
						preference.setSummary(null);
					} else {
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}

			} else if (!"settings_key_password".equals(preference.getKey())) {
				preference.setSummary(stringValue);
			}
			// Returning true lets the preference store the new value.
			return true;
		}
	};

	@Override
	public boolean onIsMultiPane() {
		// Headers and content share one screen only on extra-large displays.
		return SettingsActivity.isXLargeTablet(this);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {
		// The same list object is kept, so setListAdapter can reuse it without copying from the
		// adapter.
		this.loadHeadersFromResource(R.xml.settings, target);
		this.mHeaders = target;
		for (Header header : target) {

		}
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return VippiePrefenceFragment.class.getName().equals(fragmentName) || SipPreferences.class.getName().equals(fragmentName) || ScreenVideoPreferences.class.getName().equals(fragmentName)
				|| VoiceMailPreferences.class.getName().equals(fragmentName) || ContactsSynchronizationPreferences.class.getName().equals(fragmentName);
	}

}
