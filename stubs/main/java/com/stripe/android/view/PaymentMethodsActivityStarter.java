/*
 * Stand-in for com.stripe.android.view.PaymentMethodsActivityStarter of Stripe Android (its runtime
 * dependencies are not served): the request code of the payment methods screen and its result,
 * the chosen payment method carried in the result Intent.
 */
package com.stripe.android.view;

import android.content.Intent;

import com.stripe.android.model.PaymentMethod;

import java.io.Serializable;

public class PaymentMethodsActivityStarter {

    public static final int REQUEST_CODE = 6000;

    public static class Result implements Serializable {
        static final String EXTRA = "extra_activity_result";

        public final PaymentMethod paymentMethod;

        public Result(PaymentMethod paymentMethod) {
            this.paymentMethod = paymentMethod;
        }

        /** The result the payment methods screen put in its result Intent, or null. */
        public static Result fromIntent(Intent intent) {
            return intent == null ? null : (Result) intent.getSerializableExtra(EXTRA);
        }
    }
}
