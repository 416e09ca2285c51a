package unique.packagename.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;
import com.norvilia.yungo.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.EventsContract;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.sync.EventsSyncAdapter;
import unique.packagename.notification.NotificationService;
import unique.packagename.service.cloud.CloudMessagingService;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.sip.SipManager;
import unique.packagename.util.NotificationUtil;

/**
 * The older SIP service through the PJSIP stand-in: it starts, reports its state, stores and notifies
 * what the far end sends; the call screens and the other screens of these packages open.
 */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName sipService = new ComponentName(app, SipService.class);
    private ServiceController<SipService> service;

    /**
     * Signed in (account and SIP credentials), the app registers: SipManager starts SipService,
     * which inits the stack, reports its state and gets bound by SipManager.
     */
    @Before
    public void register() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.INTERNET);
        Authenticator.registerAppAccount(app, "alice", "secret", "token");
        SettingsEditor editor = VippieApplication.getSettings().getEditor();
        editor.get("settings_key_user_name").setValue("alice");
        editor.get("settings_key_password").setValue("secret");
        editor.get("settings_key_sip_server").setValue("localhost");
        // push registration needs FirebaseApp, which this run has not
        editor.get("settings_key_push_notification").setValue(false);
        editor.commit();

        VippieApplication.register();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(sipService, start.getComponent());
        service = Robolectric.buildService(SipService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindService(sipService, service.get().onBind(start));
        // as on a device, unbinding does not report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        service.get().onStartCommand(start, 0, 1);
        // The stack registers as the account is added, before SipManager hears that the service is
        // up (SERVICE_INITED) and listens for REGSTATE_CHANGED: SipManager misses it.
        List<String> state = Arrays.asList("com.norvilia.yungo.SIP_ACOUNTS_MSG", "com.norvilia.yungo.REGSTATE_CHANGED 200",
                "com.norvilia.yungo.SERVICE_INITED");
        for (int i = 0; i < 1000 && !sent().containsAll(state); i++) {
            Thread.sleep(10);
        }
        assertTrue(sent().toString(), sent().containsAll(state));
        assertEquals(200, service.get().getRegistrationStatus());
        waitFor(() -> SipManager.getService() == service.get());
    }

    @After
    public void close() {
        VippieApplication.getSipManager().close();
        ServiceExecutorProvider.getServiceExecutor().close();
        service.destroy();
    }

    @Test
    public void storesAndNotifiesAMessageFromTheFarEnd() throws Exception {
        // the device's sounds play; message notifications start once the first events sync has finished
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        AccountManager.get(app).setUserData(Authenticator.getAccount(app), EventsSyncAdapter.EVENTS_SYNC_FINISHED, "true");
        ServiceController<NotificationService> notifications =
                Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        ServiceController<EventsService> events = Robolectric.buildService(EventsService.class).create().startCommand(0, 1);
        PJSIPWrapper.farEndSends("sip:bob@localhost", "text/plain", "~[ID:ab12]hello", "c1");
        waitFor(() -> count(EventsContract.Message.CONTENT_URI, "number='bob' AND data1='hello' AND direction=1") == 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(NotificationService.MESSAGE_ID_NOTIFICATION) != null);
        events.destroy();
        notifications.destroy();
    }

    /**
     * Every call screen and the other screens of these packages open as their starters start them.
     * The call's media engine (org.webrtc.PeerConnection) is native and not here, so the screens
     * run without the service executor's binding, which would set the media up.
     */
    @Test
    public void screensOpenWithTheirLayouts() throws Exception {
        shadowOf(app).declareComponentUnbindable(sipService);
        List<Intent> starts = new ArrayList<>();
        PJSIPWrapper.farEndCalls("sip:bob@localhost", false);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        starts.add(shadowOf(app).getNextStartedActivity());
        PJSIPWrapper.farEndCalls("sip:8888142@localhost", false);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        starts.add(shadowOf(app).getNextStartedActivity());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CallActivity.makeOutgoingCall(from, new SipFormattedUri(new SipUri("bob"), false), false);
        starts.add(shadowOf(from).getNextStartedActivity());
        starts.add(CallGroupChatActivity.newGroupChatCall(app, "42", false));
        VippieApplication.setApplicationForeground(true);
        NotificationUtil.parseNotification(app, new NotificationUtil.NotificationModel("Open", NotificationUtil.RATES_URL, "New rates"));
        starts.add(shadowOf(app).getNextStartedActivity());
        VippieApplication.setApplicationForeground(false);
        starts.add(new Intent(app, unique.packagename.util.LogCollectorInputActivity.class));
        starts.add(new Intent(app, unique.packagename.activation.ActivationViaOperatorCodeActivity.class));
        starts.add(new Intent(app, com.jalvatra.pjsipwrapper.AudioConfigurationSettings.class));

        List<String> names = new ArrayList<>();
        for (Intent start : starts) {
            names.add(start.getComponent().getShortClassName());
        }
        assertEquals("[unique.packagename.calling.CallActivity, unique.packagename.calling.CallGroupChatActivity, "
                + "unique.packagename.calling.CallActivity, unique.packagename.calling.CallGroupChatActivity, "
                + "unique.packagename.NotificationDialogActivity]", names.subList(0, 5).toString());
        int[] views = {R.id.call_fragment_container, R.id.call_fragment_container, R.id.call_fragment_container,
                R.id.call_fragment_container, 0, R.id.email, R.id.activation_code, android.R.id.list};
        for (int i = 0; i < starts.size(); i++) {
            Activity screen = Screen.open(starts.get(i)).get();
            shadowOf(Looper.getMainLooper()).idle();
            String name = screen.getClass().getName();
            assertTrue(name, !screen.isFinishing());
            // 0: the screen is a dialog (NotificationDialogActivity)
            assertTrue(name, views[i] == 0 ? ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    : screen.findViewById(views[i]) != null);
        }
    }

    /** A push without an action posts its notification; a tap opens Main alone, as its dialog offers no redirect. */
    @Test
    public void aPushWithoutActionPostsANotificationThatOpensMain() {
        Map<String, String> push = new HashMap<>();
        push.put("action", "");
        push.put("url", NotificationUtil.RATES_URL);
        push.put("message", "New rates");
        Robolectric.buildService(CloudMessagingService.class).create().get().handlePushEvent(push);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> opens = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("New rates".equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                for (Intent open : shadowOf(n.contentIntent).getSavedIntents()) {
                    opens.add(open.getComponent().getClassName());
                }
            }
        }
        assertEquals(Arrays.asList(Main.class.getName()), opens);
    }

    /** The broadcasts sent so far: actions, and the registration state. */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            sent.add(i.getAction() + (i.hasExtra("EXTRA_REGSTATE") ? " " + i.getIntExtra("EXTRA_REGSTATE", 0) : ""));
        }
        return sent;
    }

    private int count(android.net.Uri uri, String selection) {
        try (Cursor c = app.getContentResolver().query(uri, null, selection, null, null)) {
            return c == null ? -1 : c.getCount();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // the clock moves on too: the services' delayed work runs
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
