/*
 * Stand-in for com.google.android.gms.location.places.GeoDataApi of the Google Places API for
 * Android (play-services-places, not served): place details by place id.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface GeoDataApi {

    PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds);
}
