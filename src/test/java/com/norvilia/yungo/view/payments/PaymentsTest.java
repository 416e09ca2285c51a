/*
 * Drives checkout and top-ups through the rates and profile tabs against the ApiRule server, with
 * setUp signing in and building MainActivity for each test. The cart test removes one of two plans
 * by swiping, pays from the balance and saves a receipt email. The other tests cover card checkout
 * when the cart's balance shows $0.00, a card top-up that the server declines, and Play and PayPal
 * top-ups that end without payment. Those top-up tests each leave the balance at 12.50. The
 * helpers read TextViews and feed touch events into a RecyclerView, drawing it after each one.
 */
package com.norvilia.yungo.view.payments;

import static com.norvilia.yungo.Screen.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvilia.yungo.ApiRule;
import com.norvilia.yungo.MainActivity;
import com.norvilia.yungo.R;
import com.norvilia.yungo.Screen;
import com.norvilia.yungo.data.local_sp.SharedPreferencesHelper;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.view.PaymentMethodsActivityStarter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The cart checked out from the balance, and top-ups by card, Play and PayPal, which end unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    private static final String ME = "+12025550147";

    @Rule
    public ApiRule api = new ApiRule();

    /**
     * Built afresh by setUp for each test.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        api.signIn(ME);
        api.storeSipUser(ME);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void cartWithOnePlanSwipedAwayChecksOutFromBalance() {
        RecyclerView plans = Screen.openTab(main, R.id.navigation_rates).getView().findViewById(R.id.rates_plan_recycler_view);
        plans.getChildAt(0).findViewById(R.id.plan_buy_button).performClick();
        // Buying the first two plans puts both in the cart before it opens.
        plans.getChildAt(1).findViewById(R.id.plan_buy_button).performClick();
        Activity cart = Screen.next(main);
        RecyclerView items = cart.findViewById(R.id.shopping_card_recycler_view);
        // The second row's title is kept, since the first row is the one swiped away.
        String kept = text(items.getChildAt(1), R.id.shopping_card_title);

        swipeAndDelete(items, items.getChildAt(0));
        idle();
        assertEquals(1, items.getAdapter().getItemCount());
        // The total's first character, the dollar sign, is dropped before parsing, so "$4.99"
        // would give 4.99.
        double total = Double.parseDouble(text(cart.getWindow().getDecorView(), R.id.shopping_price_total).substring(1));
        cart.findViewById(R.id.checkout_button).performClick();
        idle();
        // The balance drops from 12.50 by exactly the cart total shown.
        assertEquals(12.50 - total, api.server.balance(ME), 0.001);
        assertEquals(kept, api.server.customerState(ME).getAsJsonArray("ownedProducts").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(1, api.server.customerState(ME).getAsJsonArray("ownedProducts").size());
        // After checkout, the local shoppingCard preferences hold nothing.
        assertTrue(cart.getSharedPreferences("shoppingCard", 0).getAll().isEmpty());

        // No email stored yet: the receipt email is asked for and saved to the profile.
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.edit_text_email)).setText("ava.stone@example.com");
        email.findViewById(R.id.dialog_email_add).performClick();
        idle();
        assertEquals("ava.stone@example.com", api.server.customerState(ME).get("email").getAsString());
        assertTrue(cart.isFinishing());
    }

    @Test
    public void cartWhoseBalanceFailsToLoadChecksOutByCard() {
        RecyclerView plans = Screen.openTab(main, R.id.navigation_rates).getView().findViewById(R.id.rates_plan_recycler_view);
        plans.getChildAt(0).findViewById(R.id.plan_buy_button).performClick();
        // Repointed after the plan is added and before the cart opens, so the cart's balance shows
        // $0.00 and checkout goes to card payment.
        ApiRule.pointAppAt("http://localhost:1/");
        Activity cart = Screen.next(main);

        assertEquals("$0.00", text(cart.getWindow().getDecorView(), R.id.shopping_price_balance));
        cart.findViewById(R.id.checkout_button).performClick();
        assertEquals(PaymentConfirmationActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardTopUpEndsUnpaid() {
        Screen.openTab(main, R.id.navigation_profile).getView().findViewById(R.id.top_up_balance_button).performClick();
        idle();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_dialog_top_up_balance)).getChildAt(1).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmation_quick_checkout).performClick();
        Activity pay = Screen.next(main);
        // Opening the pay screen must leave auto-recharge disabled on the server.
        assertFalse("opening sends no auto-recharge change",
                api.server.customerState(ME).getAsJsonObject("autoRecharge").get("enabled").getAsBoolean());

        // No card stored: the payment methods screen opens, and the customer picks a card there.
        Intent picker = shadowOf(pay).getNextStartedActivityForResult().intent;
        // Answers the payment methods screen with a result holding a visa card ending 4242, under
        // extra_activity_result.
        shadowOf(pay).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("extra_activity_result",
                new PaymentMethodsActivityStarter.Result(new PaymentMethod("pm_visa", new PaymentMethod.Card("visa", "4242")))));
        assertEquals("Card ending in 4242", text(pay.getWindow().getDecorView(), R.id.stripe_payment_card_info));
        pay.findViewById(R.id.stripe_payment_pay_now).performClick();
        idle();
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("Payment failed", text(result.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
        assertEquals("Card payment declined", text(result.getWindow().getDecorView(), android.R.id.message));
        // The server declines the card, so the balance stays at 12.50 and no Stripe source is
        // saved.
        assertEquals(12.50, api.server.balance(ME), 0);
        assertNull(SharedPreferencesHelper.getStripeSource());
    }

    @Test
    public void playAndPayPalTopUpsReportWhyUnpaid() throws Exception {
        RecyclerView amounts = Screen.openTab(main, R.id.navigation_rates).getView().findViewById(R.id.top_up_balance_recycler_view);
        amounts.getChildAt(0).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmation_in_apps).performClick();
        idle();
        // The Play path reports the billing service as unavailable and charges nothing.
        assertEquals("Billing service unavailable on device.", dialogTitle());

        amounts.getChildAt(2).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmation_pay_pal).performClick();
        idle();
        Activity payPal = Screen.next(main);
        WebView page = payPal.findViewById(R.id.web_view);
        // The page's script reports its result through the "yungo" bridge, as the WebView would run it.
        String html = new String(new URL(shadowOf(page).getLastLoadedUrl()).openStream().readAllBytes());
        // Captures the three quoted arguments of the first reportPayPalResult call in the page;
        // the non-greedy groups stop at each closing quote.
        Matcher call = Pattern.compile("reportPayPalResult\\('(.*?)', '(.*?)', '(.*?)'\\)").matcher(html);
        assertTrue(call.find());
        ((PayPalActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("yungo"))
                .reportPayPalResult(call.group(1), call.group(2), call.group(3));
        // After the bridge call and a looper run, PayPalActivity is finishing and the
        // not-completed dialog is showing.
        idle();
        assertTrue(payPal.isFinishing());
        assertEquals("PayPal payment was not completed", dialogTitle());
        assertEquals(12.50, api.server.balance(ME), 0);
    }

    private static String dialogTitle() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Swipes the row left past its delete button, drawing the list as the screen would, and taps the button. */
    private static void swipeAndDelete(RecyclerView list, View row) {
        // Each touch draws into this bitmap-backed canvas, the size of the list, so the list's
        // drawing code runs throughout the gesture.
        Canvas canvas = new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888));
        // Starts 20 px from the right edge, at the row's vertical middle.
        float x = list.getWidth() - 20;
        float y = (row.getTop() + row.getBottom()) / 2f;
        touch(list, canvas, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves of 40 px take the finger 400 px left, and the up event lands at that same
        // point.
        for (int i = 1; i <= 10; i++) {
            touch(list, canvas, MotionEvent.ACTION_MOVE, x - 40 * i, y);
        }
        touch(list, canvas, MotionEvent.ACTION_UP, x - 400, y);
        // Ten rounds of idling and drawing let the swipe settle with the row left open.
        for (int i = 0; i < 10; i++) {
            idle();
            list.draw(canvas);
        }
        // A tap at the starting point, now over the uncovered delete button.
        touch(list, canvas, MotionEvent.ACTION_DOWN, x, y);
        touch(list, canvas, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(RecyclerView list, Canvas canvas, int action, float x, float y) {
        // Down time and event time are both the current uptime, with no modifier keys held.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        list.draw(canvas);
    }
}
