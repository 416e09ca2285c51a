/*
 * Tracks contacts' presence from resource-list SIP NOTIFY bodies and publishes the user's own
 * presence. Notify broadcasts are handed to a single-thread scheduled executor. There they are
 * parsed, and partial updates are merged into a pending map. A delayed store task then drops
 * entries already cached, writes the rest to the static presence storage, tells listeners, and
 * moves them into the cache that getPresenceInfo reads. Registration results drive the
 * subscription: a change to OK while the app is in the foreground subscribes, and any other status
 * change empties the cache. submit needs the executor that open() creates, and close()
 * unsubscribes, queues an offline publish and shuts the executor down.
 */
package unique.packagename.rlmi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.ISipPresenceManager;
import com.jalvatra.sip.SipStatusCodes;
import com.jalvatra.sip.SipUri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unique.packagename.VippieApplication;
import unique.packagename.features.presence.Privacy;
import unique.packagename.features.presence.WebPresenceManager;
import unique.packagename.features.profile.IMyProfile;
import unique.packagename.features.profile.IMyProfileEditor;
import unique.packagename.features.profile.MyProfileProvider;
import unique.packagename.sip.PresenceInfo;
import unique.packagename.sip.SipManager;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VersionManager;

public class RlmiPresenceManager implements ISipPresenceManager, ISipManager.SipManagerListener {

    public static final String TAG = RlmiPresenceManager.class.getSimpleName();
    /**
     * Shared offline placeholder returned for a null URI or an unknown user. It is one instance
     * for every lookup miss, so a change to it would show for all such contacts.
     */
    public static final PresenceInfo NULL_PRESENCE_INFO = new RlmiSinglePresenceInfo(PRESENCE_STATUS_OFFLINE);

    /**
     * Delay in milliseconds that refreshSubscription() waits before MSG_RESUBSCRIBE is handled.
     */
    public static final int RESUBSCRIBE_DELAY = 5000;
    public static final int SUBSCRIBE_DELAY = 5000;
    public static final int INIT_BACKGROUND_SUBSCRIBER_DELAY = 5000;

    /**
     * Message codes for mHandler, which acts only on MSG_RESUBSCRIBE.
     */
    public static final int MSG_RESUBSCRIBE = 0;
    public static final int MSG_INIT_BACKGROUND_SUBSCRIBER = 2;

    /**
     * Copy-on-write lets the notify loops iterate while listeners are added or removed from other
     * threads without a lock. Adding the same listener twice keeps one copy.
     */
    private CopyOnWriteArraySet<ISipPresenceManager.ISipPresenceListener> mListeners = new CopyOnWriteArraySet<ISipPresenceListener>();

    /**
     * Created by init() and set to null by closeExecutor(). With one thread, tasks run in
     * submission order, which refreshSubscription(String) relies on to unsubscribe before
     * subscribing.
     */
    private ScheduledExecutorService mExecutor;

    PresenceInfo mMyCurrentPresence;
    private int mVersionCounter;
    private boolean mIsInited;
    private RlmiPresenceInfo mLastFullRlmiPresenceInfo;
    private static final int STORE_PRESENCES_DELAY = 4000;
    private ScheduledFuture<?> mScheduledStorePresenceFuture;

    /**
     * Updates waiting for the next StorePresenceTask, keyed like the cache by the SIP user part;
     * guarded by its own monitor.
     */
    private final HashMap<String, PresenceInfo> mPresencesForFlush = new HashMap<String, PresenceInfo>();
    /**
     * Read by getPresenceInfo, filled only by StorePresenceTask and emptied when registration
     * leaves OK; guarded by its own monitor.
     */
    private final HashMap<String, PresenceInfo> mCachedPresences = new HashMap<String, PresenceInfo>();
    private boolean mIsSubscribed = false;
    private boolean mIsPublished = false;
    private Context mContext;
    private ApplicationBackgroundSubscribeHandler mApplicationBackgroundSubscribeHandler;

