/*
 * Stand-in for com.stripe.android.model.PaymentIntent of Stripe Android (its runtime dependencies
 * are not served): a payment, known by the id its client secret starts with
 * ("pi_..._secret_...").
 */
package com.stripe.android.model;

public class PaymentIntent {

    private final String id;

    public PaymentIntent(String id) {
        this.id = id;
    }

    public static PaymentIntent fromClientSecret(String clientSecret) {
        int end = clientSecret.indexOf("_secret_");
        return new PaymentIntent(end > 0 ? clientSecret.substring(0, end) : clientSecret);
    }

    public String getId() {
        return id;
    }
}
