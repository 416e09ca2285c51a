/*
 * Exercises incoming calls with FarEnd as the SIP peer, SipSystem for the app's SIP service and
 * ApiRule for the server. FarEnd sends an INVITE, and the app starts IncomingActivity and a
 * foreground heads-up notification. The tests then answer, decline or hang up from the screen or
 * the notification, and check the last SIP message FarEnd received. setUp signs in, grants the
 * microphone, builds MainActivity so the SIP registration completes, and clears the activities
 * started so far. The helper waitFor polls because the notification service answers on another
 * thread.
 */
package com.norvilia.yungo.view.incomingCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvilia.yungo.ApiRule;
import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.SipSystem;
import com.norvilia.yungo.service.NotificationIntentService;
import com.norvilia.yungo.utils.sip.CallManager;
import com.norvilia.yungo.view.call.CallActivity;
import com.portsip.FarEnd;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Incoming calls through the SIP stand-in: notification, incoming screen, in-call screen. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private static final String CALLER = "+442079460188";

    @Rule
    public final ApiRule api = new ApiRule();
    @Rule
    public final SipSystem sip = new SipSystem();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        api.signIn("+12025550147");
        // Building MainActivity and delivering the service starts registers with SIP, checked
        // through regist.
        Robolectric.buildActivity(MainActivity.class).setup();
        sip.deliverStarts();
        assertTrue(CallManager.Instance().regist);
        // Cleared so each test's first getNextStartedActivity is the screen for its own call.
        shadowOf(app).clearNextStartedActivities();
    }

    @Test
    public void answeredFromTheNotification() throws Exception {
        long id = invite();
        Intent incoming = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingActivity.class.getName(), incoming.getComponent().getClassName());
        // The session id returned by invite reaches the incoming screen as the incomingSession
        // extra.
        assertEquals(id, incoming.getLongExtra("incomingSession", -1));

        notificationButton(R.id.accept);
        // The accept button's service works on its own thread, so the in-call screen appears only
        // after polling.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent inCall = shadowOf(app).getNextStartedActivity();
        assertEquals(CALLER, inCall.getStringExtra(IncomingCallActivity.EXTRA_DESTINATION_NUMBER));
        ActivityController<IncomingCallActivity> call = Robolectric.buildActivity(IncomingCallActivity.class, inCall)
                .setup();
        // Runs pending work so the answered call reports Connected.
        ApiRule.idle();
        assertEquals("Connected", ((TextView) call.get().findViewById(R.id.call_state)).getText().toString());
        call.get().findViewById(R.id.hang_up).performClick();
        call.pause().stop().destroy();
        // Hanging up sends a BYE to the caller, and the current session returns to idle.
        assertTrue(FarEnd.lastMessage().startsWith("BYE sip:" + CALLER + "@"));
        assertTrue(CallManager.Instance().getCurrentSession().IsIdle());
    }

    @Test
    public void declinedOnScreenOrFromTheNotification() throws Exception {
        long first = invite();
        ActivityController<IncomingActivity> screen = Robolectric.buildActivity(IncomingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // a second call while the first rings is busy
        long second = FarEnd.invite("+12025550100");
        ApiRule.idle();
        // The second INVITE, arriving while the first rings, gets 486 Busy Here under its own
        // Call-ID, and the first keeps ringing.
        assertTrue(FarEnd.lastMessage().startsWith("SIP/2.0 486 Busy Here"));
        assertTrue(FarEnd.lastMessage().contains("Call-ID: " + second + "@"));

        // Declining on screen answers the first call with 486 Busy Here as well.
        screen.get().findViewById(R.id.hangup_call).performClick();
        screen.pause().stop().destroy();
        assertTrue(FarEnd.lastMessage().contains("Call-ID: " + first + "@"));
        assertTrue(FarEnd.lastMessage().startsWith("SIP/2.0 486 Busy Here"));

        long third = invite();
        // The decline from the notification is handled on the service's thread, so waitFor waits
        // for the reply to the third Call-ID.
        notificationButton(R.id.decline);
        waitFor(() -> FarEnd.lastMessage().contains("Call-ID: " + third + "@"));
        assertTrue(FarEnd.lastMessage().startsWith("SIP/2.0 486 Busy Here"));
    }

    @Test
    public void rejectedWithoutMicrophoneOrDuringACellularCall() {
        // without the microphone permission: rejected, and the permission dialog shown
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With RECORD_AUDIO denied, the incoming screen still opens, but the call is rejected and
        // a permission dialog is left showing.
        invite();
        ActivityController<IncomingActivity> screen = Robolectric.buildActivity(IncomingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(FarEnd.lastMessage().startsWith("SIP/2.0 486 Busy Here"));
        assertNotNull(ShadowAlertDialog.getLatestDialog());
        screen.pause().stop().destroy();

        // during a cellular call: rejected; once it is over, the next call rings
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // MODE_IN_CALL makes the app reject the INVITE with no screen started; back in
        // MODE_NORMAL, the next INVITE opens IncomingActivity.
        audio.setMode(AudioManager.MODE_IN_CALL);
        invite();
        assertTrue(FarEnd.lastMessage().startsWith("SIP/2.0 486 Busy Here"));
        assertNull(shadowOf(app).getNextStartedActivity());
        audio.setMode(AudioManager.MODE_NORMAL);
        invite();
        assertEquals(IncomingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void callWithdrawnWhileRingingLeavesTheNextCallScreenOpen() throws Exception {
        invite();
        // The caller withdraws while the call rings; the outgoing call dialled next must stay open
        // afterwards.
        FarEnd.hangUp();
        ApiRule.idle();
        ActivityController<CallActivity> outgoing = SipSystem.dial();
        // Just over a second of real time passes before the looper runs again; the outgoing screen
        // must still not be finishing.
        Thread.sleep(1100);
        ApiRule.idle();
        assertFalse(outgoing.get().isFinishing());
        outgoing.pause().stop().destroy();
    }

    @Test
    public void callAnsweredDuringAnotherIsTheOneHungUp() {
        ActivityController<CallActivity> outgoing = SipSystem.dial();
        // The far end answers the outgoing call first, so the incoming call arrives while that
        // call is active.
        FarEnd.answer();
        invite();
        ActivityController<IncomingActivity> screen = Robolectric.buildActivity(IncomingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        screen.get().findViewById(R.id.answer_audio).performClick();
        ApiRule.idle();
        ActivityController<IncomingCallActivity> call = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(screen.get()).getNextStartedActivity()).setup();
        screen.pause().stop().destroy();
        call.pause().stop().destroy();
        // The BYE goes to the incoming caller, and the outgoing call still shows Connected.
        assertTrue(FarEnd.lastMessage().startsWith("BYE sip:" + CALLER + "@"));
        assertEquals("Connected", ((TextView) outgoing.get().findViewById(R.id.call_state)).getText().toString());
        outgoing.pause().stop().destroy();
    }

    /**
     * Has FarEnd send an INVITE from CALLER, runs the looper so the app handles it, and returns
     * the session id FarEnd gave the call.
     */
    private static long invite() {
        long id = FarEnd.invite(CALLER);
        ApiRule.idle();
        return id;
    }

    /** Taps a button of the incoming-call heads-up notification; the service behind it runs. */
    private void notificationButton(int button) {
        // Inflates the heads-up view of the service's last foreground notification into a new
        // FrameLayout and clicks the button there, which starts NotificationIntentService.
        shadowOf(sip.service).getLastForegroundNotification().headsUpContentView.apply(app, new FrameLayout(app))
                .findViewById(button).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the service is built and started by hand
        // with the recorded intent.
        Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1);
    }

    /** The notification service works on its own thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 20 ms apart, about two seconds, running the looper each time;
        // the assert afterwards fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ApiRule.idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
