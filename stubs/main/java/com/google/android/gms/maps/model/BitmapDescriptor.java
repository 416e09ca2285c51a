/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps Android API
 * on the support-library Fragment: a marker image, either a bitmap or a drawable resource that the
 * map decodes with its own context.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The image, or null when a resource cannot be decoded as a bitmap. */
    public Bitmap getBitmap(Context context) {
        return bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), resourceId);
    }
}
