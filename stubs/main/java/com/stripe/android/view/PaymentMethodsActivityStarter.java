/*
 * Stand-in for com.stripe.android.view.PaymentMethodsActivityStarter of Stripe Android (its runtime
 * dependencies are not served): starts the payment methods screen for a result under REQUEST_CODE,
 * from an activity or a fragment; the chosen payment method comes back in the result Intent.
 */
package com.stripe.android.view;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.stripe.android.model.PaymentMethod;

import java.io.Serializable;

public class PaymentMethodsActivityStarter {

    public static final int REQUEST_CODE = 6000;

    private final Activity activity;
    private final Fragment fragment;

    public PaymentMethodsActivityStarter(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public PaymentMethodsActivityStarter(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public void startForResult(Args args) {
        if (fragment != null) {
            Intent intent = new Intent(fragment.requireContext(), PaymentMethodsActivity.class)
                    .putExtra(Args.EXTRA, args);
            fragment.startActivityForResult(intent, REQUEST_CODE);
        } else {
            Intent intent = new Intent(activity, PaymentMethodsActivity.class)
                    .putExtra(Args.EXTRA, args);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /** What the payment methods screen asks for besides the card. */
    public static class Args implements Serializable {
        static final String EXTRA = "extra_activity_args";

        public final BillingAddressFields billingAddressFields;

        private Args(BillingAddressFields billingAddressFields) {
            this.billingAddressFields = billingAddressFields;
        }

        public static class Builder {
            private BillingAddressFields billingAddressFields = BillingAddressFields.PostalCode;

            public Builder setBillingAddressFields(BillingAddressFields billingAddressFields) {
                this.billingAddressFields = billingAddressFields;
                return this;
            }

            public Args build() {
                return new Args(billingAddressFields);
            }
        }
    }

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
