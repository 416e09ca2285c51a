/*
 * Runs sign-up from the launcher against ApiRule's server: typing a US number, confirming it, and
 * entering the verification code. openVerification() builds MainActivity, takes the intent it
 * starts and builds SignupActivity from that intent, then types the number, registers and confirms
 * it. The tests then cover a wrong code followed by the right one, a suspended customer, and a
 * challenge that fails and is asked for again with resend. The default time zone is set before
 * each test and restored after it.
 */
package com.norvilia.yungo.view.signup;

import static com.norvilia.yungo.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.norvilia.yungo.ApiRule;
import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.data.local_sp.UserPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Sign-up from the launcher against the API stand-in: number, confirmation, code. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    private static final String PHONE = "+12015550123";
    /**
     * The time zone in effect before the test, kept so that tearDown can restore it for the tests
     * that run afterwards in the same JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Rule
    public ApiRule api = new ApiRule();

    @Before
    public void setUp() {
        // The picker's default country comes from the time zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void codeFromServerReachesMainActivityWithToken() {
        Activity signup = openVerification();
        String code = api.server.challengeCode(PHONE);

        // The wrong code is chosen so it can never match the server's code: "1111" when the real
        // one is "0000", otherwise "0000".
        enterCode(signup, code.equals("0000") ? "1111" : "0000");
        Dialog wrong = ShadowDialog.getLatestDialog();
        assertEquals(signup.getString(R.string.wrong_verification_code),
                ((TextView) wrong.findViewById(android.R.id.message)).getText().toString());
        wrong.dismiss();

        enterCode(signup, code);
        // The right code ends sign-up: the main activity is started, sign-up finishes, a token is
        // stored and "US" is saved as the country code.
        assertEquals(MainActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signup.isFinishing());
        assertNotNull(UserPreference.getToken());
        assertEquals("US", signup.getSharedPreferences("country_code", 0).getString("code", null));
    }

    @Test
    public void refusedChallengeOffersSupport() {
        // The customer exists and is suspended, so the challenge is refused: a dialog asks the
        // user to contact support, and the resend button is relabelled to match.
        api.server.addCustomer(PHONE, 0);
        api.server.setSuspended(PHONE, true);
        Activity signup = openVerification();

        assertEquals(signup.getString(R.string.please_contact_support),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(signup.getString(R.string.contact_support), text(signup, R.id.resend_btn));
    }

    @Test
    public void failedChallengeIsAskedAgainByResend() {
        // The app is first pointed at port 1 on localhost, where the test expects the challenge to
        // fail and the progress bar to be hidden again.
        ApiRule.pointAppAt("http://localhost:1/");
        Activity signup = openVerification();
        assertEquals(View.GONE, signup.findViewById(R.id.dot_progress_bar).getVisibility());

        ApiRule.pointAppAt(api.server.baseUrl());
        // Idling the main looper for sixty seconds runs any work posted in that span; with the
        // server's address back in place, resend succeeds and the code input appears.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        click(signup, R.id.resend_btn);
        assertEquals(View.VISIBLE, signup.findViewById(R.id.code_input_group).getVisibility());
    }

    /** From the launcher without a token: the number, Register, "the number is correct". */
    private Activity openVerification() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity signup = Robolectric.buildActivity(SignupActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ((TextInputLayout) signup.findViewById(R.id.phone_number_Input_layout)).getEditText().setText("201 555 0123");
        click(signup, R.id.register_button);
        assertEquals("+1 201-555-0123", text(signup, R.id.phoneTextView));
        click(signup, R.id.number_is_correct);
        return signup;
    }

    private static void enterCode(Activity signup, String code) {
        ((TextInputLayout) signup.findViewById(R.id.code_input_layout)).getEditText().setText(code);
        click(signup, R.id.complete_registration_btn);
    }

    /**
     * Each click is followed by idling the main looper, so the work it posts and the UI updates
     * that follow have run before the next check.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