    /**
     * Static, so all instances share it. It is created lazily by initPresenceStorage unless one
     * was set through setStorageInstance first.
     */
    private static IRlmiPresenceStorage sPresenceStorage;

    public static void setStorageInstance(IRlmiPresenceStorage storageInstance) {
        RlmiPresenceManager.sPresenceStorage = storageInstance;
    }

    public RlmiPresenceManager(Context context) {
        mContext = context;
        initPresenceStorage();
        mApplicationBackgroundSubscribeHandler = new ApplicationBackgroundSubscribeHandler(context, this);
    }

    /**
     * Only read and written through getStorage and setStorage; storing and releasing in this class
     * go through sPresenceStorage instead.
     */
    private static IRlmiPresenceStorage sStorage;

    public static IRlmiPresenceStorage getStorage() {
        return sStorage;
    }

    public static void setStorage(final IRlmiPresenceStorage storage) {
        sStorage = storage;
    }

    @Override
    public void onContacsChanged() {
        Log.d(TAG,
                "RlmiPresenceManager onContactsChanged from ContactsRepositoryImpl - do nothing here, wating for delete from ws");
    }

    @Override
    public void addPresenceListener(ISipPresenceListener listener) {
        if (listener != null)
            mListeners.add(listener);
    }

    /**
     * contactId is ignored; the lookup uses only the URI's user part, under the cache lock. A miss
     * gives the offline placeholder, so the result is never null.
     */
    @Override
    public PresenceInfo getPresenceInfo(SipUri uri, long contactId) {
        PresenceInfo result;

        if (uri == null) {
            result = getNullPresenceInfo();
        } else {
            synchronized (mCachedPresences) {
                result = mCachedPresences.get(uri.getUser());
            }
            if (result == null) {
                result = getNullPresenceInfo();
            }
        }

        return result;
    }

    /**
     * Runs on the executor thread from handlePartialStateNotify. It merges the map into the
     * pending updates, then debounces the flush. A missing or finished future gets a new task
     * scheduled at once. Otherwise the pending task is cancelled first, and a new one is scheduled
     * only if that cancel succeeds. Notifies at 0 ms and 1000 ms thus give one flush at about 5000
     * ms.
     */
    private void updatePresenceInfo(Map<String, PresenceInfo> map) {
        synchronized (mPresencesForFlush) {
            mPresencesForFlush.putAll(map);
        }
        if (mScheduledStorePresenceFuture == null
                || mScheduledStorePresenceFuture.isDone()
                || mScheduledStorePresenceFuture.cancel(false)) {
            Log.d(TAG, "updatePresenceInfo schedule:" + mPresencesForFlush);
            mScheduledStorePresenceFuture = mExecutor.schedule(
                    new StorePresenceTask(), STORE_PRESENCES_DELAY,
                    TimeUnit.MILLISECONDS);
        }

        // The user's own entry is handled at once, ahead of the delayed flush.
        String userName = VippieApplication.getSettings().getUserName();
        if (map.get(userName) != null) {
            handleMyPresence(map.get(userName));
        }
    }

    /**
     * Handles data for presence my
     */
    private void handleMyPresence(PresenceInfo pi) {
        // An offline entry for the user's own account is not accepted: the profile's own status is
        // published instead. Any other status is written into the profile and published once per
        // registration, because onRegistrationResult resets mIsPublished.
        if (pi.getPresenceStatus() == PRESENCE_STATUS_OFFLINE) {
            publishMyPresence();
            mIsPublished = true;
        } else {
            mMyCurrentPresence = pi;

            IMyProfile myProfile = MyProfileProvider.getProfile();
            IMyProfileEditor editor = myProfile.edit();

            editor.setPresenceStatus(pi.getPresenceStatus());
            editor.setPresenceText(pi.getPresenceText());
            editor.setAvatarTimestamp(pi.getAvatarLastChange());

            editor.commit();

            notifyMyPresenceChanged(pi);

            if (!mIsPublished) {
                publishMyPresence();
                mIsPublished = true;
            }

        }
    }

