/*
 * Drives the profile tab of the main activity under Robolectric, with ApiRule's server holding the
 * signed-in customer's data. Each test signs in, builds the activity and opens the profile tab,
 * then clicks a menu item or button and submits the screen that opens. It then checks what the
 * server recorded and what the tab shows after the activity is paused and resumed. The tests look
 * for refreshed profile data only after that pause, resume and idle() sequence.
 */
package com.norvilia.yungo.view.profile;

import static com.norvilia.yungo.Screen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.norvilia.yungo.ApiRule;
import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.Screen;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The profile tab's menu: editing the profile, and a help-desk request. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The phone number used to sign in, and the key for reading this customer's state and support
     * requests from the server.
     */
    private static final String ME = "+12025550147";

    @Rule
    public ApiRule api = new ApiRule();

    private ActivityController<MainActivity> main;
    private Toolbar toolbar;

    /**
     * Sign-in comes before the activity is built, so setup() starts with the account in place; the
     * toolbar is looked up once and read again after resume, so the tests expect the same view to
     * still be shown.
     */
    @Before
    public void setUp() {
        api.signIn(ME);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        toolbar = Screen.openTab(main.get(), R.id.navigation_profile).getView().findViewById(R.id.profile_toolbar);
    }

    @Test
    public void editedProfileIsSavedAndShown() {
        // The first title is the first and last name the server holds for ME; the edit below
        // changes only the first name, so after resume the title is the new first name plus the
        // unchanged last name.
        assertEquals("Ava Stone", toolbar.getTitle().toString());
        shadowOf(main.get()).clickMenuItem(R.id.profile_options_edit);
        Activity edit = Screen.next(main.get());
        assertEquals("Washington", ((EditText) edit.findViewById(R.id.edit_text_city)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_text_first_name)).setText("Avery");
        ((Toolbar) edit.findViewById(R.id.toolbar_edit_profile)).getMenu().performIdentifierAction(R.id.edit_profile_done, 0);
        // Lets the save request and its callbacks run on the main looper before the screen's
        // finishing and the server state are checked.
        idle();
        assertTrue(edit.isFinishing());
        assertEquals("Avery", api.server.customerState(ME).get("firstName").getAsString());
        // The email was not edited, so the stored preference keeps the server's value after the
        // save.
        assertEquals("ava@example.com", SharedPreferencesHelper.getUserEmail());

        // The tab is expected to reload the profile on resume, which is why the new title is
        // checked only after this step.
        main.pause().resume();
        idle();
        assertEquals("Avery Stone", toolbar.getTitle().toString());
    }

    @Test
    public void planBoughtFromTheEmptyListIsShownUnderCurrentPlans() {
        // The account starts with no plans, so the empty-state title is shown together with the
        // recommended plans button.
        assertEquals("You have no current plans", Screen.text(main.get(), R.id.profile_current_plans_title));
        main.get().findViewById(R.id.profile_recommended_plans_button).performClick();
        Activity plans = Screen.next(main.get());
        ((RecyclerView) plans.findViewById(R.id.rates_plan_details_recycler_view)).getChildAt(0)
                .findViewById(R.id.rates_plan_details_buy_button).performClick();
        // Buying the first recommended plan goes through its details screen and then checkout;
        // idle() lets the purchase finish before the tab is resumed.
        Screen.next(plans).findViewById(R.id.checkout_button).performClick();
        idle();

        main.pause().resume();
        idle();
        assertEquals("Current plans", Screen.text(main.get(), R.id.profile_current_plans_title));
        // One purchase gives exactly one row in the current plans list.
        assertEquals(1, ((RecyclerView) main.get().findViewById(R.id.profile_current_plans_rv)).getAdapter().getItemCount());
    }

    @Test
    public void helpDeskRequestNeedsEveryField() {
        shadowOf(main.get()).clickMenuItem(R.id.profile_options_help_desk);
        Activity helpDesk = Screen.next(main.get());
        Toolbar send = helpDesk.findViewById(R.id.toolbar_help_desk);
        ((EditText) helpDesk.findViewById(R.id.edit_text_subject)).setText("Calls drop");
        // Only the subject is filled in, so sending fails on the empty message: its layout shows
        // the required-field error, the screen stays open and the server gets no request. The send
        // action uses the same menu item id as the profile editor's done action.
        send.getMenu().performIdentifierAction(R.id.edit_profile_done, 0);
        idle();
        assertEquals("This field is required", ((TextInputLayout) helpDesk.findViewById(R.id.edit_layout_message)).getError().toString());
        assertFalse(helpDesk.isFinishing());
        assertTrue(api.server.supportRequests().isEmpty());

        ((EditText) helpDesk.findViewById(R.id.edit_text_message)).setText("Calls drop after a minute.");
        send.getMenu().performIdentifierAction(R.id.edit_profile_done, 0);
        idle();
        assertTrue(helpDesk.isFinishing());
        // First name and email come from the customer's profile, because this screen only takes
        // the subject and the message.
        JsonObject request = api.server.supportRequests().get(0);
        assertEquals("Ava", request.get("firstName").getAsString());
        assertEquals("ava@example.com", request.get("email").getAsString());
        assertEquals("Calls drop after a minute.", request.get("message").getAsString());
    }
}
