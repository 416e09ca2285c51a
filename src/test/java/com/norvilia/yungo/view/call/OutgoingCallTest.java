/*
 * With the ApiRule and SipSystem rules, the tests sign in, open MainActivity so the SIP service
 * registers, and work the dial tab by tapping views one at a time. Each call runs in a
 * CallActivity built from the intent the dial tab starts. FarEnd plays the other party: it
 * answers, hangs up, and reports the last SIP message and the DTMF digits it received. The second
 * test gives a customer too little balance and takes each of the three choices of the
 * insufficient-funds dialog.
 */
package com.norvilia.yungo.view.call;

import static com.norvilia.yungo.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.TextView;

import com.norvilia.yungo.ApiRule;
import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.SipSystem;
import com.norvilia.yungo.utils.sip.CallManager;
import com.norvilia.yungo.view.rates.RatesSeeAllActivity;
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
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;

/** Outgoing calls from the dial tab through the call screen, placed through the SIP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    @Rule
    public final ApiRule api = new ApiRule();
    @Rule
    public final SipSystem sip = new SipSystem();

    @Before
    public void setUp() {
        // Granted before each test, so any check for RECORD_AUDIO during a call finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void dialledCallConnectsAndEnds() throws Exception {
        api.signIn("+12025550147");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts PortSipService by intent, and deliverStarts hands those intents to
        // the service the rule built; after that the line must be registered.
        sip.deliverStarts();
        assertTrue(CallManager.Instance().regist);
        // Read after deliverStarts, whose idling lets the balance answer reach the dial tab's
        // text.
        assertEquals("Your balance: $12.50", text(main, R.id.balance_textview));

        // key tones: * and # play their DTMF tones
        press(main, R.id.star, R.id.pound);
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        // Reading from the end picks the two tones of the last two presses, * and then #, and
        // ignores any played earlier.
        assertEquals(ToneGenerator.TONE_DTMF_S, tones.get(tones.size() - 2).type());
        assertEquals(ToneGenerator.TONE_DTMF_P, tones.get(tones.size() - 1).type());
        // A long press on delete clears the typed digits, as done before each later call.
        main.findViewById(R.id.deleteButton).performLongClick();

        // a paid call to a UK number: rate shown, answered, mute, speaker, DTMF, hung up here
        press(main, R.id.zero, R.id.zero, R.id.four, R.id.four, R.id.two, R.id.zero, R.id.seven, R.id.nine,
                R.id.four, R.id.six, R.id.zero, R.id.one, R.id.two, R.id.three);
        ApiRule.idle();
        // The country and rate for the typed digits arrive during the idle above; both texts are
        // joined for one comparison.
        assertEquals("United Kingdom $0.020/min", text(main, R.id.ild_country) + " " + text(main, R.id.ild_rate));
        // The digits were typed with a leading 00, and the paid call's destination carries + in
        // its place, as checked next.
        ActivityController<CallActivity> call = callFromDialTab(main, R.id.dialog_paid_call_button);
        assertEquals("+442079460123", call.getIntent().getStringExtra(CallActivity.EXTRA_DESTINATION_NUMBER));
        assertEquals("Ringing", text(call.get(), R.id.call_state));
        // The far end's last SIP message must carry the signed-in number as its caller id.
        assertTrue(FarEnd.lastMessage().contains("callerId: +12025550147"));
        // answer reports whether there was a call to answer, and the following idle lets the
        // answer reach the screen's state text.
        assertTrue(FarEnd.answer());
        ApiRule.idle();
        assertEquals("Connected", text(call.get(), R.id.call_state));
        // The keypad is opened before five and star are tapped, so those two taps reach the far
        // end as the DTMF digits "5*".
        press(call.get(), R.id.call_action_mute, R.id.call_action_speaker, R.id.call_action_keypad, R.id.five,
                R.id.star);
        assertTrue(CallManager.Instance().getCurrentSession().Mute);
        assertTrue(CallManager.Instance().isSpeakerOn());
        assertEquals("5*", FarEnd.digits());
        // Hanging up here finishes the screen; the controller is then taken through pause, stop
        // and destroy before the BYE is checked as the far end's last message.
        press(call.get(), R.id.hang_up);
        assertTrue(call.get().isFinishing());
        call.pause().stop().destroy();
        assertTrue(FarEnd.lastMessage().startsWith("BYE sip:+442079460123@"));

        // a free call to a Yungo number, hung up by the other party
        main.findViewById(R.id.deleteButton).performLongClick();
        press(main, R.id.zero, R.id.zero, R.id.four, R.id.four, R.id.two, R.id.zero, R.id.seven, R.id.nine,
                R.id.four, R.id.six, R.id.zero, R.id.one, R.id.eight, R.id.eight);
        ApiRule.idle();
        // The free-call button keeps the digits as typed, with the leading 00, as the destination
        // check shows.
        call = callFromDialTab(main, R.id.dialog_free_call_button);
        assertEquals("00442079460188", call.getIntent().getStringExtra(CallActivity.EXTRA_DESTINATION_NUMBER));
        // Only the free call is checked for a realexten field in the message sent.
        assertTrue(FarEnd.lastMessage().contains("realexten: "));
        assertTrue(FarEnd.answer());
        // This time the far end hangs up, so the screen first shows Call ended and is not yet
        // finishing.
        assertTrue(FarEnd.hangUp());
        ApiRule.idle();
        assertEquals("Call ended", text(call.get(), R.id.call_state));
        // The finish is checked only after just over a second of real time and another idle,
        // whereas Call ended showed at once.
        Thread.sleep(1100);
        ApiRule.idle();
        assertTrue(call.get().isFinishing());
        call.pause().stop().destroy();

        // a short number typed after clearing the Yungo one is offered as a paid call only
        main.findViewById(R.id.deleteButton).performLongClick();
        // A three-digit number followed by the call button opens the call-type dialog, whose
        // free-call button must be GONE.
        press(main, R.id.nine, R.id.one, R.id.one, R.id.fab_call);
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_free_call_button).getVisibility());
    }

    @Test
    public void tooLittleBalanceOffersTheThreeChoices() {
        // A balance of 0.005 is below the $0.020 per minute that the dialog quotes, so every call
        // attempt here is refused.
        api.server.addCustomer("+12025550100", 0.005);
        api.signIn("+12025550100");
        // each call screen below is for a UK number, and prepare answers 406
        // close
        ActivityController<CallActivity> call = SipSystem.dial();
        assertEquals("You need at least $0.020 per minute to make this call.", ((TextView) ShadowAlertDialog
                .getLatestAlertDialog().findViewById(R.id.dialog_insufficient_funds_description)).getText().toString());
        choose(R.id.dialog_close_button);
        assertTrue(call.get().isFinishing());
        call.pause().stop().destroy();
        // subscription plans
        call = SipSystem.dial();
        choose(R.id.dialog_subscription_plans);
        assertEquals(RatesSeeAllActivity.class.getName(),
                shadowOf(call.get()).getNextStartedActivity().getComponent().getClassName());
        // Choosing plans both starts RatesSeeAllActivity and finishes the call screen.
        assertTrue(call.get().isFinishing());
        call.pause().stop().destroy();
        // top-up: the call screen stays with the top-up cards
        call = SipSystem.dial();
        choose(R.id.dialog_top_up_balance);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rv_dialog_top_up_balance) != null);
        // Unlike the other two choices, top-up keeps the call screen open and shows a second
        // dialog holding the top-up list.
        assertFalse(call.get().isFinishing());
        // Each call screen is destroyed before the next dial, so only one is alive at a time.
        call.pause().stop().destroy();
    }

    /**
     * Taps a button in the most recent dialog, then idles so its result is handled before anything
     * is checked.
     */
    private static void choose(int button) {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        ApiRule.idle();
    }

    /**
     * Taps the call button and picks paid or free in the call-type dialog. CallActivity is then
     * built by hand from the intent the dial tab started, because Robolectric only records that
     * intent and opens nothing.
     */
    private static ActivityController<CallActivity> callFromDialTab(MainActivity main, int button) {
        main.findViewById(R.id.fab_call).performClick();
        AlertDialog callType = ShadowAlertDialog.getLatestAlertDialog();
        callType.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, intent).setup();
        ApiRule.idle();
        return call;
    }

    /** Taps the views one after another, as a user does (a tap is taken once the last one is handled). */
    private static void press(Activity activity, int... ids) {
        // Each tap is followed by ApiRule.idle, so its work, API answers included, is done before
        // the next view is looked up.
        for (int id : ids) {
            View view = activity.findViewById(id);
            view.performClick();
            ApiRule.idle();
        }
    }
}
