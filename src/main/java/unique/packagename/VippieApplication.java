/*
 * Gives every class in the process static access to the app's shared services, all of which rest
 * on the instance stored in onCreate. Fields stay null until onCreate has run. Static methods that
 * reach sInstance, the tracker or the web API provider depend on that, so they must not be called
 * earlier. Registration first checks for saved credentials and only then opens the SIP manager.
 * exitApp clears the running flag, broadcasts the finish action to open screens, closes SIP, stops
 * the background services and can schedule a restart. The base screens write the foreground flag
 * on resume and pause, and one listener hears only actual changes.
 */
package unique.packagename;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.ContactsRepository;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactsDAO;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.ContactsRepositoryImpl;
import unique.packagename.contacts.IContactsDAO;
import unique.packagename.events.EventsContract;
import unique.packagename.events.service.EventsService;
import unique.packagename.features.FeaturesManager;
import unique.packagename.features.IFeaturesManager;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.notification.NotificationService;
import unique.packagename.service.ServiceExecutorFactory;
import unique.packagename.service.ServiceExecutorProvider;
import unique.packagename.service.cloud.CloudMessagingUtil;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;
import unique.packagename.util.AndroidLogger;
import unique.packagename.util.IWebApiServersProvider;
import unique.packagename.util.StringUtils;
import unique.packagename.util.Utils;
import unique.packagename.util.WebApiServersProvider;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The application of the older classes. Everything it offers is static: the settings, the SIP
 * manager, the web API servers, registration, exit and the foreground state. onCreate sets up the
 * logger, the crash handlers, the databases, the service executor and the image loader.
 */
public class VippieApplication extends Application {

    /** Told when the application comes to or leaves the foreground. */
    public interface ApplicationForegroundListener {
        /**
         * Receives the new state; setApplicationForeground calls it only when the state differs
         * from the previous one, on whatever thread made that call.
         */
        void onApplicationInForeground(boolean foreground);
    }

    /** handleNumber modes. */
    public static final int HANDLE_NUMBER_CALL = 0;
    /**
     * handleNumber handles any mode other than HANDLE_NUMBER_MESSAGE and HANDLE_NUMBER_VIDEO_CALL
     * as a voice call through its default branch.
     */
    public static final int HANDLE_NUMBER_VIDEO_CALL = 1;
    public static final int HANDLE_NUMBER_MESSAGE = 2;

    /**
     * Milliseconds after exitApp at which the RTC alarm launches Main again.
     */
    private static final int RESTART_DELAY_MS = 500;
    /**
     * Request code of the restart PendingIntent; with FLAG_CANCEL_CURRENT a later exit with
     * restart replaces a pending restart that has the same code.
     */
    private static final int RESTART_REQUEST_CODE = 123457;

    /**
     * Set in onCreate. Before that, getContext returns null and the accessors that call methods on
     * it throw NullPointerException.
     */
    private static VippieApplication sInstance;
    private static IWebApiServersProvider sWAServersProvider;
    private static Tracker sTracker;
    /**
     * These flags are read and written from several threads without locks; volatile makes each
     * write visible to readers on other threads.
     */
    private static volatile boolean sApplicationInForeground;
    private static volatile ApplicationForegroundListener sForegroundListener;
    private static volatile boolean sHelloChecked;
    /**
     * exitApp uses this flag and resets it once the restart is scheduled, so each
     * setRestartOnExit(true) yields at most one restart.
     */
    private static volatile boolean sRestartOnExit;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that code run by the following setup steps can reach the context through
        // the static accessors.
        sInstance = this;

        Log.setLogger(new AndroidLogger());
        sTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        // Wraps whatever default handler was installed before this point, so a crash is reported
        // to Analytics and then passed on to that earlier handler.
        ExceptionReporter reporter = new ExceptionReporter(sTracker, Thread.getDefaultUncaughtExceptionHandler(), this);
        // ReleaseExceptionParser decides how each crash is described in the report.
        reporter.setExceptionParser(new ReleaseExceptionParser());
        // The app's own handler receives the reporter and becomes the outermost layer of the
        // chain.
        Thread.setDefaultUncaughtExceptionHandler(new VippieUncaughtExceptionHandler(reporter));

