/*
 * Runs in the background, watching the events provider and rebuilding the missed-call and message
 * notifications from rows flagged new. Provider changes and the fire action both cancel any
 * pending MSG_NOTIFY and post a fresh one 500 ms later, so a burst of changes yields a single
 * refresh. That refresh runs on a HandlerThread, and only after the account records that event
 * sync has finished. fireNotification refills both builders, posts or cancels their notifications,
 * broadcasts the counts, plays sound and vibration when the message count grows, and sets the
 * launcher badge. onCreate must run before any message is handled, since it creates the handler,
 * the observer and the builders.
 */
package unique.packagename.notification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.MessageAggregateEventEntry;
import unique.packagename.events.entry.VoicemailEventEntry;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.policies.Policy;

public class NotificationService extends Service {


    public static final String MESSAGE_NOTIFICATION_ACTION = "com.norvilia.yungo.notification.message";

    // Keys for Bundle extra data in the Intent for the Broadcast
    public static final String EXTRA_COUNT = "count";

    public static final String MISS_CALL_AND_VOICEMAIL_NOTIFICATION_ACTION = "com.norvilia.yungo.notification.missCall_and_voicemails";

    public static final String VOICEMAIL_NOTIFICATION_ACTION = "com.norvilia.yungonotification.voicemail";

    /**
     * Each notification kind has its own id, so each can be replaced or cancelled without touching
     * the others.
     */
    public static final int MISS_CALL_ID_NOTIFICATION = 11;

    public static final int MESSAGE_ID_NOTIFICATION = 12;

    public static final int VOICEMAIL_ID_NOTIFICATION = 13;

    public static final int CALL_ID_NOTIFICATION = 14;

    private static final String FIRE_NOTIFICATION_ACTION = "com.norvilia.yungo.notification.fire";

    static final String TAG = NotificationService.class.getSimpleName();

    /**
     * LinkedHashMap keeps insertion order, so sEventsList is built in the order call, voicemail,
     * message.
     */
    static final LinkedHashMap<Integer, EventEntry> sEventsMap;

    static final List<EventEntry> sEventsList;

    private MessageNotificationBuilder mMessageBuilder;

    private MissCallNotificationBuilder mMissCallBuilder;

    private NotificationManager mNotificationManager;

    static {
            sEventsMap = new LinkedHashMap<Integer, EventEntry>();
            sEventsMap.put(EventsContract.Call.CONTENT_ITEM_TYPE,
                new CallEventEntry());
            sEventsMap.put(EventsContract.VoiceMail.CONTENT_ITEM_TYPE,
                new VoicemailEventEntry());
            sEventsMap.put(EventsContract.Message.CONTENT_ITEM_TYPE,
                new MessageAggregateEventEntry());
            sEventsList = new ArrayList<EventEntry>(sEventsMap.values());
    }

    private static final int MSG_NOTIFY = 1;
    /**
     * Debounce delay in milliseconds applied to every refresh request.
     */
    private static final int MSG_NOTIFY_DELAY = 500;