    /**
     * @param pi The most recent presence entry of my presence
     */
    private void notifyMyPresenceChanged(PresenceInfo pi) {
    }

    @Override
    public void removePresenceListener(ISipPresenceListener listener) {
        if (listener != null)
            mListeners.remove(listener);
    }

    @Override
    public void refreshAllPresences() {
    }

    @Override
    public void registerPresenceChangedReceiver(Context context, SipUri uri,
            long contactId, BroadcastReceiver receiver) {
    }

    @Override
    public void unRegisterPresenceChangedReceiver(Context context, SipUri uri,
            BroadcastReceiver receiver) {
    }

    @Override
    public void publishMyPresence() {
        // -1 tells the private overload to take the status from the profile.
        publishMyPresence(-1);
    }

    @Override
    public void publishMyPresence(boolean changedStatus, boolean changedText) {
        // Both flags are ignored: the profile's current status and text are published either way.
        publishMyPresence(-1);
    }

    /**
     * The note carries the avatar timestamp, formatted by VersionManager.SDF, and the XML-escaped
     * presence text, so markup in the user's text stays inside its element. The publish itself is
     * queued on the executor.
     */
    private void publishMyPresence(int presenceStatus) {
        IMyProfile myProfile = MyProfileProvider.getProfile();
        String note = String.format("<alc>%s</alc><text>%s</text>",
                VersionManager.SDF.format(myProfile.getAvatarTimestamp()),
                StringUtils.escapeXml(myProfile.getPresenceText()));

        if (presenceStatus == -1) {
            submit(new PublishMyPresenceTask(myProfile.getPresenceStatus(),
                    note));
        } else {
            submit(new PublishMyPresenceTask(presenceStatus, note));
        }
    }

    @Override
    public void sendSettingsPrivacy(Privacy privacy) {
        // Not used
    }

    @Override
    public void getSettingsPrivacy() {
        // Not used
    }

    @Override
    public void setSettingsPrivacyListener(
            WebPresenceManager.SettingsPrivacyListener settingsPrivacyListener) {
        // Not used
    }

