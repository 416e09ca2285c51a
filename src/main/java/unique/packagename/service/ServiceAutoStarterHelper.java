/*
 * Gives the auto-start logic a receiver entry point, so any broadcast delivered here starts
 * registration or the notification service, depending on settings.
 */
package unique.packagename.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that delegates to ServiceAutoStarter.start
 */
public class ServiceAutoStarterHelper extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		ServiceAutoStarter.start(context);
	}
}
