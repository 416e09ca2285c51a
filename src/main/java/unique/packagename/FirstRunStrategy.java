/*
 * Runs at app start. It starts the events and notification services and marks the application
 * running, then reads a "firstRun" flag from the account's user data to tell the first launch from
 * later ones. The first launch creates storage directories, sets the flag and records the
 * first-launch date; later launches increment a launch counter in settings. It returns true only
 * on the first-run path.
 */
package unique.packagename;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.jalvatra.util.Log;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.service.EventsService;
import unique.packagename.notification.NotificationService;
import unique.packagename.registration.DeviceId;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.util.StorageUtils;

public class FirstRunStrategy 
{
	public static boolean initialize(Activity activity)
	{
		EventsService.startService(activity);
		NotificationService.startService(activity);
		VippieApplication.setApplicationRunning(true);
		
		Account account = Authenticator.getAccount(activity);
		AccountManager am = AccountManager.get(activity);
		String isFirstRun = null;

		if (account != null)
		{
			isFirstRun = am.getUserData(account, "firstRun");
		}

		// With no account the flag is never read or stored, so every launch takes this branch.
		if (TextUtils.isEmpty(isFirstRun))
		{
			Log.d("FirstRun initialize");
			Log.d("New device Id sip instance like: " + DeviceId.getDeviceIdSipInstanceLikeFormat());
			Log.d("New device Id for reg: " + DeviceId.generateVippieRegistrationLikeUdidNew(activity));

			createDirectories(activity);

			if (account != null)
			{
				am.setUserData(account, "firstRun", "false");
			}
			
			// just when app is launched on first ever android session (first run)
			SettingsEditor editor = VippieApplication.getSettings().getEditor();
			boolean feedbackMsgShown = editor.get("feedback_request_shown").getValueBoolean();
			// The date is written only while it is still 0 and the feedback request has not been
			// shown, so later first-run passes keep the date already stored.
			if(!feedbackMsgShown && Long.parseLong(editor.get("key_first_launch_date").getValue()) == 0){
				long firstLaunchDate = System.currentTimeMillis();
				editor.get("key_first_launch_date").setValue(firstLaunchDate+"");
				editor.commit();
			}
			
		} else {
			
			// every later launch
			SettingsEditor editor = VippieApplication.getSettings().getEditor();
			int lCounter = editor.get("launch_counter").getValueInt();
			// The pre-increment stores and logs the new value; for example, a stored 4 becomes 5.
			editor.get("launch_counter").setValue(++lCounter);
			editor.commit();
			Log.d("App launch counter value: " + lCounter);
		}
		
		return !TextUtils.isEmpty(isFirstRun) ? false : true;
	}
	
	private static void createDirectories(Context context)
	{
		StorageUtils.init(context);
	}
}
