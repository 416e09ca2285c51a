package com.norvilia.yungo.data.local_sp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norvilia.yungo.YungoApp;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.view.PaymentMethodsActivityStarter;

import java.util.ArrayList;

/**
 * App state kept in the "yungo" preferences: the in-call and 407 flags of the SIP service, the card
 * chosen in Stripe's payment methods screen, the user's email, the auto-recharge choice and lists
 * of country codes.
 */
public class SharedPreferencesHelper {

    private static final String PREFS = "yungo";
    private static final String IN_CALL = "inCall";
    private static final String CALLED_407 = "called407";
    private static final String STRIPE_SOURCE = "stripeSource";
    private static final String PAYMENT_SOURCE_ID = "paymentSourceId";
    private static final String USER_EMAIL = "userEmail";
    private static final String AUTO_RECHARGE = "autoRecharge";

    private static SharedPreferences prefs() {
        return YungoApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The app's version name, sent as the Yungo-App-Version header. */
    public static String getApiVersion() {
        Context context = YungoApp.getInstance();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean getInCall() {
        return prefs().getBoolean(IN_CALL, false);
    }

    public static void setInCall(boolean inCall) {
        prefs().edit().putBoolean(IN_CALL, inCall).apply();
    }

    /** Set when the SIP server answered 407, so the call is dialled again after registering anew. */
    public static boolean is407Called() {
        return prefs().getBoolean(CALLED_407, false);
    }

    public static void set407Called(boolean called) {
        prefs().edit().putBoolean(CALLED_407, called).apply();
    }

    /** The chosen card as its last 4 digits followed by the brand ("4242visa"), or null for none. */
    public static String getStripeSource() {
        return prefs().getString(STRIPE_SOURCE, null);
    }

    /** The Stripe id of the chosen card (payment method). */
    public static String getPaymentSourceId() {
        return prefs().getString(PAYMENT_SOURCE_ID, null);
    }

    /**
     * Stores the card picked in Stripe's payment methods screen, from its activity result
     * (request code PaymentMethodsActivityStarter.REQUEST_CODE); other results are ignored.
     */
    public static void updateStripeData(int requestCode, int resultCode, Intent data) {
        if (requestCode != PaymentMethodsActivityStarter.REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        PaymentMethodsActivityStarter.Result result = PaymentMethodsActivityStarter.Result.fromIntent(data);
        if (result == null || result.paymentMethod == null || result.paymentMethod.card == null) {
            return;
        }
        PaymentMethod.Card card = result.paymentMethod.card;
        prefs().edit()
                .putString(STRIPE_SOURCE, card.last4 + card.brand)
                .putString(PAYMENT_SOURCE_ID, result.paymentMethod.id)
                .apply();
    }

    /** Forgets the chosen card, e.g. after a payment with it failed. */
    public static void resetStripeData() {
        prefs().edit().remove(STRIPE_SOURCE).remove(PAYMENT_SOURCE_ID).apply();
    }

    public static String getUserEmail() {
        return prefs().getString(USER_EMAIL, null);
    }

    public static void setUserEmail(String email) {
        prefs().edit().putString(USER_EMAIL, email).apply();
    }

    /** "true" or "false" as last chosen on a payment screen; null when never chosen. */
    public static String getAutoRecharge() {
        return prefs().getString(AUTO_RECHARGE, null);
    }

    public static void setAutoRecharge(String autoRecharge) {
        prefs().edit().putString(AUTO_RECHARGE, autoRecharge).apply();
    }

    /** The list saved under key, or null when none is saved. */
    public static ArrayList<String> getCountriesArrayList(String key) {
        return new Gson().fromJson(prefs().getString(key, null), new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public static void saveCountriesArrayList(ArrayList<String> list, String key) {
        prefs().edit().putString(key, new Gson().toJson(list)).apply();
    }
}
