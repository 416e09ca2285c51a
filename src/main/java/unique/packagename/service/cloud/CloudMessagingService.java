/*
 * Receives Firebase Cloud Messaging pushes and turns them into app actions. A message with no data
 * map becomes a plain system notification that opens Main. Otherwise the data map is logged and
 * routed by handlePushEvent. An "action" entry sends the push to NotificationUtil; any other push
 * starts the events and notification services and then, by its "key" tag, registers and opens the
 * call screen for an incoming call, broadcasts a cancel for a missed call, or starts event sync.
 * The nested CallInfoPushNotification matches the short tags, and the static counter gives each
 * plain notification its own id.
 */
package unique.packagename.service.cloud;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.notification.NotificationService;
import unique.packagename.util.NotificationUtil;
import unique.packagename.util.SipNumberConverter;

public class CloudMessagingService extends FirebaseMessagingService {
    private static final String TAG = CloudMessagingService.class.getSimpleName();

    /**
     * Static, so ids keep growing across service instances in one process: incrementAndGet gives
     * 1, 2, 3 and so on, and a new simple notification never replaces an earlier one.
     */
    private static final AtomicInteger atomicInteger = new AtomicInteger(0);

    /**
     * Keys of the push data map. For example, "cl" holds the caller address and "ct" the call
     * type.
     */
    private static final String PUSH_NOTIFICATION_TYPE_KEY = "key";
    private static final String PUSH_NOTIFICATION_CALLER_KEY = "caller";
    private static final String PUSH_NOTIFICATION_CALLER_LOGIN_KEY = "cl";
    private static final String PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY = "cdn";
    private static final String PUSH_NOTIFICATION_ACTION_KEY = "action";

    private static final String PUSH_NOTIFICATION_EXTRA_VOICEMAIL_TYPE_KEY = "type";
    private static final String PUSH_NOTIFICATION_EXTRA_MESSAGE_ID_KEY = "id";
    private static final String PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY = "ct";
    private static final String PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY = "ci";
    private static final String PUSH_NOTIFICATION_EXTRA_MESSAGE_KEY = "message";
    private static final String PUSH_NOTIFICATION_EXTRA_URL_KEY = "url";
    private static final String PUSH_NOTIFICATION_EXTRA_GC_ID = "gid";
    private static final String PUSH_NOTIFICATION_EXTRA_GC_TYPE = "m";
    private static final String PUSH_NOTIFICATION_EXTRA_PLATFORM_KEY = "os";

    /**
     * Shows the title and body of the message's notification part. Tapping it opens Main with
     * SINGLE_TOP and CLEAR_TOP, so an existing Main is brought back instead of stacked again.
     */
    private void showSimpleNotification(RemoteMessage message) {
        Intent notificationIntent = new Intent(this, Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with an equal intent yields the same PendingIntent for every simple
        // notification, all opening Main the same way.
        PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this);

        nb.setSmallIcon(R.drawable.yungo_indicator)
                .setContentTitle(message.getNotification().getTitle())
                .setContentText(message.getNotification().getBody())
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat nm = NotificationManagerCompat.from(this);

        nm.notify(atomicInteger.incrementAndGet(), nb.build());
    }

    /**
     * Null and empty data are treated alike, so a notification-only message goes to
     * showSimpleNotification.
     */
    private boolean isMessageDataEmpty(RemoteMessage message) {
        return message.getData() == null || message.getData().isEmpty();
    }

