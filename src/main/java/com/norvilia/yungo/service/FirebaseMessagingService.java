/*
 * Receives Firebase push messages and turns each one into either a SIP service wake-up or a
 * notification the user can tap. A message whose EventType data entry is "0" is handed to
 * PortSipService through StartSipService. Any other message has its Data entry parsed by Gson into
 * a NotificationModel, whose type picks the screen and extras of the intent that showNotification
 * wraps in a PendingIntent and posts. onNewToken forwards each refreshed token to AppRequests.
 */
package com.norvilia.yungo.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.requests.AppRequests;
import com.norvilia.yungo.model.NotificationModel;
import com.norvilia.yungo.view.rates.CountryPlanActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Used both to tag the notification and to create its channel; on API 26 and later the two
     * must match or the notification is not shown.
     */
    String CHANNEL_ID = "YunGO";

    public FirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Objects.equals accepts a missing EventType entry: null never equals "0", so such
        // messages fall through to the notification branch.
        if (Objects.equals(remoteMessage.getData().get("EventType"), "0")) {
            Intent intent = new Intent(this, PortSipService.class);
            intent.setAction("PortSip.AndroidSample.Test.PushMessageIncoming");
            new StartSipService().init(intent, getApplicationContext());
        } else {
            String data = remoteMessage.getData().get("Data");
            // Gson returns null for a null string, so a missing Data entry ends in the
            // NullPointerException caught below, as a missing type or info does.
            NotificationModel notificationModel = new Gson().fromJson(data, NotificationModel.class);
            try {
                // A type that matches none of the five branches posts nothing.
                if (notificationModel.getType().equals("country")) {
                    Intent intent = new Intent(getApplicationContext(), CountryPlanActivity.class);
                    intent.putExtra("countryCode", notificationModel.getInfo().getCountryCode());
                    intent.putExtra("countryName", notificationModel.getInfo().getCountryName());
                    intent.putExtra("type", 2);
                    // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target activity
                    // is brought forward and receives the intent, instead of a new copy being
                    // stacked.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    showNotification(intent, notificationModel.getTitle(), notificationModel.getSubtitle(), notificationModel.getBody());
                } else if (notificationModel.getType().equals("dial")) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("notificationType", "dial");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    showNotification(intent, notificationModel.getTitle(), notificationModel.getSubtitle(), notificationModel.getBody());
                } else if (notificationModel.getType().equals("rates")) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("notificationType", "rates");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    showNotification(intent, notificationModel.getTitle(), notificationModel.getSubtitle(), notificationModel.getBody());
                } else if (notificationModel.getType().equals("profile")) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("notificationType", "profile");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    showNotification(intent, notificationModel.getTitle(), notificationModel.getSubtitle(), notificationModel.getBody());
                } else if (notificationModel.getType().equals("rateApp")) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("notificationType", "rateApp");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    showNotification(intent, notificationModel.getTitle(), notificationModel.getSubtitle(), notificationModel.getBody());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a back stack from the target activity's declared parents, so Back after the tap goes
     * through them. It then posts one auto-cancelling notification under a time-based id.
     */
    private void showNotification(Intent intent, String title, String subTitle, String body) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addNextIntentWithParentStack(intent);
        // Android 12 and later require a mutability flag. FLAG_UPDATE_CURRENT refreshes the extras
        // when a matching PendingIntent already exists; the notification id as request code keeps
        // each notification's own, so an older one still opens its screen.
        int id = createID();
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The subtitle fills the content title and the title fills the sub text slot.
        @SuppressLint("NotificationTrampoline") Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setContentTitle(subTitle)
                .setSubText(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notif_icon)
                .setContentIntent(resultPendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);
        // setChannelId and NotificationChannel exist only from API 26, hence both version checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps that channel's user-visible settings,
            // so repeating this for each notification does not reset them.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "YunGO", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // A different id on each call adds a notification instead of replacing the previous one.
        notificationManager.notify(id, notification);
    }

    /**
     * Packs day of month, hour, minute and second into an int: the 25th at 14:03:07 gives
     * "25140307", that is 25140307. The largest value, 31235959, fits an int. Two calls in the
     * same second return the same id, so the later notification replaces the earlier one.
     */
    private int createID() {
        Date now = new Date();
        int id = Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.getDefault()).format(now));
        return id;
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Called when Firebase issues a new registration token, which is then passed on through
        // AppRequests.
        AppRequests.sendFirebaseToken(token);
    }
}
