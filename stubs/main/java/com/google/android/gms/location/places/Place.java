/*
 * Stand-in for com.google.android.gms.location.places.Place of the Google Places API for Android
 * (play-services-places, not served): the name and website of a place.
 */
package com.google.android.gms.location.places;

import android.net.Uri;

public interface Place {

    CharSequence getName();

    /** Null when the place has no website. */
    Uri getWebsiteUri();
}
