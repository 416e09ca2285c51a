/*
 * Stand-in for com.stripe.android.view.BillingAddressFields of Stripe Android (its runtime
 * dependencies are not served): how much of the billing address the card form asks for.
 */
package com.stripe.android.view;

public enum BillingAddressFields {
    None,
    PostalCode,
    Full
}
