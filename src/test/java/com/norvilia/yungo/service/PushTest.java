/*
 * Signs in through ApiRule, builds the app's FirebaseMessagingService, and feeds it messages built
 * in code. The first test posts five notification messages and collects each notification's
 * content intent, keyed by title. It checks where each intent leads and reopens MainActivity with
 * two of them. It then sends a call push with PortSipService bound and expects a service start
 * carrying the push action. The second test checks that a new messaging token ends up in the
 * server's state for the signed-in customer.
 */
package com.norvilia.yungo.service;

import static com.norvilia.yungo.Screen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.norvilia.yungo.ApiRule;
import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.view.rates.CountryPlanActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Firebase messages: each kind's notification opens its screen, a call push wakes the SIP service; new tokens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The customer that both tests sign in as and later read back from the server's state.
     */
    private static final String ME = "+12025550147";

    @Rule
    public ApiRule api = new ApiRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private FirebaseMessagingService messaging;

    @Before
    public void setUp() {
        api.signIn(ME);
        // Built after signIn, so the service exists only once tokens are stored.
        messaging = Robolectric.buildService(FirebaseMessagingService.class).create().get();
    }

    @Test
    public void eachMessageOpensItsScreenAndCallPushWakesSip() throws InterruptedException {
        for (String kind : List.of("dial", "rates", "profile", "rateApp", "country")) {
            // Each message carries its kind as both type and subtitle, while the title is the same
            // for all five. The map below is keyed by the notification title yet looked up by
            // kind, so the shown title must come from the subtitle.
            messaging.onMessageReceived(new RemoteMessage.Builder("yungo@fcm.googleapis.com").addData("EventType", "1")
                    .addData("Data", "{\"type\":\"" + kind + "\",\"title\":\"Yungo\",\"subtitle\":\"" + kind
                            + "\",\"body\":\"News\",\"info\":{\"countryCode\":\"DE\",\"countryName\":\"Germany\"}}").build());
            // A notification's id is the second it was shown in: one second each keeps them all.
            long second = System.currentTimeMillis() / 1000;
            // Polls in 20 ms steps until the clock's second changes, so each message costs up to
            // about a second, and five up to about five.
            while (System.currentTimeMillis() / 1000 == second) {
                Thread.sleep(20);
            }
        }
        Map<String, Intent> opens = new HashMap<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            assertEquals("YunGO", n.getChannelId());
            // The content intent can hold a back stack of intents, and the last one is the
            // activity on top, so that is the one checked.
            Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
            opens.put(n.extras.getString(Notification.EXTRA_TITLE), stack[stack.length - 1]);
        }
        for (String kind : List.of("dial", "rates", "profile", "rateApp")) {
            // The four in-app kinds all open MainActivity, which learns the section from the
            // NOTIFICATION_TYPE extra; only country opens its own screen, with countryCode taken
            // from the info object.
            assertEquals(MainActivity.class.getName(), opens.get(kind).getComponent().getClassName());
            assertEquals(kind, opens.get(kind).getStringExtra(MainActivity.NOTIFICATION_TYPE));
        }
        assertEquals(CountryPlanActivity.class.getName(), opens.get("country").getComponent().getClassName());
        assertEquals("DE", opens.get("country").getStringExtra("countryCode"));
        // MainActivity reopened with the rates intent must show the rates tab selected once the
        // looper has run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opens.get("rates")).setup().get();
        idle();
        assertEquals(R.id.navigation_rates, ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId());
        // The rate dialog shows once: not again when the screen is re-created (a rotation).
        ActivityController<MainActivity> rateApp = Robolectric.buildActivity(MainActivity.class, opens.get("rateApp")).setup();
        idle();
        // The count taken after the first creation is the baseline, so the check after recreate()
        // only proves that recreating adds no dialog, whatever the first count was.
        int shown = ShadowDialog.getShownDialogs().size();
        rateApp.recreate();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        PortSipService sip = Robolectric.buildService(PortSipService.class).create().get();
        // From here, binding to PortSipService by component reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PortSipService.class), sip.onBind(null));
        // EventType 0 and no data, unlike the five messages above, is the call push this test
        // sends.
        messaging.onMessageReceived(new RemoteMessage.Builder("yungo@fcm.googleapis.com").addData("EventType", "0").build());
        idle();
        boolean woken = false;
        // Drains every started service intent; woken turns true once any of them carries
        // ACTION_PUSH_MESSAGE, in whatever order they were started.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            woken |= PortSipService.ACTION_PUSH_MESSAGE.equals(started.getAction());
        }
        assertTrue(woken);
    }

    @Test
    public void newTokenReachesServer() {
        messaging.onNewToken("fcm-token-1");
        idle();
        // The token has to travel through the API, so the check reads it from the server's
        // customer state under deviceToken.token.
        assertEquals("fcm-token-1", api.server.customerState(ME).getAsJsonObject("deviceToken").get("token").getAsString());
    }
}
