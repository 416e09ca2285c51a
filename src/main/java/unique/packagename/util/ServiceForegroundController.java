package unique.packagename.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import unique.packagename.VippieApplication;

public class ServiceForegroundController {

	/**
	 * Fixed for a given class name, since String.hashCode is deterministic; moving or renaming the
	 * class changes the notification id.
	 */
	private static final int ID = ServiceForegroundController.class.getName().hashCode();

    private Service mService;

    public ServiceForegroundController(Service service){
    	mService = service;
    }
    
    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for the same
     * activityClass, so each call replaces the previous extras.
     */
    private Notification createNotification(int iconResId, String title, String text, String tickerText, Class<?> activityClass, int flags, Bundle extras) {

        // create the notification
    	Intent notificationIntent = new Intent(mService, activityClass);
    	notificationIntent.addFlags(flags);
    	if(extras != null) {
    		notificationIntent.putExtras(extras);
    	}

    	PendingIntent contentIntent = null;
    	if(notificationIntent != null) {
    		contentIntent = PendingIntent.getActivity(mService, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	}
    	
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(mService).setTicker(tickerText);
    	
    	if(contentIntent != null){
    		builder.setContentTitle(title)
			.setContentText(text)
			.setSmallIcon(iconResId)
			.setContentIntent(contentIntent);
    	
    	}
    	Notification notification = builder.build();
    	
        // keep the notification from being cleared by the user
        notification.flags |= Notification.FLAG_NO_CLEAR;
        
        return notification;
    }
    
    /**
     * 
     * @param iconResId
     * @param title
     * @param text
     * @param tickerText
     * @param activityClass
     * @param activityFlags passed as flags to the Intent that's started when the user clicks on the notification view
     * @param activityExtras passed as Extras to the Intent that's started when the user clicks on the notification view
     */
   public void startForeground(int iconResId, String title, String text, String tickerText, Class<?> activityClass, int activityFlags, Bundle activityExtras) {

       // When the setting is off, the service is not put in the foreground at all and no
       // notification is shown.
       if(VippieApplication.getSettings().getRegisterIconShow()){
           Notification n = createNotification(iconResId, title, text, tickerText, activityClass, activityFlags, activityExtras);
           // notify
           mService.startForeground(ID, n);
       }

    }

    public void stopForeground() {
        // Passing true also removes the notification.
        mService.stopForeground(true);
    }
}