    private ServiceHandler mServiceHandler;
    private OnDataChangedObserver mObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Refreshes query the provider and build notifications, so they run on this
        // background-priority thread instead of the main thread.
        HandlerThread thread = new HandlerThread(TAG,
                        Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceHandler = new ServiceHandler(thread.getLooper());

        // The observer is bound to the handler, so its onChange callbacks arrive on the handler's
        // thread.
        mObserver = new OnDataChangedObserver(mServiceHandler);

        // Registered with descendant notification on, so a change to any row under each URI also
        // triggers a refresh.
        getContentResolver().registerContentObserver(
                EventsContract.Message.CONTENT_URI, true,
                mObserver);
        getContentResolver().registerContentObserver(
                EventsContract.Call.CONTENT_URI, true,
                mObserver);
        getContentResolver().registerContentObserver(
                EventsContract.VoiceMail.CONTENT_URI, true,
                mObserver);
        getContentResolver().registerContentObserver(
                EventsContract.Call.CONTENT_CALLS_WITH_VOICEMAILS_URI, true,
                mObserver);
        getContentResolver().registerContentObserver(
                EventsContract.GroupChat.CONTENT_URI, true,
                mObserver);

        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        mMessageBuilder = new MessageNotificationBuilder(this, mNotificationManager);
        mMissCallBuilder = new MissCallNotificationBuilder(this, mNotificationManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mObserver);
        // Drops a refresh still waiting in the queue, and a change the observer had already posted
        // (it would find mServiceHandler null).
        mServiceHandler.removeMessages(MSG_NOTIFY);
        // Quitting the looper ends the background thread.
        mServiceHandler.getLooper().quit();
        mServiceHandler = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            switch (intent.getAction()) {
                case FIRE_NOTIFICATION_ACTION:
                    // Removing the pending message before re-posting resets the 500 ms window, so
                    // the refresh runs once, 500 ms after the last request.
                    mServiceHandler.removeMessages(MSG_NOTIFY);
                    mServiceHandler.sendEmptyMessageDelayed(MSG_NOTIFY, MSG_NOTIFY_DELAY);
                    break;
            }
        }
        // Returns the default start mode of Service.
        return super.onStartCommand(intent, flags, startId);
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, NotificationService.class));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, NotificationService.class));
    }

    /**
     * Starts the service if it is not running and asks it for a debounced refresh.
     */
    public static void startServiceAndFireNotifications(Context context) {
        final Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(FIRE_NOTIFICATION_ACTION);
        context.startService(intent);
    }

    private void fireNotification() {
        // Only rows with new > 0 are read; every notification is rebuilt from this result alone.
        Cursor cursor = getContentResolver().query(EventsContract.DataColumns.CONTENT_JOIN_URI,
                EventsContract.DataColumns.JOINED_PROJECTION,
                "new > 0", null, null);

        // The message count from the previous run is kept before clearing, so afterwards it can
        // tell whether new messages arrived: 2 before and 3 after plays a sound, 3 and 3 does not.
        int notifyBeforeCount = mMessageBuilder.count();

        // Both builders are reused across runs and emptied here, so nothing from the previous run
        // carries over.
        mMessageBuilder.clear();
        mMissCallBuilder.clear();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                    // Columns 6 and 7 of the joined projection hold the event type and subtype
                    IEventFactory factory = EventFactoryProvider.getFactoryByType(
                        cursor.getInt(6),
                        cursor.getInt(7));

                    // Rows whose type and subtype have no factory are logged and skipped.
                    if (factory == null) {
                        Log.w(TAG, "Cannot found factory for type:" + cursor.getInt(6)
                                + " and subtype:" + cursor.getInt(7));
                        continue;
                    }

                    EventData data = new EventData(cursor);
                    // Calls count only when missed and messages only when incoming; every other
                    // type or direction is ignored here.
                    if (EventsContract.Call.CONTENT_ITEM_TYPE == data.getType()) {
                        // Only missed calls
                        if (EventsContract.Call.Direction.MISSED == data.getDirection()) {
                            mMissCallBuilder.addEvent(factory.newData(cursor));
                        }
                    } else if (EventsContract.Message.CONTENT_ITEM_TYPE == data.getType()) {
                        // Only incoming messages
                        if (EventsContract.DataColumns.Direction.INCOMING == data.getDirection()) {
                            mMessageBuilder.addEvent(factory.newData(cursor));
                        }
                    }
            }
            cursor.close();
        }

        int notifyAfterCount = mMessageBuilder.count();
        // Posts the missed-call notification, or cancels it when no missed calls were found.
        mMissCallBuilder.notifyEvent();

        mMessageBuilder.notifyEvent();

        // Broadcast the missedcall and voicemails number for applications
        // that want to listen for changes.
        Intent intent = new Intent(MISS_CALL_AND_VOICEMAIL_NOTIFICATION_ACTION);
        intent.putExtra(EXTRA_COUNT, mMissCallBuilder.count());

        sendBroadcast(intent);

        // Broadcast the unreads number for applications
        // that want to listen for changes.
        intent = new Intent(MESSAGE_NOTIFICATION_ACTION);
        // The message broadcast carries the builder's badge count, not count().
        intent.putExtra(EXTRA_COUNT, mMessageBuilder.getEventsCountForBadge());

        sendBroadcast(intent);

        // A sound is played only when the message count went up since the previous run.
        if (notifyAfterCount > notifyBeforeCount) {
            final Set<Pair<String, Integer>> threatsSet = new HashSet<>(mMessageBuilder.getThreadsSet());
            // With several threads the default sound is used, skipped if the policy for the last
            // event's number has mute on; with one thread the custom sound for that thread is
            // used.
            if (threatsSet.size() > 1) {
                if (mMessageBuilder.count() > 0) {
                    EventData lastEvent = mMessageBuilder.getEvents().get(mMessageBuilder.getEvents().size() - 1);
                    if (!new PoliciesRepository()
                            .fetch(lastEvent.getNumber(), Policy.EVENT_TYPE_MAP.get(lastEvent.getType())).isMuteEnabledAndValidate()) {
                        playDefaultNotification(lastEvent.getType());
                    }
                } else {
                    playDefaultNotification(threatsSet.iterator().next().second);
                }
            } else {
                playCustomNotification(threatsSet.iterator().next());
            }
        }

        try {
            // The badge shows missed calls plus messages; launchers that do not support badges
            // throw, which is logged and ignored.
            ShortcutBadger.applyCountOrThrow(this, mMissCallBuilder.count() + mMessageBuilder.count());
        } catch (ShortcutBadgeException e) {
            Log.d(TAG, "Cannot show native badges on this device: " + e.getMessage());
        }
    }

    private void playDefaultNotification(int eventType) {
        final PoliciesRepository policiesRepository = new PoliciesRepository();
        // Default sound and vibration come from the global policy for the event type, keyed
        // "settings_global".
        final Policy policy = policiesRepository
                .fetch("settings_global",
                        Policy.EVENT_TYPE_MAP.get(eventType));
        Uri ringtoneUri = policy.getMessageRingtoneUri();

        vibrateNotification(this, policy);
        getRingtoneForUri(ringtoneUri).play();
    }

    private void playCustomNotification(Pair<String, Integer> nameType) {
        final PoliciesRepository policiesRepository = new PoliciesRepository();
        Policy policy = policiesRepository
                .fetch(nameType.first, Policy.EVENT_TYPE_MAP.get(nameType.second));

        // A muted policy gives neither sound nor vibration.
        if (! policy.isMuteEnabledAndValidate()) {
            Uri ringtoneUri;
            if (policy.enableCustomNotification()) {
                ringtoneUri = policy.getMessageRingtoneUri();
            } else {
                // Without a custom notification the global policy for the same type replaces the
                // per-thread one, so both ringtone and vibration come from the global settings.
                policy = policiesRepository
                        .fetch("settings_global",
                                policy.getType());
                ringtoneUri = policy.getMessageRingtoneUri();
            }
            vibrateNotification(this, policy);
            getRingtoneForUri(ringtoneUri).play();
        }
    }

    public static void vibrateNotification(Context context, Policy policy) {
        knockOneTime(context, policy.getMessageVibrateType().getVibrationTime());
    }

    public static void knockOneTime(Context context, long[] patternMilliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
        if ((vibrator != null) && isKnockingAllowed(context)) {
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(patternMilliseconds, -1);
        }
    }

    public static boolean isKnockingAllowed(Context context) {
        final AudioManager am = (AudioManager)context.getSystemService(AUDIO_SERVICE);
        // Only silent mode blocks vibration; vibrate and normal ringer modes allow it.
        final boolean allowKnock = am.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
        return allowKnock;
    }

    private Ringtone getRingtoneForUri(Uri ringtoneUri) {
        // When the stored URI gives no ringtone, the device's default notification sound is used.
        Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);

        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(this,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        return ringtone;
    }

    private class OnDataChangedObserver extends ContentObserver {

        public OnDataChangedObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // This variant only logs; refreshes are scheduled by the variant that receives the
            // URI.
            Log.d(TAG, "onChange:" + selfChange);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Same debounce as the fire action: a burst of provider changes collapses into one
            // refresh.
            mServiceHandler.removeMessages(MSG_NOTIFY);
            mServiceHandler.sendEmptyMessageDelayed(MSG_NOTIFY, MSG_NOTIFY_DELAY);
        }
    }

    private final class ServiceHandler extends Handler {

        /**
         * Once true it stays true, and the account is no longer checked.
         */
        boolean isNotifyAllowed = false;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A refresh that arrives before sync has finished is dropped, not deferred; a later
            // change or fire request must trigger it again.
            if (isNotifyAllowed()) {
                fireNotification();
            }
        }

        // Notifications are allowed only once the initial events sync has finished
        private boolean isNotifyAllowed() {
            if (!isNotifyAllowed) {
                Account account = Authenticator.getAccount(NotificationService.this);
                if (account != null) {
                    AccountManager accountManager = AccountManager.get(NotificationService.this);
                    String userData = accountManager.getUserData(account,
                            "com.norvilia.yungo.EVENTS_SYNC_FINISHED");
                    // Any non-empty value in the account's sync-finished user data counts as
                    // finished; a missing account or empty value refuses this refresh and checks
                    // again next time.
                    if (!TextUtils.isEmpty(userData)) {
                        isNotifyAllowed = true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        }
    }
}
