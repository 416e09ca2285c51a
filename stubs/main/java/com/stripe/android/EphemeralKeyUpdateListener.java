/*
 * Stand-in for com.stripe.android.EphemeralKeyUpdateListener of Stripe Android (its runtime
 * dependencies are not served): receives the raw JSON of a new ephemeral key, or why none came.
 */
package com.stripe.android;

public interface EphemeralKeyUpdateListener {

    void onKeyUpdate(String stripeResponseJson);

    void onKeyUpdateFailure(int responseCode, String message);
}
