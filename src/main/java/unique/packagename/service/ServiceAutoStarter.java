/*
 * Any broadcast this receiver gets schedules a wake-up alarm three seconds later that broadcasts a
 * start action limited to this app's package. The static start method, which
 * ServiceAutoStarterHelper calls, registers with the SIP side when settings and application state
 * allow auto registration, and otherwise only starts the notification service.
 */
package unique.packagename.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvatra.util.Log;

import unique.packagename.VippieApplication;
import unique.packagename.notification.NotificationService;

public class ServiceAutoStarter extends BroadcastReceiver {

	private static final String START_ACTION = "com.norvilia.yungo.startDialer";

	public void onReceive(Context context, Intent intent) {
		handleReceived(context);
	}

	protected void handleReceived(Context context) {
		// schedule the start broadcast a bit later
		Intent myIntent = new Intent(START_ACTION);
		myIntent.setPackage(context.getPackageName());
		// With request code 0 and no flags, repeated calls yield a matching PendingIntent, and
		// setting an alarm for it replaces the earlier alarm instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device when the wall-clock time reaches now plus 3000 ms.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, pendingIntent);
	}

	public static void start(Context context) {
		Log.i("ServiceAutoStarter.onReceive()");
		// All three conditions must hold; if any one fails, only the notification service is
		// started.
		if (VippieApplication.getSettings().autoStartSipManager() && VippieApplication.isRegisterPossible() && VippieApplication.isAutoRegisterPossible()) {
			Log.i("Register triggered after phone boot");
			VippieApplication.setApplicationRunning(true);
			VippieApplication.register();
		} else {
			// no auto registration: start only the notification service
			NotificationService.startService(context);
			Log.i("ServiceAutoStarter - Service service start skipped");
		}
	}
}
