/*
 * Turns a NotificationModel into a system notification whose tap opens a back stack of activities,
 * and also opens an in-app dialog when the application is in the foreground. parseNotification
 * drops models lacking a url or message. createNotification then gets the manager, creating the
 * channel on API 26+, and builds the back stack from the model. It gives the model a random id and
 * posts the notification under that id. The stack starts with Main, which carries the model's
 * fields as string extras, and for one of the listed page URLs a SimpleWebView sits on top.
 */
package unique.packagename.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unique.packagename.Main;
import unique.packagename.NotificationDialogActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.SimpleWebView;

public class NotificationUtil {

    /**
     * createIntentsArray matches these by exact string equality, so a model url must equal one of
     * them character for character to open a web view.
     */
    public static final String AWARD_PROGRAM_URL = "https://mobile.provider.example/loyaltyprogram";
    public static final String BUY_CREDITS_NOW_URL = "https://mobile.provider.example/credit";
    public static final String MY_CART_URL = "https://mobile.provider.example/cart/summary";
    public static final String ACTIVE_PLANS_URL = "https://mobile.provider.example/plan/userplans";
    public static final String PURCHASE_SUBSCRIPTION_PLAN_URL = "https://mobile.provider.example/plan/purchaseplans";
    public static final String PURCHASE_VIRTUAL_NUMBER_URL = "https://mobile.provider.example/virtualnumbers";
    public static final String RATES_URL = "https://mobile.provider.example/rate";
    /**
     * Key under which startNotificationDialog puts the whole Parcelable model.
     */
    public static final String NOTIFICATION_EXTRA = "notification_extra";
    public static final String NOTIFICATION_ID = "notification_ID";

    private NotificationModel mNotificationModel;
    private Context mContext;

    public static void parseNotification(Context context, NotificationModel notificationModel) {

        if (notificationModel == null) return;
        // TextUtils.isEmpty treats null and "" alike, so a null or empty url or message produces
        // neither a notification nor a dialog.
        if(TextUtils.isEmpty(notificationModel.getUrl()) || TextUtils.isEmpty(notificationModel.getMessage())) return;
        createNotification(context,  notificationModel);
    }

    private static void createNotification(final Context context, final NotificationModel notificationModel) {

        // The same channel id both creates the channel and builds the notification; on API 26+ a
        // notification posted to a channel that does not exist is not shown.
        final String id = context.getString(R.string.default_notification_channel_id);
        NotificationManager notificationManager = createNotificationManager(context, id);
        // The stack is built before setId below, so the id extra copied into Main holds the
        // model's earlier id, which is -1 for a model from either public constructor.
        TaskStackBuilder stackBuilder = createTaskStackBuilder(context, notificationModel);

        System.out.println("NOTIF FROM BACKGROUND " + notificationModel.getUrl());
        // This random int is both the notification id and the PendingIntent request code, so a new
        // notification does not replace an earlier one or reuse its tap intent; negative values
        // are accepted.
        notificationModel.setId(new Random().nextInt());

        showNotification(context, id, notificationModel, stackBuilder, notificationManager, notificationModel.getId());
        // The system notification is posted in both cases; the dialog is added only while the app
        // is in the foreground.
        if(VippieApplication.isApplicationInForeground()){

            startNotificationDialog(context, notificationModel);
        }

    }

    private static void showNotification(Context context, String id, NotificationModel notificationModel, TaskStackBuilder stackBuilder, NotificationManager notificationManager, int notifID) {

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, id)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(notificationModel.getMessage())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(stackBuilder.getPendingIntent(notifID, 0))
                ;

