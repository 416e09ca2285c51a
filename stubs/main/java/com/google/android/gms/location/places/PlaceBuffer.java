/*
 * Stand-in for com.google.android.gms.location.places.PlaceBuffer of the Google Places API for
 * Android (play-services-places, not served): the places a lookup found, with its status.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlaceBuffer implements Result, Iterable<Place> {

    private final Status status;
    private List<Place> places;

    PlaceBuffer(Status status, List<Place> places) {
        this.status = status;
        this.places = new ArrayList<Place>(places);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return places.size();
    }

    public Place get(int position) {
        return places.get(position);
    }

    @Override
    public Iterator<Place> iterator() {
        return places.iterator();
    }

    /** Frees the places; the buffer is empty afterwards. */
    public void release() {
        places = new ArrayList<Place>();
    }
}