        sWAServersProvider = new WebApiServersProvider();
        // Opened once per process, before the service executor factory and the contacts DAO are
        // registered.
        VippieDatabase.open(this);
        ServiceExecutorProvider.setFactory(new ServiceExecutorFactory(this));
        ContactsDAOProvider.setContactFactory(new ContactsDAO(this));
        // The image loader downloads through CommonDownloader and uses the app-wide default
        // display options unless a caller passes others.
        AppImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new CommonDownloader(this))
                .defaultDisplayImageOptions(AppImageLoader.OPTIONS_GLOBAL_DEFAULT)
                .build(), this);
    }

    // ---- what the app is made of ----

    public static Context getContext() {
        return sInstance;
    }

    public static AssetManager getAssetsManager() {
        return sInstance.getAssets();
    }

    public static ContentResolver getContentResolverStatic() {
        return sInstance.getContentResolver();
    }

    public static String getVippiePackageName() {
        return sInstance.getPackageName();
    }

    /**
     * The versionName of the installed package, or the one the older classes were built with
     * when the package declares none.
     */
    public static String getAppVersion() {
        try {
            String version = sInstance.getPackageManager().getPackageInfo(sInstance.getPackageName(), 0).versionName;
            // TextUtils.isEmpty catches both null and "", so either value falls through to the
            // build constant, just as a missing package does.
            if (!TextUtils.isEmpty(version)) {
                return version;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("VippieApplication cannot read the package version: " + e);
        }
        return BuildConfig.VERSION_NAME;
    }

    public static AndroidSettings getSettings() {
        return SettingsManagerImpl.getInstance();
    }

    /**
     * The next getSettings() reads the settings file again.
     */
    public static void releaseSettings() {
        SettingsManagerImpl.release();
    }

    public static IWebApiServersProvider getWAServersProvider() {
        return sWAServersProvider;
    }

    public static ISipManager getSipManager() {
        return SipManager.getInstance();
    }

    public static IFeaturesManager getFeaturesManager() {
        return FeaturesManager.getInstance();
    }

    public static ContactsRepository getContactsRepository() {
        return ContactsRepositoryImpl.getInstance();
    }

    public static Tracker getTracker() {
        return sTracker;
    }

    // ---- registration ----

    /**
     * An account can register once it has a user name and a password.
     */
    public static boolean isRegisterPossible() {
        AndroidSettings settings = getSettings();
        // Both values must be non-empty. For example, a saved user name with an empty password
        // gives false, which makes register() do nothing and sends Main to the welcome screen.
        return !StringUtils.isNullOrEmpty(settings.getUserName()) && !StringUtils.isNullOrEmpty(settings.getPassword());
    }

    /**
     * Registering without the user (after boot) is possible only when the user has not left the
     * app through exit.
     */
    public static boolean isAutoRegisterPossible() {
        // The flag read here is the one exitApp sets to false; setApplicationRunning is the only
        // other writer in this class.
        return SettingsManagerImpl.getInstance().isApplicationRunning();
    }

    public static void setApplicationRunning(boolean running) {
        SettingsManagerImpl.getInstance().setApplicationRunning(running);
    }

    /**
     * Opens the SIP manager, which starts the SIP service; the service registers the account.
     */
    public static void register() {
        openSipManager(false);
    }

    /**
     * Registers for a call announced by a push notification.
     */
    public static void registerFromPushNotification() {
        openSipManager(true);
    }

    /**
     * Shared by register and registerFromPushNotification, which differ only in the flag passed on
     * to ISipManager.open. Missing credentials and a SipManagerException are both only logged, so
     * callers get no sign of failure.
     */
    private static void openSipManager(boolean fromPushNotification) {
        if (!isRegisterPossible()) {
            Log.w("VippieApplication register skipped: no user name or password");
            return;
        }
        try {
            getSipManager().open(fromPushNotification);
        } catch (ISipManager.SipManagerException e) {
            Log.e("VippieApplication cannot open the SIP manager", e);
        }
    }

    public static void registerPushNotificationService() {
        // The flag passed to CloudMessagingUtil.sendCloudTokenToAPIServer is the only difference
        // between this method and unregisterPushNotificationService.
        CloudMessagingUtil.sendCloudTokenToAPIServer(true);
    }

    public static void unregisterPushNotificationService() {
        CloudMessagingUtil.sendCloudTokenToAPIServer(false);
    }

    public static boolean wasHelloChecked() {
        return sHelloChecked;
    }

    public static void setHelloCheck(boolean checked) {
        sHelloChecked = checked;
    }

    // ---- exit ----

    public static void setRestartOnExit(boolean restart) {
        sRestartOnExit = restart;
    }

    /**
     * Finishes the screens of the registered user, closes the SIP manager and stops the
     * background services; restarts the app from Main when asked to with setRestartOnExit.
     */
    public static void exitApp() {
        Log.i("VippieApplication exit");
        Context context = getContext();
        // Cleared first, so isAutoRegisterPossible returns false from here on and the app does not
        // register without the user after this exit.
        setApplicationRunning(false);
        // setPackage keeps the broadcast inside this app. Each screen's
        // ActivityFinishRequestHandler hears FINISH_ACTION; action bar screens whose
        // needFinishOnExit returns false stay open.
        context.sendBroadcast(new Intent(ActivityFinishRequestHandler.FINISH_ACTION).setPackage(context.getPackageName()));
        getSipManager().close();
        EventsService.stopService(context);
        NotificationService.stopService(context);
        if (sRestartOnExit) {
            // Reset before scheduling, so a later exit restarts only if setRestartOnExit(true) is
            // called again.
            sRestartOnExit = false;
            // FLAG_ACTIVITY_NEW_TASK is needed because the alarm starts Main from outside any
            // activity; FLAG_IMMUTABLE stops receivers from altering the intent.
            PendingIntent restart = PendingIntent.getActivity(context, RESTART_REQUEST_CODE,
                    new Intent(context, Main.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // A wall-clock alarm at now plus 500 ms. RTC does not wake the device, so on a
            // sleeping device the restart waits until it wakes.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY_MS, restart);
        }
    }

    /**
     * Removes the user's data: settings back to defaults, the app database and the events.
     */
    public static void clearData(Context context) {
        Log.i("VippieApplication clear data");
        // Defaults are written through the current instance before it is released, so the next
        // getSettings loads the cleared values.
        SettingsManagerImpl.getInstance().clearToDefaultValues();
        releaseSettings();
        VippieDatabase.clearData();
        // A null selection matches every row, so all events are deleted.
        context.getContentResolver().delete(EventsContract.DataColumns.CONTENT_URI, null, null);
    }

    // ---- foreground and connection ----

    public static boolean isApplicationInForeground() {
        return sApplicationInForeground;
    }

    public static void setApplicationForeground(boolean foreground) {
        // Computed before the write so the listener fires only on a change. For example, pausing
        // screen A and then resuming screen B gives false and then true, which is two
        // notifications; two resumes in a row give one.
        boolean changed = sApplicationInForeground != foreground;
        sApplicationInForeground = foreground;
        // Read once into a local, so a concurrent setApplicationForegroundListener(null) cannot
        // clear it between the null check and the call.
        ApplicationForegroundListener listener = sForegroundListener;
        if (changed && listener != null) {
            listener.onApplicationInForeground(foreground);
        }
    }

    /**
     * One listener at a time; null removes it.
     */
    public static void setApplicationForegroundListener(ApplicationForegroundListener listener) {
        sForegroundListener = listener;
    }

    public static boolean internetConnectionAvailable() {
        return Utils.isNetworkAvailable(getContext());
    }

    public static boolean isWifiConectionActive() {
        NetworkInfo info = Utils.connectedNetwork(getContext());
        // No connected network (null info) gives false; connection types other than Wi-Fi and
        // mobile make both this method and isMobileConnectionActive return false.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnectionActive() {
        NetworkInfo info = Utils.connectedNetwork(getContext());
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    // ---- user interface helpers ----

    public static void showToast(final int resId) {
        showToast(getContext().getString(resId));
    }

    /**
     * Shown on the main thread, whatever thread calls.
     */
    public static void showToast(final String text) {
        // Posting to a Handler on the main Looper lets worker threads call this; the toast shows
        // later, even when the caller is already on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * @return the name of the contact with this number, or the number when no contact has it
     */
    public static String getDisplayName(String number) {
        IContactsDAO contacts = ContactsDAOProvider.getProvider();
        // An empty number or a missing DAO skips the lookup. A contact that has an empty name is
        // treated like no contact, so the number itself comes back, even when that number is null
        // or empty.
        Contact contact = (contacts == null || TextUtils.isEmpty(number)) ? null : contacts.fetchByPhoneNumber(number, true);
        if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        return number;
    }

    /**
     * Hands the number to the phone's own dialer (emergency numbers).
     */
    public static void nativeCall(String number) {
        // ACTION_DIAL opens the dialer with the number filled in and places no call itself;
        // Uri.fromParts escapes characters such as '#' in the number.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
        // Needed because the application context is not an activity and has no task to start into.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Calls the number (HANDLE_NUMBER_CALL, HANDLE_NUMBER_VIDEO_CALL) or opens the conversation
     * with it (HANDLE_NUMBER_MESSAGE).
     */
    public static void handleNumber(Activity activity, SipUri uri, int mode) {
        // The mode picks the screen: MESSAGE opens the conversation, VIDEO_CALL starts a video
        // call, and any other value starts a voice call to the formatted URI.
        switch (mode) {
            case HANDLE_NUMBER_MESSAGE:
                activity.startActivity(MessagesFragmentActivity.newInstance(activity, uri, null));
                break;
            case HANDLE_NUMBER_VIDEO_CALL:
                CallActivity.makeOutgoingCall(activity, uri.buildFormattedUri(), true);
                break;
            default:
                CallActivity.makeOutgoingCall(activity, uri.buildFormattedUri(), false);
                break;
        }
    }

    public static void showContactNumbersDialog(Context context, String title, CharSequence[] numbers,
            DialogInterface.OnClickListener listener) {
        // show() needs a context that can host windows, such as an activity, and must run on the
        // main thread; listener receives the index of the tapped number.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(numbers, listener)
                .show();
    }
}