        notificationManager.notify(notifID, notificationBuilder.build());
    }

    public static NotificationManager createNotificationManager(Context context, String id) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = context.getString(R.string.app_name);
            String description = "Notifications regarding our products";
            // Once the channel exists, the user's settings govern it, so changing importance here
            // does not affect installed channels.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            if(notificationManager !=null){

                notificationManager.createNotificationChannel(mChannel);
            }

        }
        return notificationManager;
    }

    /**
     * Tapping opens the intents added here in order, with the last on top. If the model is null,
     * or its url is empty, no intent is added. An empty action adds Main only, as its dialog offers
     * no redirect either.
     */
    public static TaskStackBuilder createTaskStackBuilder(Context context, NotificationModel notificationModel) {

        TaskStackBuilder stackBuilder  = TaskStackBuilder.create(context);

        if (notificationModel !=null && !TextUtils.isEmpty(notificationModel.getUrl())) {
            Intent[] intents = TextUtils.isEmpty(notificationModel.getAction())
                    ? new Intent[0] : createIntentsArray(context, notificationModel);

            // createIntentsArray returns at least the Main intent, so this else branch runs only
            // when the action is empty.
            if (intents.length > 0) {
                for (int i = 0; i < intents.length; i++) {

                    stackBuilder.addNextIntent(intents[i]);
                }
            } else {
                Intent splashInent = new Intent(context, Main.class);
                putExtras(splashInent, notificationModel);
                stackBuilder.addNextIntent(splashInent);
            }

        }

        return stackBuilder;
    }

    /**
     * Builds the stack bottom-up, with Main as root and then a SimpleWebView for a url in the
     * switch. Example: a url equal to RATES_URL gives [Main, web view], while any other url or a
     * null model gives [Main]. A non-null model needs a non-null url, because switching on a null
     * String throws NullPointerException.
     */
    public static Intent[] createIntentsArray(Context context, NotificationModel model) {

        List<Intent> intentsList = new ArrayList<>();
        //add Main Activity Intent as the root of the stack
        Intent mainActivityIntent = new Intent(context, Main.class);
        putExtras(mainActivityIntent, model);
        intentsList.add(mainActivityIntent);

        if (model != null) {

            switch (model.getUrl()) {

                case ACTIVE_PLANS_URL:
                case AWARD_PROGRAM_URL:
                case BUY_CREDITS_NOW_URL:
                case MY_CART_URL:
                case PURCHASE_SUBSCRIPTION_PLAN_URL:
                case PURCHASE_VIRTUAL_NUMBER_URL:
                case RATES_URL:
                    intentsList.add(SimpleWebView.newFromIntentUrl(context, model.getUrl()));
                    break;

            }
        }

        return intentsList.toArray(new Intent[intentsList.size()]);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the context may be a service or the application
     * rather than an Activity.
     */
    private static void startNotificationDialog(Context context,  NotificationModel notificationModel) {

        Intent intent = new Intent(context, NotificationDialogActivity.class);
        intent.putExtra(NOTIFICATION_EXTRA, notificationModel);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Copies each declared field of the model by reflection into an extra keyed by the field's
     * name, with String.valueOf as the value. Example: id -1, action "open", message "Hi" and a
     * null url give id="-1", action="open", message="Hi", url="null". getDeclaredFields includes
     * static fields such as CREATOR, so they become extras too. Renaming a field renames its extra
     * key.
     */
    private static void putExtras(Intent intent, NotificationModel notificationModel) {
        if(notificationModel == null || TextUtils.isEmpty(notificationModel.getUrl())) return;

        try {
            Field[] fields = notificationModel.getClass().getDeclaredFields();

            for (int i = 0; i < fields.length; i++) {
                fields[i].setAccessible(true);
                intent.putExtra(fields[i].getName(), String.valueOf(fields[i].get(notificationModel)));
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds a pushed notification's action, url and message, plus the id assigned when it is
     * shown; id stays -1 until createNotification sets it.
     */
    public static class NotificationModel implements Parcelable {
        int id = -1;
        String action;
        String url;
        String message;

        public NotificationModel(){

        }

        public NotificationModel(String action, String url,  String message) {
            this.action= action;
            this.url = url;
            this.message = message;
        }

        /**
         * Reads in the order writeToParcel writes (id, action, url, message); changing one side
         * without the other reads values into the wrong members.
         */
        protected NotificationModel(Parcel in) {
            id = in.readInt();
            action = in.readString();
            url = in.readString();
            message = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeInt(id);
            dest.writeString(action);
            dest.writeString(url);
            dest.writeString(message);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<NotificationModel> CREATOR = new Creator<NotificationModel>() {
            @Override
            public NotificationModel createFromParcel(Parcel in) {
                return new NotificationModel(in);
            }

            @Override
            public NotificationModel[] newArray(int size) {
                return new NotificationModel[size];
            }
        };

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}
