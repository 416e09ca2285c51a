/*
 * Stand-in for com.stripe.android.EphemeralKeyProvider of Stripe Android (its runtime
 * dependencies are not served): the app's source of customer ephemeral keys.
 */
package com.stripe.android;

public interface EphemeralKeyProvider {

    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
