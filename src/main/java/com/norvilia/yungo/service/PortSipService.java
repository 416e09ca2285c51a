/*
 * Runs the SIP engine inside a foreground Android service. It fetches an account from the backend
 * and stores it in default SharedPreferences, then configures and registers the PortSipSdk engine,
 * and receives the engine's callbacks through OnPortSIPEvent. Call and registration callbacks
 * update Session objects held by CallManager, are rebroadcast as intents with the action constants
 * below, and are posted to EventBus for the call screens. The shared state is the regist flag on
 * CallManager and the in-call flag in SharedPreferencesHelper; together they decide whether to
 * register, reset sessions or re-register. A connectivity receiver and a partial wake lock keep
 * the registration alive across network changes and screen-off periods.
 */
package com.norvilia.yungo.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.norvilia.yungo.R;
import com.norvilia.yungo.YungoApp;
import com.norvilia.yungo.data.Permissions;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.norvilia.yungo.data.remote.YungoApi;
import com.norvilia.yungo.model.remote_responses.CredentialResponse;
import com.norvilia.yungo.utils.EAuth;
import com.norvilia.yungo.utils.sip.CallManager;
import com.norvilia.yungo.utils.sip.Contact;
import com.norvilia.yungo.utils.sip.ContactManager;
import com.norvilia.yungo.utils.sip.Ring;
import com.norvilia.yungo.utils.sip.Session;
import com.norvilia.yungo.view.call.CallStateCloseEventBus;
import com.norvilia.yungo.view.call.CallStateEventBus;
import com.norvilia.yungo.view.call.StartTimerEventBus;
import com.norvilia.yungo.view.incomingCall.IncomingActivity;
import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipEnumDefine;
import com.portsip.PortSipSdk;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PortSipService extends Service implements OnPortSIPEvent {

    /**
     * Intent actions. sendPortSipMessage broadcasts the first three to report presence, call and
     * registration changes; onStartCommand reads the last three to register, unregister or
     * register after a push.
     */
    public static final String PRESENCE_CHANGE_ACTION = "PortSip.AndroidSample.Test.PRESENCEStatusChagnge";
    public static final String CALL_CHANGE_ACTION = "PortSip.AndroidSample.Test.CallStatusChagnge";
    public static final String REGISTER_CHANGE_ACTION = "PortSip.AndroidSample.Test.RegisterStatusChagnge";
    public static final String ACTION_SIP_REGIEST = "PortSip.AndroidSample.Test.REGIEST";
    public static final String ACTION_SIP_UNREGIEST = "PortSip.AndroidSample.Test.UNREGIEST";
    public static final String ACTION_PUSH_MESSAGE = "PortSip.AndroidSample.Test.PushMessageIncoming";

    /**
     * Keys into the default SharedPreferences. SaveUserInfo writes the user name, password, server
     * host, port and transport, and registerToServer reads every key here with empty strings or
     * its own port and type defaults.
     */
    public static final String INSTANCE_ID = "instanceid";
    public static final String USER_NAME = "user name";
    public static final String USER_DISPALYNAME = "user dispalay";
    public static final String USER_AUTHNAME = "user authname";
    public static final String USER_PWD = "user pwd";
    public static final String USER_DOMAIN = "user domain";
    public static final String SVR_HOST = "svr host";
    public static final String SVR_PORT = "svr port";
    public static final String STUN_HOST = "stun host";
    public static final String STUN_PORT = "stun port";
    public static final String TRANS = "trans type";
    public static final String SRTP = "srtp type";

    /**
     * Extra keys on the broadcast intents: registration changes carry a status text, and call
     * changes carry the session id and a line description.
     */
    public static String EXTRA_REGISTER_STATE = "RegisterStatus";
    public static String EXTRA_CALL_DESCRIPTION = "Description";
    public static String EXTRA_CALL_SEESIONID = "SessionID";
    private final String APPID = "PortSip.Android.Test";

    /**
     * Id of the persistent notification that keeps the service in the foreground; NOTIFICATION_ID
     * below is the incoming-call notification, and cancelNotification removes either.
     */
    private final int SERVICE_NOTIFICATION = 31414;
    /**
     * Stays null until showCallNotification assigns it on API 26 and above, and until then
     * cancelNotification does nothing.
     */
    public NotificationManager notificationManager;
    /**
     * Passed to cancelNotification, which cancels by id alone.
     */
    private static final String TAG = "YourNotification";
    public static final int NOTIFICATION_ID = 101;
    /**
     * Rebuilt for each incoming call, so the caller name and button intents belong to the newest
     * session.
     */
    private RemoteViews notificationLayout;
    /**
     * The same id names the channel created in onCreate, every builder, and the channel deleted in
     * onDestroy.
     */
    private String ChannelID = "PortSipService";
    private NotificationChannel channel;

    private YungoApp applicaton;
    private PortSipSdk mEngine;
    /**
     * Attached to call-state changes when a call connects and detached with LISTEN_NONE when it
     * closes.
     */
    private MyPhoneStateListener phoneStateListener = new MyPhoneStateListener();

    /**
     * Filled by onInviteIncoming: the number is cut from the caller URI, and contactExists sets
     * the name from the phone book, or to an empty string when there is no match or no contact
     * permission.
     */
    private String mContactNumber = " ";
    private String mContactName;


    @Override
    public void onCreate() {
        super.onCreate();
        // The cast requires the application object to be a YungoApp; the engine comes from it, and
        // the callbacks below also reach it through getPortSipEngine.
        applicaton = (YungoApp) getApplicationContext();
        mEngine = applicaton.getPortSipEngine();

        // The channel must exist before showServiceNotifiCation builds a notification for it on
        // API 26 and above; high importance is what lets the incoming-call notification appear as
        // a heads-up.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            channel = NotificationApiHelper.newChannel(ChannelID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        // Calling startForeground from onCreate meets the rule that a service started with
        // startForegroundService must enter the foreground shortly after it starts.
        showServiceNotifiCation();
        startConnectionListener();
        // This registration lets onEvent receive OnHoldEventBus posts; onDestroy undoes it
        // together with the network receiver.
        EventBus.getDefault().register(this);
    }

    private void showServiceNotifiCation() {
        // Notification.Builder is used rather than NotificationCompat, so the API 26 constructor
        // with a channel id goes through NotificationApiHelper and older releases use the
        // context-only constructor.
        Notification.Builder mBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = NotificationApiHelper.newBuilder(PortSipService.this, ChannelID);
        } else {
            mBuilder = new Notification.Builder(PortSipService.this);
        }
        // setPriority only matters before API 26; from 26 the importance of the channel created in
        // onCreate applies instead.
        mBuilder.setSmallIcon(R.drawable.ic_notif_icon)
                .setContentTitle(getString(R.string.app_name))
                .setPriority(Notification.PRIORITY_LOW)
                .setContentText(getResources().getString(R.string.service_running)).build();
        // onInviteAnswered later cancels this notification through its id.
        startForeground(SERVICE_NOTIFICATION, mBuilder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default Service result lets the system recreate the service after it is killed and
        // call this again with a null intent; that case keeps the service alive without acting.
        int result = super.onStartCommand(intent, flags, startId);
        if (intent == null)
            return result;

        // A push wake-up registers with the account already in SharedPreferences, and only while
        // CallManager reports no active registration.
        if (ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            if (!CallManager.Instance().regist) {
                registerToServer();
            }

        } else if (ACTION_SIP_REGIEST.equals(intent.getAction())) {
            // A register request takes the account from the server first (api/call/credentials).
            if (!CallManager.Instance().regist) {
                initService();
            }
        } else if (ACTION_SIP_UNREGIEST.equals(intent.getAction())) {
            // An unregister request stops the service only if it was registered; otherwise it is
            // ignored and the service keeps running.
            if (CallManager.Instance().regist) {
                unregisterToServer();
                // stopSelf leads to onDestroy, which cancels the notifications, removes the
                // receiver and unregisters from EventBus.
                stopSelf();
            }
        }
        return result;
    }

    /**
     * On API 26 and above, a service started with startForegroundService must call startForeground
     * soon after, and showServiceNotifiCation does that; older releases use a plain startService
     * on this service's context.
     */
    public void forceForeground(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
            showServiceNotifiCation();
        } else {
            startService(intent);
        }
    }

    /**
     * Builds and posts the incoming-call notification, with accept, decline and whole-view click
     * targets; below API 26 the layout and intents are created, but nothing is posted.
     */
    private void showCallNotification(String contactName, long sessionID) {
        NotificationCompat.Builder mBuilder;
        notificationLayout = new RemoteViews(getPackageName(), R.layout.item_notification_incoming_call);
        notificationLayout.setTextViewText(R.id.callerName, contactName);
        // The full-screen intent opens IncomingActivity with the session id, so the system can
        // show the call screen directly when the device is locked or idle.
        Intent fullScreenIntent = new Intent(this, IncomingActivity.class);
        fullScreenIntent.putExtra("incomingSession", sessionID);
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this,
                0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Assigning the field here is what enables cancelNotification later; creating a
            // channel that already exists leaves it in place.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            // setPriority and setDefaults affect releases before API 26; from 26 the channel's
            // high importance governs sound and heads-up display.
            mBuilder = new NotificationCompat.Builder(this, ChannelID)
                    .setTicker("Call_STATUS")
                    .setSmallIcon(R.drawable.ic_notif_icon)
                    // content title style
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomHeadsUpContentView(notificationLayout)
                    .setCustomContentView(notificationLayout)
                    // lights, vibration, sound, etc
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setOngoing(true)
                    .setVibrate(null)
                    // full screen intent
                    .setFullScreenIntent(fullScreenPendingIntent, false);
            // listener for the decline button
            Intent declineIntent = new Intent(this, NotificationIntentService.class);
            declineIntent.putExtra("SESSION_ID", sessionID);
            // The action is what keeps the three service intents apart: all three use request code
            // 0, and PendingIntents that differ only in extras would be treated as the same one,
            // so each button relies on its own action string.
            declineIntent.setAction("decline");
            notificationLayout.setOnClickPendingIntent(R.id.decline,
                    PendingIntent.getService(this, 0, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // listener for the accept button
            Intent acceptIntent = new Intent(this, NotificationIntentService.class);
            acceptIntent.putExtra("SESSION_ID", sessionID);
            acceptIntent.setAction("accept");
            notificationLayout.setOnClickPendingIntent(R.id.accept,
                    PendingIntent.getService(this, 0, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            //add listener to the whole view
            Intent wholeIntent = new Intent(this, NotificationIntentService.class);
            wholeIntent.putExtra("SESSION_ID", sessionID);
            wholeIntent.setAction("whole_view");
            notificationLayout.setOnClickPendingIntent(R.id.ll_container,
                    PendingIntent.getService(this, 0, wholeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Calling startForeground with NOTIFICATION_ID makes the call notification the
            // service's foreground notification; the answer, failure, connect, close and refer
            // callbacks remove it through cancelNotification.
            startForeground(NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Cancels by id only. stopForeground(true) also takes the service out of the foreground and
     * removes its current foreground notification, so the service then runs without one until
     * startForeground is called again.
     */
    public void cancelNotification(int id, String tag) {
        if (notificationManager != null) {
            notificationManager.cancel(id);
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown frees the engine's conference, the wake lock, all notifications and the
        // channel, then removes the network receiver and the EventBus subscription added in
        // onCreate.
        super.onDestroy();
        mEngine.destroyConference();
        if (mCpuLock != null)
            mCpuLock.release();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Because the channel is deleted here, onCreate creates it again on the next start.
            nm.deleteNotificationChannel(ChannelID);
        }
        stopConnectionListener();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder is pointed at this service before being returned, so a client can call
        // SipBinder.startService.
        mSipBinder.onBind(this);
        return mSipBinder;
    }

    /**
     * One binder instance is returned to every client that binds.
     */
    SipBinder mSipBinder = new SipBinder();

    /**
     * The WeakReference lets this service be garbage-collected after it is destroyed, even while a
     * client still holds the binder.
     */
    public class SipBinder extends Binder {
        public void onBind(PortSipService boundService) {
            mBoundService = new WeakReference<>(boundService);
        }

        private PortSipService getService() {
            return mBoundService == null ? null : mBoundService.get();
        }

        private WeakReference<PortSipService> mBoundService;

        /**
         * Returns false only when onBind has never run; otherwise it starts the intent in the
         * foreground through the bound service.
         */
        public boolean startService(Context context, Intent intent) {
            if (mBoundService != null) {
                getService().forceForeground(context, intent);
                return true;
            }
            return false;
        }
    }

    /**
     * Reads the stored account, initializes the engine on a random local port, applies license,
     * audio, SRTP and codec settings, then sets the user and calls registerServer. A nonzero
     * result at any step is broadcast with a message and clears the registration state.
     */
    public void registerToServer() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        Random random = new Random();
        // nextInt(60000) yields 0 to 59999, so the port falls between 5060 and 65059, and each
        // attempt picks a fresh one.
        int localPort = random.nextInt(60000) + 5060;

        // the SIP account
        String userName = sp.getString(USER_NAME, "");

        // the display name shown to others
        String displayName = sp.getString(USER_DISPALYNAME, "");
        // the authentication name
        String authName = sp.getString(USER_AUTHNAME, "");
        //it's the user's password
        String password = sp.getString(USER_PWD, "");
        //the sip server's domain
        String userDomain = sp.getString(USER_DOMAIN, "");
        //the SIP server address
        String SIPServer = sp.getString(SVR_HOST, "");
        //the SIP server port
        String sSIPServerPort = sp.getString(SVR_PORT, "5060");
        //STUN server address
        String STUNServer = sp.getString(STUN_HOST, "");
        //STUN server port
        String sSTUNServerPort = sp.getString(STUN_PORT, "3478");



        int result;
        String errorMsg = "initialize failed";

        // A stored 1 or 2 passes through getTransType unchanged; any other value, including the 3
        // and 4 that getTransInt can store, becomes 0.
        int iTransType = sp.getInt(TRANS, 1);
        iTransType = getTransType(iTransType);
        // The listener is attached before initialize so the engine's registration and call events
        // reach the callbacks in this service.
        mEngine.setOnPortSIPEvent(this);
        // A nonzero result skips all later setup and is reported with the message initialize
        // failed.
        result = mEngine.initialize(iTransType,
                "0.0.0.0",
                localPort,
                -1,
                getFilesDir().getPath(),
                8,
                "PortSIP SDK for Android",
                0,
                0,
                getFilesDir().getPath(),
                "",
                false,
                null);

        if (result == 0) {
            result = mEngine.setLicenseKey("YOUR_PORTSIP_LICENSE_KEY");

            // Any result other than -60086 continues setup and is overwritten by setUser below;
            // -60086 keeps the nonzero result and is reported as ECoreWrongLicenseKey.
            if (result != -60086) {
                mEngine.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
                mEngine.setVideoDeviceId(1);

                // The SRTP policy falls back to 2 when nothing was stored.
                int nSrtpType = sp.getInt(SRTP, 2);
                mEngine.setSrtpPolicy(nSrtpType);

                // ConfigMedia clears both codec lists before adding, so repeated registration
                // attempts do not pile up duplicate codecs.
                ConfigMedia(this, sp, mEngine);

                mEngine.enable3GppTags(false);

                // Only the user name, password, server host and both port strings are required;
                // the STUN host, display name, auth name and domain may be empty.
                if (!TextUtils.isEmpty(userName)
                        && !TextUtils.isEmpty(password)
                        && !TextUtils.isEmpty(SIPServer)
                        && !TextUtils.isEmpty(sSIPServerPort)
                        && !TextUtils.isEmpty(sSTUNServerPort)) {

                    // A stored port that is not a number makes parseInt throw
                    // NumberFormatException, which this method does not catch.
                    int iSIPServerPort = Integer.parseInt(sSIPServerPort);
                    int iSTUNServerPort = Integer.parseInt(sSTUNServerPort);

                    result = mEngine.setUser(userName,
                            displayName,
                            authName,
                            password,
                            userDomain,
                            SIPServer,
                            iSIPServerPort,
                            STUNServer,
                            iSTUNServerPort,
                            null,
                            5060);

                    if (result == 0) {
                        // getInstanceID stores its id on first use, so every registration sends
                        // the same instance id.
                        mEngine.setInstanceId(getInstanceID());
                        // A zero result only means the request was taken; regist becomes true
                        // later in onRegisterSuccess, and onRegisterFailure handles a rejection.
                        result = mEngine.registerServer(600, 30);
                        if (result != 0) {
                            errorMsg = "registerServer failed";
                        }
                    } else {
                        errorMsg = "setUser failed";
                    }
                } else {
                    errorMsg = "invalidate user info";
                    // -1 routes a missing account into the shared failure report below.
                    result = -1; // Do not have an account,do not register
                }
            } else {
                errorMsg = "ECoreWrongLicenseKey";
            }
        }
        // Every failure path ends here. The broadcast carries the message, registration is marked
        // false, sessions are reset unless a call is flagged in progress, and the wake lock is
        // released.
        if (result != 0) {
            Intent intent = new Intent(PortSipService.REGISTER_CHANGE_ACTION);
            intent.putExtra(PortSipService.EXTRA_REGISTER_STATE, errorMsg);
            sendPortSipMessage(errorMsg + result, intent);
            CallManager.Instance().regist = false;
            if (!SharedPreferencesHelper.getInCall()) {
                CallManager.Instance().resetAll();
            }
            keepCpuRun(false);
        }
    }

    /**
     * Rebuilds the engine's codec lists and media options from preferences. Each codec is added
     * when its preference is true; PCMA, PCMU, G729 and OPUS are on by default and the other audio
     * codecs are off.
     */
    public static void ConfigMedia(Context context, SharedPreferences pref, PortSipSdk sdk) {
        // Config media codec
        sdk.clearAudioCodec();
        if (pref.getBoolean(context.getString(R.string.MEDIA_G722), false))
            sdk.addAudioCodec(9);

        if (pref.getBoolean(context.getString(R.string.MEDIA_PCMA), true))
            sdk.addAudioCodec(8);

        if (pref.getBoolean(context.getString(R.string.MEDIA_PCMU), true))
            sdk.addAudioCodec(0);

        if (pref.getBoolean(context.getString(R.string.MEDIA_G729), true))
            sdk.addAudioCodec(18);

        if (pref.getBoolean(context.getString(R.string.MEDIA_GSM), false))
            sdk.addAudioCodec(3);

        if (pref.getBoolean(context.getString(R.string.MEDIA_ILBC), false))
            sdk.addAudioCodec(97);

        if (pref.getBoolean(context.getString(R.string.MEDIA_AMR), false))
            sdk.addAudioCodec(98);

        if (pref.getBoolean(context.getString(R.string.MEDIA_AMRWB), false))
            sdk.addAudioCodec(99);

        if (pref.getBoolean(context.getString(R.string.MEDIA_SPEEX), false))
            sdk.addAudioCodec(100);

        if (pref.getBoolean(context.getString(R.string.MEDIA_SPEEXWB), false))
            sdk.addAudioCodec(102);

        if (pref.getBoolean(context.getString(R.string.MEDIA_ISACWB), false))
            sdk.addAudioCodec(103);

        if (pref.getBoolean(context.getString(R.string.MEDIA_ISACSWB), false))
            sdk.addAudioCodec(104);

        if (pref.getBoolean(context.getString(R.string.MEDIA_OPUS), true))
            sdk.addAudioCodec(105);

        // Every video codec defaults to off, so until a preference enables one, no video codec is
        // added.
        sdk.clearVideoCodec();

        if (pref.getBoolean(context.getString(R.string.MEDIA_H264), false))
            sdk.addVideoCodec(125);

        if (pref.getBoolean(context.getString(R.string.MEDIA_VP8), false))
            sdk.addVideoCodec(120);

        if (pref.getBoolean(context.getString(R.string.MEDIA_VP9), false))
            sdk.addVideoCodec(122);

        // Config media options
        sdk.enableAEC(pref.getBoolean(context.getString(R.string.MEDIA_AEC), false));
        sdk.enableAGC(pref.getBoolean(context.getString(R.string.MEDIA_AGC), false));
        sdk.enableCNG(pref.getBoolean(context.getString(R.string.MEDIA_CNG), false));
        sdk.enableVAD(pref.getBoolean(context.getString(R.string.MEDIA_VAD), false));
        sdk.enableANS(pref.getBoolean(context.getString(R.string.MEDIA_ANS), false));

        // Forwarding is enabled only when its switch is on and a target is stored; the busy switch
        // is passed as the first argument to enableCallForward.
        boolean fwOpen = pref.getBoolean(context.getString(R.string.str_fwopenkey), false);
        boolean fwBusy = pref.getBoolean(context.getString(R.string.str_fwbusykey), false);
        String fwFor = pref.getString(context.getString(R.string.str_fwtokey), null);

        if (fwOpen && !TextUtils.isEmpty(fwFor)) {
            sdk.enableCallForward(fwBusy, fwFor);
        }

        // Unknown or unset names fall back to CIF. For example, "720P" sets 1280 by 720, while a
        // stored "HD" gets 352 by 288.
        String resolution = pref.getString(context.getString(R.string.str_resolution), "CIF");

        int width;
        int height;

        if (resolution.equals("QCIF")) {
            width = 176;
            height = 144;
        } else if (resolution.equals("CIF")) {
            width = 352;
            height = 288;
        } else if (resolution.equals("VGA")) {
            width = 640;
            height = 480;
        } else if (resolution.equals("720P")) {
            width = 1280;
            height = 720;
        } else if (resolution.equals("1080P")) {
            width = 1920;
            height = 1080;
        } else {
            width = 352;
            height = 288;
        }

        sdk.setVideoResolution(width, height);
    }

    /**
     * Returns a stable per-install identifier and generates a random UUID on first use. commit()
     * writes before returning, so the identifier persists even if the process ends right after.
     */
    String getInstanceID() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String instanceid = sp.getString(INSTANCE_ID, "");
        if (TextUtils.isEmpty(instanceid)) {
            instanceid = UUID.randomUUID().toString();
            sp.edit().putString(INSTANCE_ID, instanceid).commit();
        }
        return instanceid;
    }

    public void UnregisterToServerWithoutPush() {

    }

    public void unregisterToServer() {
        // Registration is marked false at once, without waiting for a callback; the wake lock is
        // left as it is.
        mEngine.unRegisterServer(100);
        CallManager.Instance().regist = false;
    }

    @Override
    public void onRegisterSuccess(String statusText, int statusCode, String sipMessage) {
        // Success marks the account registered, broadcasts the status text, and holds the wake
        // lock so the CPU keeps running for the keep-alive set just below.
        CallManager.Instance().regist = true;
        Intent intent = new Intent(PortSipService.REGISTER_CHANGE_ACTION);
        intent.putExtra(PortSipService.EXTRA_REGISTER_STATE, statusText);
        sendPortSipMessage("onRegisterSuccess", intent);
        Log.e("GURU", "OnRegistrationSuccess");
        mEngine.setKeepAliveTime(50);
        keepCpuRun(true);
        // onInviteFailure sets this flag after a 407 answer. Once the fresh registration succeeds,
        // RestartCallEventBus is posted, and the flag is cleared so only one event follows each
        // 407.
        if (SharedPreferencesHelper.is407Called()) {
            Log.e("GURU", "OnRegistrationSuccess INIT 407");
            EventBus.getDefault().post(new RestartCallEventBus());
            SharedPreferencesHelper.set407Called(false);
        }
    }

    @Override
    public void onRegisterFailure(String statusText, int statusCode, String sipMessage) {
        // Failure clears registration and releases the wake lock, then restartPortSipService
        // fetches the account and registers again unless a call is flagged, so repeated failures
        // repeat this fetch-and-register cycle.
        Intent intent = new Intent(PortSipService.REGISTER_CHANGE_ACTION);
        intent.putExtra(PortSipService.EXTRA_REGISTER_STATE, statusText);
        sendPortSipMessage("onRegisterFailure" + statusCode, intent);
        CallManager.Instance().regist = false;
        if (!SharedPreferencesHelper.getInCall()) {
            CallManager.Instance().resetAll();
        }
        Log.e("GURU", "onRegisterFailure: " + sipMessage + ": " + statusText);
        keepCpuRun(false);
        restartPortSipService();
    }

    @Override
    public void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo, String sipMessage) {
        Session session;

        // Only one incoming call is handled at a time: a second one is rejected with SIP 486 Busy
        // Here before any session is claimed.
        if (CallManager.Instance().findIncomingCall() != null) {
            applicaton.getPortSipEngine().rejectCall(sessionId, 486);
            return;
        }

        // The idle session is filled in before the phone-call check below; if that check rejects
        // the call, Reset returns the session to idle.
        session = CallManager.Instance().findIdleSession();
        session.state = Session.CALL_STATE_FLAG.INCOMING;
        session.HasVideo = existsVideo;
        session.SessionID = sessionId;
        session.Remote = caller;
        session.DisplayName = callerDisplayName;

        // MODE_IN_CALL is the audio mode of an ongoing regular phone call, so a SIP call arriving
        // during one is rejected as busy.
        if (isCallActive(this)) {
            applicaton.getPortSipEngine().rejectCall(sessionId, 486);
            session.Reset();
            return;
        }
        try {
            // The number is cut between a four-character prefix and the last @: for
            // "sip:1001@host" it is "1001".
            int atIndex = session.Remote.lastIndexOf("@");
            mContactNumber = session.Remote.substring(4, atIndex);
            // Only NullPointerException is caught here, which covers a null Remote or a null
            // cursor from the contact lookup.
            if (Permissions.getContactPermission(getBaseContext())) {
                contactExists(getApplicationContext(), mContactNumber);
            } else {
                mContactName = "";
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // The notification, the activity launch and the broadcast all carry the same session id,
        // so each screen opened from them finds this session.
        showCallNotification(mContactName, sessionId);

        Intent incomingScreenIntent = new Intent(this, IncomingActivity.class);
        incomingScreenIntent.putExtra("incomingSession", sessionId);
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a Service, which has
        // no task of its own.
        incomingScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(incomingScreenIntent);

        Intent intent = new Intent(PortSipService.CALL_CHANGE_ACTION);
        intent.putExtra(PortSipService.EXTRA_CALL_SEESIONID, sessionId);
        String infoString = session.LineName + " onInviteIncoming";
        intent.putExtra(PortSipService.EXTRA_CALL_DESCRIPTION, infoString);
        sendPortSipMessage(infoString, intent);

        // The ringtone starts last; onInviteClosed and onReferAccepted stop it.
        Ring.getInstance(this).startRingTone();
    }

    /**
     * Queries PhoneLookup for the number and stores the first match's display name in
     * mContactName, or an empty string when nothing matches; the result tells whether a match was
     * found.
     */
    private boolean contactExists(Context context, String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI};

        // A null cursor throws NullPointerException at moveToFirst; the finally block's null check
        // still runs, and the exception reaches the catch in onInviteIncoming.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                mContactName = cursor.getString(columnIndex);
                return true;
            } else {
                mContactName = "";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    @Override
    public void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage) {
        // Sticky posting keeps the latest state, so a call screen that subscribes after this post
        // still receives the ringing text.
        EventBus.getDefault().postSticky(new CallStateEventBus(getResources().getString(R.string.ringing)));
        // The local ringback tone starts while the far end rings; onInviteAnswered and
        // onInviteFailure stop it.
        Ring.getInstance(getApplicationContext()).startRingBackTone();
    }

    @Override
    public void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo, String sipMessage) {

        // An unknown session id skips the state update, but the notifications and the ringback
        // tone are still cleared.
        Session session = CallManager.Instance().findSessionBySessionID(sessionId);
        if (session != null) {
            session.state = Session.CALL_STATE_FLAG.CONNECTED;
            session.HasVideo = existsVideo;

            Intent intent = new Intent(CALL_CHANGE_ACTION);
            intent.putExtra(EXTRA_CALL_SEESIONID, sessionId);
            String infoString = session.LineName + " onInviteAnswered";
            intent.putExtra(EXTRA_CALL_DESCRIPTION, infoString);
            sendPortSipMessage(infoString, intent);
        }
        // Both the service notification and the call notification are cancelled, and
        // stopForeground also drops the foreground state.
        cancelNotification(SERVICE_NOTIFICATION, TAG);
        cancelNotification(NOTIFICATION_ID, TAG);
        Log.e("GURU", "onInviteAnswered");
        Ring.getInstance(this).stopRingBackTone();
    }

    @Override
    public void onInviteFailure(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String reason, int code, String sipMessage) {
        Log.w("GURU", code + " onInviteFailure: " + sipMessage + " reason: " + reason);

        Session session = CallManager.Instance().findSessionBySessionID(sessionId);

        if (session != null) {
            session.state = Session.CALL_STATE_FLAG.FAILED;
            session.SessionID = sessionId;

            Intent intent = new Intent(CALL_CHANGE_ACTION);
            intent.putExtra(EXTRA_CALL_SEESIONID, sessionId);
            String infoString = session.LineName + " onInviteFailure";
            intent.putExtra(EXTRA_CALL_DESCRIPTION, infoString);
            sendPortSipMessage(infoString, intent);
        }
        Log.w("GURU", code + " onInviteFailure");

        Ring.getInstance(this).stopRingBackTone();

        // A 407 makes the service fetch the account and register again, and the flag lets
        // onRegisterSuccess post RestartCallEventBus afterwards; if a call is flagged, the restart
        // is skipped but the flag is still set. Other codes close the call screen with a reason:
        // 603 shows the declined text, and an unlisted code such as 500 shows server_error.
        if (code == 407) {
            restartPortSipService();
            SharedPreferencesHelper.set407Called(true);
        } else if (code == 486) {
            EventBus.getDefault().postSticky(new CallStateCloseEventBus(getResources().getString(R.string.busy)));
        } else if (code == 603) {
            EventBus.getDefault().postSticky(new CallStateCloseEventBus(getResources().getString(R.string.declined)));
        } else if (code == 404) {
            EventBus.getDefault().postSticky(new CallStateCloseEventBus(getResources().getString(R.string.not_found)));
        } else if (code == 480) {
            EventBus.getDefault().postSticky(new CallStateCloseEventBus(getResources().getString(R.string.no_answer)));
        } else {
            EventBus.getDefault().postSticky(new CallStateCloseEventBus(getResources().getString(R.string.server_error)));
        }
        cancelNotification(NOTIFICATION_ID, TAG);
    }

    @Override
    public void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, String screenCodecs, boolean existsAudio, boolean existsVideo, boolean existsScreen, String sipMessage) {

        Session session = CallManager.Instance().findSessionBySessionID(sessionId);


        Log.e("GURU", "onInviteUpdated");
        // The session is marked connected again, and HasVideo follows the updated media.
        if (session != null) {
            session.state = Session.CALL_STATE_FLAG.CONNECTED;
            session.HasVideo = existsVideo;

            Intent intent = new Intent(CALL_CHANGE_ACTION);
            intent.putExtra(EXTRA_CALL_SEESIONID, sessionId);
            String infoString = session.LineName + " OnInviteUpdated";
            intent.putExtra(EXTRA_CALL_DESCRIPTION, infoString);
            sendPortSipMessage(infoString, intent);
            Log.e("GURU", "onInviteAnswered");
        }
    }

    /**
     * Set when a call connects and used by onEvent for hold and unhold and by the statistics
     * timer; it keeps its value after the call closes.
     */
    private long connectedSessionId;

    @Override
    public void onInviteConnected(long sessionId) {
        Log.w("GURU", " onInviteFailure");
        // The timer start and the connected state go to EventBus before the session lookup, so the
        // call screen updates even for an unknown session id.
        EventBus.getDefault().post(new StartTimerEventBus());
        EventBus.getDefault().postSticky(new CallStateEventBus(getResources().getString(R.string.connected)));
        Session session = CallManager.Instance().findSessionBySessionID(sessionId);
        if (session != null) {
            session.state = Session.CALL_STATE_FLAG.CONNECTED;
            session.SessionID = sessionId;

            Intent intent = new Intent(CALL_CHANGE_ACTION);
            intent.putExtra(EXTRA_CALL_SEESIONID, sessionId);
            String infoString = session.LineName + " OnInviteConnected";
            intent.putExtra(EXTRA_CALL_DESCRIPTION, infoString);
            sendPortSipMessage(infoString, intent);
            connectedSessionId = sessionId;
            // While this flag is set, restartPortSipService and the failure paths leave the
            // registration and sessions alone, until onInviteClosed clears it.
            SharedPreferencesHelper.setInCall(true);
        }

        // Audio is routed to Bluetooth when the engine lists such a device; otherwise the speaker
        // is turned off, undoing the speakerphone that registerToServer selected at
        // initialization.
        if (applicaton.getPortSipEngine().getAudioDevices().contains(PortSipEnumDefine.AudioDevice.BLUETOOTH)) {
            applicaton.getPortSipEngine().setAudioDevice(PortSipEnumDefine.AudioDevice.BLUETOOTH);
        }
        else {
            CallManager.Instance().setSpeakerOn(applicaton.getPortSipEngine(), false);
        }
        cancelNotification(NOTIFICATION_ID, TAG);
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Listening starts here and ends in onInviteClosed with LISTEN_NONE, so phone-state
        // callbacks arrive only during a connected call.
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Each connected call starts a new statistics timer.
        getAnalytics();
    }

    @Override
    public void onInviteBeginingForward(String forwardTo) {
        Log.w("GURU", " onInviteBeginingForward");
    }

    @Override
    public void onInviteClosed(long sessionId, String sipMessage) {
        Log.w("GURU", " onInviteClosed");
        Session session = CallManager.Instance().findSessionBySessionID(sessionId);
        if (session != null) {
            session.state = Session.CALL_STATE_FLAG.CLOSED;
            session.SessionID = sessionId;

            Intent intent = new Intent(CALL_CHANGE_ACTION);
            intent.putExtra(EXTRA_CALL_SEESIONID, sessionId);
            String infoString = session.LineName + " OnInviteClosed";
            intent.putExtra(EXTRA_CALL_DESCRIPTION, infoString);
            sendPortSipMessage(infoString, intent);
        }

        Ring.getInstance(this).stopRingTone();
        // The close event is sticky, so a call screen that subscribes late still learns the call
        // ended.
        EventBus.getDefault().postSticky(new CallStateCloseEventBus(getResources().getString(R.string.call_ended)));
        // The flag is cleared before restartPortSipService runs, so that method passes its in-call
        // check and registers again with a fresh account after every call.
        SharedPreferencesHelper.setInCall(false);
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        cancelNotification(NOTIFICATION_ID, TAG);
        Log.e("Invite", "InviteClosed");
        Log.e("GURU", "InviteClosed");
        restartPortSipService();
    }

    @Override
    public void onDialogStateUpdated(String BLFMonitoredUri, String BLFDialogState, String BLFDialogId, String BLFDialogDirection) {
        String infoString = "The user " + BLFMonitoredUri;
        infoString += " dialog state is updated: ";
        infoString += BLFDialogState;
        infoString += ", dialog id: ";
        infoString += BLFDialogId;
        infoString += ", direction: ";
    }

    @Override
    public void onReferRejected(long sessionId, String reason, int code) {
    }

    @Override
    public void onReferAccepted(long sessionId) {
        // An accepted REFER closes the local session and clears the call notification and the
        // ringtone.
        Session session = CallManager.Instance().findSessionBySessionID(sessionId);
        if (session != null) {

            session.state = Session.CALL_STATE_FLAG.CLOSED;
            session.SessionID = sessionId;

            Intent intent = new Intent(CALL_CHANGE_ACTION);
            intent.putExtra(EXTRA_CALL_SEESIONID, sessionId);
            String infoString = session.LineName + " onReferAccepted";
            intent.putExtra(EXTRA_CALL_DESCRIPTION, infoString);
            sendPortSipMessage(infoString, intent);
        }
        cancelNotification(NOTIFICATION_ID, TAG);
        Ring.getInstance(this).stopRingTone();
    }

    @Override
    public void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength) {

    }

    @Override
    public void onSendMessageFailure(long sessionId, long messageId, String reason, int code, String sipMessage) {
    }

    @Override
    public void onSendMessageSuccess(long sessionId, long messageId, String sipMessage) {
    }

    @Override
    public void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code, String sipMessage) {
    }

    @Override
    public void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String sipMessage) {
    }

    @Override
    public void onACTVTransferSuccess(long sessionId) {
        // A successful transfer marks the session closed and then hangs up the local leg.
        Session session = CallManager.Instance().findSessionBySessionID(sessionId);

        if (session != null) {
            session.state = Session.CALL_STATE_FLAG.CLOSED;
            session.SessionID = sessionId;

            Intent intent = new Intent(CALL_CHANGE_ACTION);
            intent.putExtra(EXTRA_CALL_SEESIONID, sessionId);
            String infoString = session.LineName + " Transfer succeeded, call closed";
            intent.putExtra(EXTRA_CALL_DESCRIPTION, infoString);
            sendPortSipMessage(infoString, intent);

            //call hangup
            mEngine.hangUp(sessionId);
        }
    }

    @Override
    public void onACTVTransferFailure(long sessionId, String reason, int code) {
        // A failed transfer only broadcasts; the session keeps its current state.
        Session session = CallManager.Instance().findSessionBySessionID(sessionId);

        if (session != null) {

            Intent intent = new Intent(CALL_CHANGE_ACTION);
            intent.putExtra(EXTRA_CALL_SEESIONID, sessionId);
            String infoString = session.LineName + " Transfer failure!";
            intent.putExtra(EXTRA_CALL_DESCRIPTION, infoString);
            sendPortSipMessage(infoString, intent);
        }
    }

    @Override
    public void onInviteSessionProgress(long sessionId, String audioCodecs, String videoCodecs, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo, String sipMessage) {

    }

    @Override
    public void onInviteTrying(long sessionId) {


    }

    @Override
    public void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject) {

        // An unknown subscriber is added as a new contact, so its subscribe id and subject are
        // kept.
        Contact contact = ContactManager.Instance().FindContactBySipAddr(from);
        if (contact == null) {
            contact = new Contact();
            contact.SipAddr = from;
            ContactManager.Instance().AddContact(contact);
        }

        contact.SubRequestDescription = subject;
        contact.SubId = subscribeId;

        // A contact already marked ACCEPTED or REJECTED is answered at once; UNSUBSCRIBE is reset
        // to UNSETTLLED, and any other state leaves the request unanswered here.
        switch (contact.state) {
            case ACCEPTED:
                applicaton.getPortSipEngine().presenceAcceptSubscribe(subscribeId);
                break;
            case REJECTED:
                applicaton.getPortSipEngine().presenceRejectSubscribe(subscribeId);
                break;
            case UNSUBSCRIBE:
                contact.state = Contact.SUBSCRIBE_STATE_FLAG.UNSETTLLED;
                break;
            default:
                break;
        }
        sendPortSipMessage("OnPresenceRecvSubscribe", new Intent(PRESENCE_CHANGE_ACTION));
    }

    @Override
    public void onPresenceOnline(String fromDisplayName, String from, String stateText) {
        // Unknown senders change nothing, but the broadcast is sent either way.
        Contact contact = ContactManager.Instance().FindContactBySipAddr(from);
        if (contact != null) {
            contact.SubDescription = stateText;
        }
        sendPortSipMessage("OnPresenceRecvSubscribe", new Intent(PRESENCE_CHANGE_ACTION));
    }

    @Override
    public void onPresenceOffline(String fromDisplayName, String from) {
        Contact contact = ContactManager.Instance().FindContactBySipAddr(from);
        if (contact != null) {
            contact.SubDescription = "Offline";
        }
        sendPortSipMessage("OnPresenceRecvSubscribe", new Intent(PRESENCE_CHANGE_ACTION));
    }

    @Override
    public void onRecvDtmfTone(long sessionId, int tone) {

    }

    @Override
    public void onRecvOptions(String optionsMessage) {

    }

    @Override
    public void onRecvInfo(String infoMessage) {

    }

    @Override
    public void onRecvNotifyOfSubscription(long subscribeId, String notifyMessage, byte[] messageData, int messageDataLength) {

    }

    @Override
    public void onSubscriptionFailure(long subscribeId, int statusCode) {

    }

    @Override
    public void onSubscriptionTerminated(long subscribeId) {

    }

    @Override
    public void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLength, String sipMessage) {
        //do not support multipart type
        if ("text".equals(mimeType) && "plain".equals(subMimeType)) {
            // new String(byte[]) decodes with the platform default charset, which is UTF-8 on
            // Android.
            String strMsg = new String(messageData);
            Toast.makeText(this, "you have a mesaage from: " + from + "  " + strMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSendingSignaling(long sessionId, String message) {

    }

    @Override
    public void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount) {

    }

    @Override
    public void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount) {

    }

    @Override
    public void onReceivedSignaling(long sessionId, String message) {

    }

    @Override
    public void onTransferTrying(long sessionId) {

    }

    @Override
    public void onTransferRinging(long sessionId) {

    }

    @Override
    public void onRemoteHold(long sessionId) {

    }

    @Override
    public void onRemoteUnHold(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo) {

    }

    @Override
    public void onPlayFileFinished(long sessionId, String fileName) {

    }

    @Override
    public void onStatistics(long sessionId, String statistics) {

    }

    @Override
    public void onAudioRawCallback(long sessionId, int callbackType, byte[] data, int dataLength, int samplingFreqHz) {

    }

    @Override
    public void onRTPPacketCallback(long sessionId, int mediaType, int direction, byte[] RTPPacket, int packetSize) {

    }

    @Override
    public void onVideoRawCallback(long sessionId, int callbackType, int width, int height, byte[] data, int dataLength) {

    }

    @Override
    public void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice audioDevice, Set<PortSipEnumDefine.AudioDevice> audioDeviceSet) {

    }

    @Override
    public void onReceivedRefer(long sessionId, long referId, String to, String from, String referSipMessage) {

    }

    /**
     * Created lazily by keepCpuRun; onRegisterSuccess acquires it, registration failures release
     * it, and onDestroy releases it too.
     */
    protected PowerManager.WakeLock mCpuLock;

    /**
     * Holds or releases a partial wake lock, which keeps the CPU running while the
     * screen is off. The lock is not reference-counted, so one release undoes any number of
     * acquires. The isHeld checks keep acquire and release paired.
     */
    public void keepCpuRun(final boolean bKeep) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (bKeep) {
            if (this.mCpuLock == null) {
                this.mCpuLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SipSample:CpuLock.");
                if (this.mCpuLock == null) {
                    return;
                }
                this.mCpuLock.setReferenceCounted(false);
            }
            // Synchronizing on the lock keeps each isHeld check and its acquire or release
            // together, so the two branches cannot interleave.
            synchronized (this.mCpuLock) {
                if (!this.mCpuLock.isHeld()) {
                    this.mCpuLock.acquire();
                }
            }
        } else {
            if (mCpuLock != null) {
                synchronized (this.mCpuLock) {
                    if (mCpuLock.isHeld()) {
                        mCpuLock.release();
                    }
                }
            }
        }
    }

    /**
     * Example: a stored 3, written by getTransInt for PERS_UDP, returns 0 here.
     */
    private int getTransType(int t) {
        int iTransType = 0;
        switch (t) {
            case 1:
                iTransType = 1;
                break;
            case 2:
                iTransType = 2;
                break;

        }
        return iTransType;
    }

    /**
     * The description is not used; only the intent is broadcast, to receivers registered for its
     * action.
     */
    public void sendPortSipMessage(String description, Intent intent) {
        sendBroadcast(intent);
    }

    /**
     * Skipped while a call is flagged, so a live call keeps its registration; otherwise the
     * account is unregistered and a new fetch starts.
     */
    private void restartPortSipService() {
        if (!SharedPreferencesHelper.getInCall()) {
            unregisterToServer();
            initService();
        }
    }

    /**
     * Fetches the account on an IO thread and continues on the main thread, where
     * proceedWithCredentials stores it and registers; with the empty error handler, a failed
     * request leaves regist false and reports nothing.
     */
    void initService() {
        final String authorization = EAuth.AUTHORIZE.get();
        YungoApi api = YungoApi.Provider.getApi();

        api.getCredentials(authorization)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::proceedWithCredentials, e -> {
                });
    }

    private void proceedWithCredentials(CredentialResponse response) {
        // Saving must come first, because registerToServer reads the account back from
        // SharedPreferences.
        SaveUserInfo(response);
        registerToServer();
    }

    private void SaveUserInfo(CredentialResponse response) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();

        editor.putString(USER_NAME, response.getUsername());
        editor.putString(USER_PWD, response.getPassword());
        // Only the first SIP server in the response is stored; an empty server list makes get(0)
        // throw.
        editor.putString(SVR_HOST, response.getSipServers().get(0).getAddress());
        editor.putString(SVR_PORT, String.valueOf(response.getSipServers().get(0).getPort()));
        editor.putInt(TRANS, getTransInt(response.getSipServers().get(0).getTransport()));
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the registerToServer call that follows already sees the new values.
        editor.apply();
    }

    /**
     * Matching is case-sensitive: "tls" gives 1, "tcp" gives 2, the two PERS values give 3 and 4,
     * and anything else, such as "udp" or "TLS", gives 0.
     */
    private int getTransInt(String transport) {
        switch (transport) {
            case "tls":
                return 1;
            case "tcp":
                return 2;
            case "PERS_UDP":
                return 3;
            case "PERS_TCP":
                return 4;
            default:
                return 0;
        }
    }

    /**
     * On a connectivity change the registration is refreshed. During a call the session is updated
     * as well, so signaling follows the new network.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The current session id decides whether a live call needs updating as well.
            long sessionId = CallManager.Instance().getCurrentSession().SessionID;

            // CONNECTIVITY_ACTION is a sticky broadcast, so registering the receiver delivers the
            // last state at once; this check ignores that first delivery.
            if (!isInitialStickyBroadcast()) {
                if (sessionId != Session.INVALID_SESSION_ID) {
                    Log.w("GURU", "updateCall " + sessionId);
                    // During a call the registration is refreshed first, then updateCall is
                    // invoked on the session; with no call, only the registration is refreshed.
                    mEngine.refreshRegistration(600);
                    mEngine.updateCall(sessionId, true, false);
                } else {
                    Log.w("GURU", "refreshRegistration");
                    mEngine.refreshRegistration(600);
                }
                // NoInternetEventBus is posted only when no network is connected and the app's
                // process is in the foreground.
                if (!isNetworkAvailable() && applicationInForeground()) {
                    EventBus.getDefault().post(new NoInternetEventBus());
                }
            }
        }
    };

    /**
     * Paired with stopConnectionListener in onDestroy; unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    private void startConnectionListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    private void stopConnectionListener() {
        unregisterReceiver(networkChangeReceiver);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private boolean applicationInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        boolean isActivityFound = false;
        // Only the first entry of the process list is checked: it must carry this package name and
        // foreground importance.
        if (processes.get(0).processName
                .equalsIgnoreCase(getPackageName()) && processes.get(0).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            isActivityFound = true;
        }
        return isActivityFound;
    }

    public boolean isCallActive(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Other modes, such as the MODE_IN_COMMUNICATION used for VoIP calls, return false.
        return manager.getMode() == AudioManager.MODE_IN_CALL;
    }

    @Subscribe
    public void onEvent(OnHoldEventBus event) {
        // Under EventBus's default POSTING mode this runs on the posting thread, and it holds or
        // resumes the last connected session.
        if (event.isOnHold()) {
            applicaton.getPortSipEngine().hold(connectedSessionId);
        } else {
            applicaton.getPortSipEngine().unHold(connectedSessionId);
        }
    }

    private void getAnalytics() {
        // The Timer runs its task on its own background thread, so PoorConnectionEventBus is
        // posted from there; the timer stops only when getStatistics returns nonzero.
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                int[] statisticsArray = new int[15];
                int result = mEngine.getStatistics(connectedSessionId);
                if (result != 0) {
                    Log.e("getAudioStatistics", "getAudioStatistics failed:" + result);
                    timer.cancel();
                } else if (statisticsArray[1] != 0 && statisticsArray[9] != 0) {
                    //计算音频的丢包率
                    int sendLost = statisticsArray[2] * 100 / (statisticsArray[1] + statisticsArray[2]);
                    // Both loss percentages use integer arithmetic: with 950 packets and 50 lost,
                    // 5000 / 1000 gives 5.
                    int recvLost = statisticsArray[10] * 100 / (statisticsArray[9] + statisticsArray[10]);

                    // Quality starts at 100 and subtracts the send RTT divided by 11 in integer
                    // division, 1.7 per loss percent and half the jitter. With RTT 110, loss 5 and
                    // jitter 20: 100 - (10 + 8.5 + 10) = 71.5, truncated to 71. Both directions
                    // use the send RTT at index 4.
                    int connectionQuality1 = (int) (100.0 - (statisticsArray[4] / 11 + sendLost * 1.7 + statisticsArray[6] * 0.5));
                    int connectionQuality2 = (int) (100.0 - (statisticsArray[4] / 11 + recvLost * 1.7 + statisticsArray[13] * 0.5));

                    // The lower value is posted, so the weaker direction decides the reported
                    // quality.
                    int qualityPercent = connectionQuality1>connectionQuality2?connectionQuality2:connectionQuality1;
                    EventBus.getDefault().post(new PoorConnectionEventBus(qualityPercent));

                    Log.w("GURU", connectionQuality1 + " | " + connectionQuality2);
                    String strOutputInfo = "getAudioStatistics sendBytes:" +
                            statisticsArray[0] + " sendPackets:" +
                            statisticsArray[1] + " sendPacketsLost:" +
                            statisticsArray[2] + " sendFractionLost:" +
                            statisticsArray[3] + " sendRttMS:" +
                            statisticsArray[4] + " sendCodecType:" +
                            statisticsArray[5] + " sendJitterMS:" +
                            statisticsArray[6] + " sendAudioLevel:" +
                            statisticsArray[7] + " recvBytes:" +
                            statisticsArray[8] + " recvPackets:" +
                            statisticsArray[9] + " recvPacketsLost:" +
                            statisticsArray[10] + " recvFractionLost:" +
                            statisticsArray[11] + " recvCodecType:" +
                            statisticsArray[12] + " recvJitterMS:" +
                            statisticsArray[13] + " recvAudioLevel:" +
                            statisticsArray[14];
                    Log.d("getAudioStatistics", strOutputInfo);
                }
            }
        }, 1000, 5000); // 延时1000ms后执行，5000ms执行一次
    }
}
