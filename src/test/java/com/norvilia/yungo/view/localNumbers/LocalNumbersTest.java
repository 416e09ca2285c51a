/*
 * Runs the local-number flow through the UI. The profile menu opens the owned numbers screen,
 * whose rent button opens a suggested number, and renting for one month opens a confirmation
 * dialog. The test closes that dialog once, opens it again and rents. It then checks the balance
 * held by the ApiRule server. Last, it turns off auto-renew from the owned list and checks the
 * isCancelled flag the server stores.
 */
package com.norvilia.yungo.view.localNumbers;

import static com.norvilia.yungo.Screen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norvilia.yungo.ApiRule;
import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.Screen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A local number rented from the balance through the profile's local numbers, then its auto-renew turned off. */
@RunWith(RobolectricTestRunner.class)
public class LocalNumbersTest {

    private static final String ME = "+12025550147";

    @Rule
    public ApiRule api = new ApiRule();

    @Test
    public void rentFromBalanceThenAutoRenewOff() {
        api.signIn(ME);
        api.storeSipUser(ME);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.openTab(main.get(), R.id.navigation_profile);
        shadowOf(main.get()).clickMenuItem(R.id.profile_options_local_numbers);
        Activity owned = Screen.next(main.get());
        owned.findViewById(R.id.rent_number_button).performClick();
        Activity suggested = Screen.next(owned);
        // The number is shown as the country code, a space, then the remaining digits.
        assertEquals("+1 2135550101", ((TextView) suggested.findViewById(R.id.refresh_number_digits)).getText().toString());
        assertEquals("Rent at $13.49 for 3 months", ((TextView) suggested.findViewById(R.id.rent_3_months)).getText().toString());

        // Closing the rent dialog cancels the reservation, so the same number can be reserved again.
        suggested.findViewById(R.id.rent_1_month).performClick();
        idle();
        Dialog rent = ShadowDialog.getLatestDialog();
        // The one-month charge from the balance, the same amount later taken off the balance.
        assertEquals("$4.99", ((TextView) rent.findViewById(R.id.rent_charge_from_balance_value)).getText().toString());
        rent.findViewById(R.id.iv_close_confirmation_dialog).performClick();
        idle();
        suggested.findViewById(R.id.rent_1_month).performClick();
        idle();
        // A different dialog object shows that the second tap built a fresh dialog rather than
        // reusing the closed one.
        assertNotSame(rent, ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_rent_now).performClick();
        idle();
        // 12.50 less 4.99 leaves 7.51, compared within 0.001.
        assertEquals(12.50 - 4.99, api.server.balance(ME), 0.001);

        // The intent that the suggested screen started is delivered to MainActivity as a new
        // intent, which in turn starts the owned list again with the rented number.
        main.newIntent(shadowOf(suggested).getNextStartedActivity());
        RecyclerView numbers = Screen.next(main.get()).findViewById(R.id.owned_numbers_recycler_view);
        assertEquals("+1 2135550101", ((TextView) numbers.getChildAt(0).findViewById(R.id.owned_number_digits)).getText().toString());
        numbers.getChildAt(0).findViewById(R.id.owned_auto_renew).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        JsonObject number = api.server.customerState(ME).getAsJsonArray("ownedDids").get(0).getAsJsonObject();
        assertTrue(number.get("isCancelled").getAsBoolean());
    }
}
