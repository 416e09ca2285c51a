/*
 * Stand-in for com.stripe.android.view.PaymentMethodsActivity of Stripe Android (its runtime
 * dependencies are not served): the screen where the customer picks or adds a card. Billing
 * answers unpaid here: the customer has no card and none is added, so the screen closes at once
 * with RESULT_CANCELED and no payment method.
 */
package com.stripe.android.view;

import android.app.Activity;
import android.os.Bundle;

public class PaymentMethodsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
