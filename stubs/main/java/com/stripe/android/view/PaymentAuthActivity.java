/*
 * Stand-in for the authentication screen of Stripe Android (3-D Secure and other next actions of
 * a payment; its runtime dependencies are not served). Billing answers unpaid here: the action is
 * never completed, so the screen closes at once with RESULT_CANCELED.
 */
package com.stripe.android.view;

import android.app.Activity;
import android.os.Bundle;

public class PaymentAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
