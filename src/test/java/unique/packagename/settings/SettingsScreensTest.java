/*
 * Opens each older registration and settings screen and checks its content view. A second test
 * walks from Main's first start through the welcome screen to sign-up, then edits the SIP user
 * name and password in the settings dialogs and checks that the app's settings keep them after the
 * screen closes. A third test types a +44 number as the login and checks the country spinner. All
 * screens are opened through Screen.
 */
package unique.packagename.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.norvilia.yungo.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.ChooseLocationActivity;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.registration.fragment.SingleActivityLogin;
import unique.packagename.registration.fragment.SingleActivityRegistration;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.WelcomeActivity;
import unique.packagename.settings.cert.DtlsKeyStoreActivity;
import unique.packagename.settings.profile.SettingsProfileActivity;

/** The older registration and settings screens open, and settings edited on screen reach the app's settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The test application supplies the context for every intent and starter call here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each row pairs a starter intent with a view id. An id of 0 means the screen must open with
     * an empty content view.
     */
    @Test
    public void everyScreenOpensWithItsLayout() {
        // Rows read as {Intent, Integer}. Several rows use the screen's own static starter, so the
        // extras it sets take part in the check.
        Object[][] screens = {
                {new Intent(app, WelcomeActivity.class), R.id.agree_button},
                {SignUpActivity.newInstanceSignUpByPhoneNumber(app), R.id.contacts_info_numbers_number},
                {SignUpActivity.newInstanceSignUpByEmailOrUsername(app), R.id.confirm_password},
                {new Intent(app, ChooseLocationActivity.class), R.id.registration_region_spiner},
                {SingleActivityLogin.newInstanceLoginViaLogin(app), R.id.registration_user_login},
                {SingleActivityLogin.newInstanceLoginViaProvisioningCode(app), R.id.provisioning},
                {SingleActivityRegistration.setTotalSingleTypeExtra(
                        new Intent(app, SingleActivityRegistration.class), SingleActivityRegistration.REGISTRATION_NUMBER), R.id.registration_phone_number_value},
                {new Intent(app, SynchronizationOptionsActivity.class), R.id.button_ok},
                {new Intent(app, SettingsActivity.class), android.R.id.list},
                {new Intent(app, SettingsNotificationsActivity.class), android.R.id.list},
                {new Intent(app, DtlsKeyStoreActivity.class), R.id.private_key_pem},
                {new Intent(app, SettingsProfileActivity.class), R.id.profile_add},
                // CallthroughActivity has no body or layout: it opens empty
                {new Intent(app, CallthroughActivity.class), 0},
        };
        for (Object[] screen : screens) {
            Intent intent = (Intent) screen[0];
            // Screen.open returns a controller, and only its activity is read; screens here are
            // not torn down.
            Activity activity = Screen.open(intent).get();
            int id = (Integer) screen[1];
            ViewGroup content = activity.findViewById(android.R.id.content);
            String name = intent.getComponent().getClassName();
            // An id of 0 expects no children under android.R.id.content; any other id expects
            // exactly one child. For example, CallthroughActivity with id 0 must show 0 children.
            assertEquals(name, id == 0 ? 0 : 1, content.getChildCount());
            // The id lookup is skipped for 0, since findViewById(0) would prove nothing.
            if (id != 0) {
                assertNotNull(name, activity.findViewById(id));
            }
        }
    }

    /**
     * The first half follows the start path without an account; the second half edits two SIP
     * settings on screen and checks that they persist.
     */
    @Test
    public void welcomeLeadsToSignUpAndSettingsEditedOnScreenAreKept() {
        // no account yet: the older start opens the welcome screen, whose agree button starts sign-up
        Main main = Robolectric.setupActivity(Main.class);
        // Main hands off at once, so the next started activity is the welcome screen.
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The welcome screen is built from Main's own intent, so it sees the same extras.
        WelcomeActivity welcomeScreen = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Clicking agree must start sign-up, which is read back as the next started activity.
        welcomeScreen.findViewById(R.id.agree_button).performClick();
        Intent signUp = shadowOf(welcomeScreen).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());

        // the SIP header, then the user name typed into its dialog
        ActivityController<SettingsActivity> controller = Screen.open(new Intent(app, SettingsActivity.class));
        // The header list is read from SettingsActivity's list view, and its first header is
        // checked to be the SIP one before it is clicked.
        SettingsActivity settings = controller.get();
        ListView headers = settings.getListView();
        assertEquals(R.string.settings_header_sip, ((PreferenceActivity.Header) headers.getAdapter().getItem(0)).titleRes);
        shadowOf(headers).performItemClick(0);
        // Executing the pending transactions attaches the SIP fragment, so getFragments() returns
        // it at index 0.
        settings.getFragmentManager().executePendingTransactions();
        SettingsActivity.SipPreferences sip = (SettingsActivity.SipPreferences) settings.getFragmentManager().getFragments().get(0);
        EditTextPreference userName = (EditTextPreference) sip.findPreference("settings_key_user_name");
        ListView preferences = sip.getView().findViewById(android.R.id.list);
        // assertSame proves that item 0 is the user-name preference, so clicking position 0 opens
        // its dialog.
        assertSame(userName, preferences.getAdapter().getItem(0));
        shadowOf(preferences).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The text goes into the preference's EditText before the positive button, because the
        // value is taken when that button is pressed.
        userName.getEditText().setText("bob");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets posted updates finish before the summary is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob", userName.getSummary());
        // the password typed into its dialog is not shown as the summary
        EditTextPreference password = (EditTextPreference) sip.findPreference("settings_key_password");
        // Position 1 is taken to be the password preference, which follows the user name.
        shadowOf(preferences).performItemClick(1);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        password.getEditText().setText("s3cret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // String.valueOf turns a null summary into "null", so the check also passes when no
        // summary is shown.
        assertNotEquals("s3cret", String.valueOf(password.getSummary()));

        // leaving the screen stores the edits in the app's settings, which keep them
        controller.pause().stop().destroy();
        // The held settings are released, so the next getSettings() call must return the values
        // that were saved, not a cached object.
        VippieApplication.releaseSettings();
        assertEquals("bob", VippieApplication.getSettings().getUserName());
        assertEquals("s3cret", VippieApplication.getSettings().getPassword());
    }

    /**
     * Types a number with spaces into the login field and checks that the country spinner follows
     * its dialling code.
     */
    @Test
    public void aNumberTypedAsLoginPicksACountryOfItsCode() {
        // spaces as the phone keypad types them; several countries share +44
        Activity login = Screen.open(SingleActivityLogin.newInstanceLoginViaLogin(app)).get();
        EditText user = login.findViewById(R.id.registration_user_login);
        user.setText("+44 20 7946 0000");
        // The focus listener is called directly with hasFocus false, the way leaving the field
        // would call it.
        user.getOnFocusChangeListener().onFocusChange(user, false);
        Spinner countries = login.findViewById(R.id.registration_country_spiner);
        // Only "(+44)" is checked, since more than one country shares that code and any of them is
        // accepted.
        assertTrue(countries.getSelectedItem().toString().contains("(+44)"));
    }
}