    /**
     * Check if message is purely notification.
     * If empty show simple notification.  Called when message is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (isMessageDataEmpty(message)) {
            showSimpleNotification(message);
        } else {
            handlePushMessage(message.getData());
        }
    }

    private void handlePushMessage(Map<String, String> message) {
        printMapToLogs(message);
        handlePushEvent(message);
    }

    /**
     * Joins entries as key:value| for one debug line; e.g. {key=ic, cl=100} logs "print incoming
     * push |key:ic|cl:100|", in the map's iteration order.
     */
    private void printMapToLogs(Map<String, String> pushValuesMap) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : pushValuesMap.entrySet()) {
            builder.append(entry.getKey()).append(":").append(entry.getValue()).append("|");
        }
        Log.d("CloudMessagingService", "print incoming push |" + builder.toString());
    }

    /**
     * Handles push data. Action messages are parsed as notifications; otherwise the events and
     * notification services are started and, for call pushes, the Call activity is launched.
     */
    public void handlePushEvent(Map<String, String> data) {
        Log.d(TAG, "handlePushEvent");

        // Any non-null action, even an empty string, takes the action path; the call tag is then
        // not checked.
        String action = data.get(PUSH_NOTIFICATION_ACTION_KEY);
        if (isActionMessage(action)) {
            String url = data.get(PUSH_NOTIFICATION_EXTRA_URL_KEY);
            String message = data.get(PUSH_NOTIFICATION_EXTRA_MESSAGE_KEY);

            handleActionMessage(new NotificationUtil.NotificationModel(action, url, message));
        } else {
            // Both services start for every non-action push, before the tag decides what else
            // happens.
            startService(new Intent(getApplicationContext(), EventsService.class));
            startService(new Intent(getApplicationContext(), NotificationService.class));

            // Tag "ic" means incoming call and "mc" missed call; any other value, or a missing
            // key, falls through to event sync.
            String typeTag = data.get(PUSH_NOTIFICATION_TYPE_KEY);
            if (CallInfoPushNotification.isIncomingCallInfo(typeTag)) {
                Log.d(TAG, "Vippie Push reciever calling register");
                // Registration is requested before the call screen is launched with the push
                // details.
                VippieApplication.registerFromPushNotification();
                handleIncomingCallPushMessage(data);
            } else if (CallInfoPushNotification.isMissedCallInfo(typeTag)) {
                handleMissedCallPushMessage();
            } else {
                startService(new Intent(getApplicationContext(), EventsSyncService.class));
            }
        }

    }

    private void handleActionMessage(NotificationUtil.NotificationModel notificationModel) {
        NotificationUtil.parseNotification(this, notificationModel);
    }

    private boolean isActionMessage(String action) {
        return action != null;
    }

    /**
     * Passes the caller URI, the PUSH call type, the raw "ci" value as the push header and a video
     * flag to CallActivity.
     */
    private void handleIncomingCallPushMessage(Map<String, String> data) {
        String callerReplaceHeader = data.get(PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY);
        SipUri uri = prepareSipUriFromPushIntent(data);
        String callType = data.get(PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY);
        boolean isVideoRequested = CallInfoPushNotification.isVideoCallType(callType);

        Intent intent = new Intent(this.getApplicationContext(), CallActivity.getClassInstance());
        // NEW_TASK is needed because the activity is started from a Service context rather than an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("EXTRA_CALL_URI", uri);
        intent.putExtra("EXTRA_CALL_TYPE", ISipCall.Type.PUSH);
        intent.putExtra("calling.push.header", callerReplaceHeader);
        intent.putExtra("EXTRA_CALL_VIDEO", isVideoRequested);

        this.startActivity(intent);
    }

    private void handleMissedCallPushMessage() {
        sendBroadcast(new Intent("push.on_call_canceled"));
    }

    /**
     * Builds the caller URI from the "cl" login as user, the configured SIP server as host and
     * "cdn" as display name. A display name that SipNumberConverter deems external gets a leading
     * "+" once: "48123" becomes "+48123", while "+48123" stays as is.
     */
    private SipUri prepareSipUriFromPushIntent(Map<String, String> data) {
        String address = data.get(PUSH_NOTIFICATION_CALLER_LOGIN_KEY);
        String callerDisplayName = data.get(PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY);
        if (SipNumberConverter.isExternal(callerDisplayName) && !callerDisplayName.startsWith("+")) {
            callerDisplayName = "+" + callerDisplayName;
        }

        String host = VippieApplication.getSettings().getSipServer();
        SipUri uri = new SipUri(address, host, callerDisplayName, "");
        Log.d(TAG, String.format("call push info address:%s callerDispName:%s uri:%s", address, callerDisplayName, uri));
        return uri;
    }

    /**
     * Matches the short call tags in the push data. Each test calls equals on the constant, so a
     * null tag simply gives false.
     */
    private static class CallInfoPushNotification {
        private static final String TAG_SPLITTER = "~~";

        private static final String MISSED_CALL_TAG = "mc";
        private static final String INCOMING_CALL_TAG = "ic";
        private static final String NOTIFICATION_TAGS = MISSED_CALL_TAG + TAG_SPLITTER + INCOMING_CALL_TAG;

        private static final int ID = 10;

        private static final String CALL_TYPE_VIDEO_TAG = "v";

        /**
         * True only for "ic"; "mc" and every other value give false.
         */
        private static boolean isIncomingCallInfo(String key) {
            boolean isIncomingCall = false;
            if (INCOMING_CALL_TAG.equals(key)) {
                isIncomingCall = true;
            } else if (MISSED_CALL_TAG.equals(key)) {
                isIncomingCall = false;
            }

            return isIncomingCall;
        }

        /**
         * True only for "mc"; "ic" and every other value give false.
         */
        private static boolean isMissedCallInfo(String key) {
            boolean isMissedCall = false;
            if (MISSED_CALL_TAG.equals(key)) {
                isMissedCall = true;
            } else if (INCOMING_CALL_TAG.equals(key)) {
                isMissedCall = false;
            }

            return isMissedCall;
        }

        /**
         * Only the exact tag "v" selects video; null or any other type gives a voice call.
         */
        public static boolean isVideoCallType(String callType) {
            if (CALL_TYPE_VIDEO_TAG.equals(callType)) {
                return true;
            }

            return false;
        }

    }
}
