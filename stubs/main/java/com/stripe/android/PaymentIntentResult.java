/*
 * Stand-in for com.stripe.android.PaymentIntentResult of Stripe Android (its runtime dependencies
 * are not served): the payment after its next action, and how the action ended.
 */
package com.stripe.android;

import com.stripe.android.model.PaymentIntent;

public class PaymentIntentResult {

    /** Outcomes the callers tell apart: 1 succeeded; 2, 3 (canceled) and 4 (timed out) failed. */
    public static final int SUCCEEDED = 1;
    public static final int FAILED = 2;

    /** Boolean extra of the authentication screen's result Intent: the action was completed. */
    public static final String EXTRA_SUCCEEDED = "succeeded";

    private final PaymentIntent intent;
    private final int outcome;

    public PaymentIntentResult(PaymentIntent intent, int outcome) {
        this.intent = intent;
        this.outcome = outcome;
    }

    public PaymentIntent getIntent() {
        return intent;
    }

    public int getOutcome() {
        return outcome;
    }
}