    /**
     * Runs on the executor thread. Any exception from the SIP service is only logged, and nothing
     * retries the publish.
     */
    private static void publishMyPresenceBlocking(int presenceStatus,
            String presenceText) {
        try {
            SipManager.getService().publishMyPresence(presenceStatus,
                    presenceText);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Records whether the last subscribe or unsubscribe call to the SIP service succeeded.
     * SubscribeForPresenceTask uses it to skip a repeat of the same call.
     */
    private void setSubscribed(boolean subscribed) {
        this.mIsSubscribed = subscribed;
    }

    private boolean isSubscribed() {
        return mIsSubscribed;
    }

    /**
     * Makes one listener callback per entry, in the map's unspecified order.
     */
    private void notifyPresence(HashMap<String, PresenceInfo> presencesForNotify) {
        for (PresenceInfo info : presencesForNotify.values()) {
            notifyPresenceChange(info.getUri(), info.getPresenceStatus(),
                    info.getPresenceText());
        }

    }

    private void notifyPresenceChange(SipUri uri, int presenceStatus,
            String presenceText) {
        for (ISipPresenceListener l : mListeners)
            l.onPresenceChanged(uri, presenceStatus, presenceText);
    }

    /**
     * Whole-list callback, used after the cache has been emptied instead of one call per contact.
     */
    private void notifyPresenceChanged() {
        for (ISipPresenceListener l : mListeners)
            l.onAllPresencesChanged();
    }

    private void notifyAlcChange(SipUri uri, long alc) {

    }

    /**
     * Shares the instance monitor with submit() and closeExecutor(), so the executor reference is
     * not swapped while a task is being handed over.
     */
    private synchronized void createExecutorIfNeeded() {
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadScheduledExecutor();
        }
    }

    private synchronized void submit(Runnable task) {
        mExecutor.submit(task);
    }

    /**
     * shutdown() still runs tasks already queued but accepts no new ones. Setting the field to
     * null lets a later init() create a fresh executor.
     */
    private synchronized void closeExecutor() {
        if (mExecutor != null) {
            Log.d(TAG, "RlmiPresenceManager closing executor");
            mExecutor.shutdown();
            mExecutor = null;
        }
    }

    /**
     * Accepts only the four presence statuses and throws IllegalArgumentException for any other
     * value.
     */
    private static void validatePresenceStatus(int presenceStatus) {
        switch (presenceStatus) {
        case PRESENCE_STATUS_ONLINE:
        case PRESENCE_STATUS_OFFLINE:
        case PRESENCE_STATUS_AWAY:
        case PRESENCE_STATUS_BUSY:
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void open() {
        // Creates the executor and clears the subscribed flag; registration callbacks then trigger
        // the subscription.
        init();
    }

    @Override
    public void close() {
        Log.d(TAG, "RlmiPresenceManager close");
        release();
    }

    /**
     * Registers for both presence actions, though mPresenceReceiver acts only on the notify
     * action. From Android 13 (TIRAMISU) an export flag is required, and RECEIVER_NOT_EXPORTED
     * limits delivery to broadcasts from the app itself or the system. Any registration failure is
     * logged and otherwise ignored.
     */
    @Override
    public void onOpen(ISipManager sipManager) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.norvilia.yungo.SIP_PRESENCE");
        filter.addAction("com.norvilia.yungo.SIP_PRESENCE_NOTIFY");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mPresenceReceiver,
                        new IntentFilter(filter), Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mPresenceReceiver,
                        new IntentFilter(filter));
            }
        } catch (Exception e) {
            Log.w(TAG,
                    "Error registering presenceReceiver for presences- already registered?"
                            + e);
        }
    }

    @Override
    public void onClose(ISipManager sipManager) {
    }

    @Override
    public void onReady(ISipManager sipManger) {
    }

    /**
     * mIsInited gates release(), so close() without a prior open(), or a second close(), does
     * nothing.
     */
    private synchronized void init() {
        createExecutorIfNeeded();
        mIsInited = true;
        setSubscribed(false);
    }

    /**
     * The order matters. First the unsubscribe runs inline and the offline publish is queued. Then
     * the executor is shut down, which still runs that queued publish. Listeners are cleared so
     * none gets callbacks after close. unregisterReceiver throws if the receiver is not
     * registered, so that failure is only logged.
     */
    private synchronized void release() {
        if (mIsInited) {
            mIsInited = false;
            mVersionCounter = 0;
            if (mIsSubscribed) {
                // Runs on the calling thread rather than the executor, so it finishes before the
                // executor is closed.
                unsubscribeFromResourceListBlocking();
                publishMyPresence(PRESENCE_STATUS_OFFLINE);
            }
            closeExecutor();
            mListeners.clear();
            try {
                mContext.unregisterReceiver(mPresenceReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Unregistering presence receiver");
            }
            mApplicationBackgroundSubscribeHandler.release();
        }
    }

    /**
     * Creates storage only when none is set, so an instance injected through setStorageInstance
     * before construction is kept.
     */
    private synchronized void initPresenceStorage() {
        if (sPresenceStorage == null) {
            sPresenceStorage = new RlmiPhonebookPresenceStorage(
                    mContext);
        }
    }

    /**
     * Releases and drops the shared storage, so the next constructor creates a new one.
     */
    private synchronized void releasePresenceStorage() {
        if (sPresenceStorage != null) {
            sPresenceStorage.release();
            sPresenceStorage = null;
        }
    }

    /**
     * Called by StorePresenceTask while it holds the pending-map lock. Without storage, updates
     * still reach the cache and listeners.
     */
    private synchronized void storePresence(Map<String, PresenceInfo> map) {
        if (sPresenceStorage != null) {
            sPresenceStorage.storePresenceInfo(map);
        }
    }

    @Override
    public void onAccounts(ISipManager sipManger) {
    }

    @Override
    public void onRegistrationStarted(ISipManager sipManager) {
    }

    /**
     * Acts only when the status changed, so repeated reports of the same status are ignored. Any
     * change clears the subscribed and published flags, so the next OK subscribes and publishes
     * again. A change to OK subscribes if the app is in the foreground; a change to any other code
     * empties the cache.
     */
    @Override
    public void onRegistrationResult(ISipManager sipManager, int status,
            int lastStatus, String regStateInfo) {

        if (lastStatus != status) {
            setSubscribed(false);

            mIsPublished = false;
            switch (status) {
            case SipStatusCodes.OK:
                Log.d(TAG, "RlmiPresenceManager lastStatus:" + lastStatus
                        + " =! status:" + status);
                // While the app is in the background, this callback does not subscribe.
                if (VippieApplication.isApplicationInForeground()
                        && !isSubscribed()) {
                    subscribeToResourceList();
                }
                break;
            default:
                setAllPresencesToOffline();
                break;
            }
        }

    }

    /**
     * After clearing, every getPresenceInfo call returns the offline placeholder. Listeners get
     * one whole-list callback.
     */
    private void setAllPresencesToOffline() {
        synchronized (mCachedPresences) {
            mCachedPresences.clear();
        }
        notifyPresenceChanged();
    }

    /**
     * Subscribes only if the background handler allows it. The task is queued, so it runs after
     * any earlier queued task.
     */
    void subscribeToResourceList() {
        if (mApplicationBackgroundSubscribeHandler.isSubscribeAllowed()) {
            submit(new SubscribeForPresenceTask(true));
        }
    }

    /**
     * Queues an unsubscribe and then a subscribe. The single-thread executor runs them in that
     * order, so the subscription is recreated. listUri is only logged.
     */
    private void refreshSubscription(String listUri) {
        Log.d(TAG, "RlmiPresenceManager refreshing subscription: " + listUri);
        submit(new SubscribeForPresenceTask(false));
        submit(new SubscribeForPresenceTask(true));
    }

    void unsubscribeFromResourceList() {
        submit(new SubscribeForPresenceTask(false));
    }

    /**
     * Runs on the caller's thread, for release(), where the executor is about to close.
     */
    private void unsubscribeFromResourceListBlocking() {
        new SubscribeForPresenceTask(false).run();
    }

    /**
     * The notify body comes in EXTRA_CONTENT. Intents without it are dropped, and parsing is moved
     * off the receiver's thread onto the executor.
     */
    private void handleReceivedNotify(Intent intent) {
        String content = intent
                .getStringExtra("EXTRA_CONTENT");

        if (content != null) {
            submit(new HandleNotifyTask(content));
        }
    }

    private PresenceInfo getNullPresenceInfo() {
        return NULL_PRESENCE_INFO;
    }

    /**
     * Removing pending messages first collapses repeated calls into a single MSG_RESUBSCRIBE, due
     * RESUBSCRIBE_DELAY ms after the last call.
     */
    private void refreshSubscription() {
        Log.d(TAG,
                "RlmiPresenceManager Removing all pending resubscribe and asigning new one with delay of "
                        + RESUBSCRIBE_DELAY);
        mHandler.removeMessages(MSG_RESUBSCRIBE);
        Message msg = mHandler.obtainMessage(MSG_RESUBSCRIBE);
        mHandler.sendMessageDelayed(msg, RESUBSCRIBE_DELAY);
    }

    

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the manager.
     * Handling MSG_RESUBSCRIBE calls refreshSubscription(), which posts the next message, so once
     * started the message repeats every RESUBSCRIBE_DELAY ms.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_RESUBSCRIBE:
                doRefreshSubscription();
                break;
            default:
                break;
            }
        }
    };

    private void doRefreshSubscription() {
        refreshSubscription();
    }

    /**
     * Only the notify action is handled; the other registered action is received and ignored.
     */
    private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            
            if ("com.norvilia.yungo.SIP_PRESENCE_NOTIFY".equals(intent
                    .getAction())) {
                Log.d(TAG, "handling receivedNotify");
                handleReceivedNotify(intent);
            }
        }
    };

    /**
     * Runs on the executor thread. It parses the notify text into RlmiNotify and then
     * RlmiPresenceInfo, and dispatches on the full-state flag. An IOException while parsing is
     * logged and that notify is dropped.
     */
    private class HandleNotifyTask implements Runnable {
        private String mNotify;

        public HandleNotifyTask(String notify) {
            mNotify = notify;
        }

        @Override
        public void run() {
            try {
                RlmiNotify rlmiNotify = RlmiNotify.parse(mNotify);
                RlmiPresenceInfo rlmiPresenceInfo = RlmiPresenceInfo
                        .parse(rlmiNotify);

                int version = rlmiPresenceInfo.getVersion();

                if (rlmiPresenceInfo.isFullState()) {
                    handleFullStateNotify(rlmiPresenceInfo, version);
                } else {
                    handlePartialStateNotify(rlmiPresenceInfo, version);
                }

            } catch (IOException e) {
                Log.e(TAG, "RlmiPresenceManager Unable to handle Notify", e);
            }
        }

        /**
         * A full-state notify is only logged; it changes neither the cache nor the pending map.
         */
        private void handleFullStateNotify(RlmiPresenceInfo rlmiPresenceInfo,
                int version) {

            Log.d(TAG, String.format(
                    "RlmiPresenceManager handle full state notify version:%d versionCounter:%d",
                    version, mVersionCounter));
        }

        /**
         * Reads mLastFullRlmiPresenceInfo through findDeletedContacts, so that field must be set
         * first. Deleted contacts are only logged, not removed.
         */
        private void handleRemotelyDeletedContacts(
                RlmiPresenceInfo rlmiPresenceInfo) {
            Map<String, PresenceInfo> deletedContacts = findDeletedContacts(
                    rlmiPresenceInfo, mLastFullRlmiPresenceInfo);
            final int count = deletedContacts.size();
            if (count > 0) {
                Log.w(TAG,
                        "RlmiPresenceManager Detected remotely deleted contacts: "
                                + count);

                for (String login : deletedContacts.keySet()) {
                    Log.v(TAG, "RlmiPresenceManager deleted contact: " + login);
                }

            }
        }

        /**
         * Set difference by key: entries of the previous map whose key is absent from the received
         * map, with values taken from the previous map. With previous {a, b, c} and received {a,
         * c}, the result is {b}. Keys only in the received map are ignored.
         */
        private Map<String, PresenceInfo> findDeletedContacts(
                RlmiPresenceInfo fullRlmiPresenceInfo,
                RlmiPresenceInfo previousFullRlmiPresenceInfo) {
            Map<String, PresenceInfo> deleted = new HashMap<String, PresenceInfo>();

            Map<String, PresenceInfo> received = fullRlmiPresenceInfo
                    .getPresenceInfoMap();

            for (String uri : previousFullRlmiPresenceInfo.getPresenceInfoMap()
                    .keySet()) {
                if (!received.containsKey(uri)) {
                    deleted.put(uri,
                            previousFullRlmiPresenceInfo.getPresenceInfoMap()
                                    .get(uri));
                }
            }

            return deleted;
        }

        /**
         * The update is merged whatever its version; the version is only logged.
         */
        private void handlePartialStateNotify(
                RlmiPresenceInfo rlmiPresenceInfo, int version) {

            Log.d(TAG, String.format(
                    "RlmiPresenceManager handle partial notify version:%d versionCounter:%d",
                    version, mVersionCounter));

            updatePresenceInfo(rlmiPresenceInfo.getPresenceInfoMap());

        }

    }

    /**
     * Builds the list URI as sip:user@server from settings. The call is skipped when the flag
     * already matches the requested state. The flag changes only after the service call returns,
     * so a failed call leaves it as it was and a later task tries again.
     */
    private class SubscribeForPresenceTask implements Runnable {
        private boolean mSubscribe;

        public SubscribeForPresenceTask(boolean subscribe) {
            mSubscribe = subscribe;
        }

        @Override
        public void run() {
            Settings settings = VippieApplication.getSettings();
            String uri = String.format(
                    "sip:%s@%s",
                    settings.getUserName(),
                    settings.getSipServer());
            if (mSubscribe) {
                Log.v(TAG, String
                        .format("RlmiPresenceManager subscribing for presence list: %s",
                                uri));
                if (mSubscribe == isSubscribed()) {
                    Log.w(TAG,
                            "RlmiPresenceManager subscribe skipped - already subscribed");
                } else {
                    // The version counter starts over for each new subscription.
                    mVersionCounter = 0;
                    try {
                        SipManager.getService().rlmiSubscribeToList(uri);
                        setSubscribed(mSubscribe);
                    } catch (Exception e) {
                        Log.w(TAG,
                                "Error while subscribing for presence list", e);
                    }

                }
            } else {
                Log.v(TAG,
                        String.format(
                                "RlmiPresenceManager unsubscribing from presence list: %s",
                                uri));
                if (mSubscribe == isSubscribed()) {
                    Log.w(TAG,
                            "RlmiPresenceManager unsubscribe skipped - already unsubscribed");
                } else {
                    try {
                        SipManager.getService().rlmiUnsubscribeFromList(uri);
                        setSubscribed(mSubscribe);
                    } catch (Exception e) {
                        Log.w(TAG,
                                "Error while unsubscribing from presence list",
                                e);
                    }

                }
            }
        }
    };

    /**
     * Static nested class, so it holds no reference to the manager; it only carries the status and
     * note to the blocking publish.
     */
    private static class PublishMyPresenceTask implements Runnable {
        private int mPresenceStatus;
        private String mPresenceText;

        public PublishMyPresenceTask(int presenceStatus, String presenceText) {
            mPresenceStatus = presenceStatus;
            mPresenceText = presenceText;
        }

        @Override
        public void run() {
            RlmiPresenceManager.publishMyPresenceBlocking(mPresenceStatus,
                    mPresenceText);
        }
    };

    /**
     * Holds the pending-map lock for the whole run, so updatePresenceInfo's putAll waits until the
     * flush ends. The locks are always taken pending-map first, then cache.
     */
    private class StorePresenceTask implements Runnable {
        @Override
        public void run() {
            synchronized (mPresencesForFlush) {
                Log.d(TAG, "StorePresenceTask execute");
                Iterator<Map.Entry<String, PresenceInfo>> iterator = mPresencesForFlush
                        .entrySet().iterator();
                synchronized (mCachedPresences) {
                    while (iterator.hasNext()) {
                        Map.Entry<String, PresenceInfo> entry = iterator.next();
                        // The pending value is compared with every cached value, not only the same
                        // user's. Pending alice=X with cached alice=X is dropped, while pending
                        // bob=Y not in the cache is kept.
                        if (mCachedPresences.containsValue(entry.getValue())) {
                            iterator.remove();
                        }
                    }
                }
                // Listeners are told before the cache is updated. A listener calling
                // getPresenceInfo inside its callback still sees the old value.
                storePresence(mPresencesForFlush);
                notifyPresence(mPresencesForFlush);
                synchronized (mCachedPresences) {
                    mCachedPresences.putAll(mPresencesForFlush);
                }
                // Cleared so the next flush holds only updates that arrive later.
                mPresencesForFlush.clear();
            }
        }
    };

}
