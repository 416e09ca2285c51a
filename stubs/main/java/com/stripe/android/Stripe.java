/*
 * Stand-in for com.stripe.android.Stripe of Stripe Android (its runtime dependencies are not
 * served): completes the next action a payment needs (e.g. 3-D Secure) in its authentication
 * screen, and turns that screen's result into a PaymentIntentResult. A payment needing action
 * fails here: the stand-in authentication screen never completes it.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.stripe.android.model.PaymentIntent;
import com.stripe.android.view.PaymentAuthActivity;

public class Stripe {

    /** Request code of the authentication screen. */
    public static final int PAYMENT_REQUEST_CODE = 50000;
    static final String EXTRA_CLIENT_SECRET = "client_secret";

    private String clientSecret;

    /** The context and publishable key identify the app to Stripe; the stand-in needs neither. */
    public Stripe(Context context, String publishableKey) {
    }

    public void handleNextActionForPayment(Activity activity, String clientSecret) {
        this.clientSecret = clientSecret;
        Intent intent = new Intent(activity, PaymentAuthActivity.class)
                .putExtra(EXTRA_CLIENT_SECRET, clientSecret);
        activity.startActivityForResult(intent, PAYMENT_REQUEST_CODE);
    }

    /**
     * Passes the authentication result to the callback; false when the request code is not the
     * authentication screen's. The payment succeeded only when the screen returned RESULT_OK.
     */
    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE) {
            return false;
        }
        if (clientSecret == null) {
            callback.onError(new IllegalStateException("No payment is waiting for an action"));
            return true;
        }
        boolean succeeded = data != null && data.getBooleanExtra(PaymentIntentResult.EXTRA_SUCCEEDED, false);
        callback.onSuccess(new PaymentIntentResult(PaymentIntent.fromClientSecret(clientSecret),
                succeeded ? PaymentIntentResult.SUCCEEDED : PaymentIntentResult.FAILED));
        return true;
    }
}
