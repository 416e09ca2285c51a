/*
 * Stand-in for com.stripe.android.EphemeralKeyUpdateListener of Stripe Android (its runtime
 * dependencies are not served): receives the raw JSON of a new ephemeral key.
 */
package com.stripe.android;

public interface EphemeralKeyUpdateListener {

    void onKeyUpdate(String stripeResponseJson);
}
