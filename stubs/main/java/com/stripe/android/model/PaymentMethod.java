/*
 * Stand-in for com.stripe.android.model.PaymentMethod of Stripe Android (its runtime dependencies
 * are not served): a saved payment method with its id and card.
 */
package com.stripe.android.model;

import java.io.Serializable;

public class PaymentMethod implements Serializable {
    public final String id;
    public final Card card;

    public PaymentMethod(String id, Card card) {
        this.id = id;
        this.card = card;
    }

    public static class Card implements Serializable {
        /** Lower-case brand code, e.g. "visa", "mastercard". */
        public final String brand;
        public final String last4;

        public Card(String brand, String last4) {
            this.brand = brand;
            this.last4 = last4;
        }
    }
}
