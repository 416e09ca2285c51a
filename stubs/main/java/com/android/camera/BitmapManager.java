/*
 * Stand-in for com.android.camera.BitmapManager (AOSP Gallery/Camera code that apps copied, not a
 * library): one shared instance that fetches the MediaStore thumbnail of an image or a video.
 */
package com.android.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

public class BitmapManager {

    private static BitmapManager sManager;

    private BitmapManager() {
    }

    public static synchronized BitmapManager instance() {
        if (sManager == null) {
            sManager = new BitmapManager();
        }
        return sManager;
    }

    /** The thumbnail of kind MICRO_KIND or MINI_KIND of the media row origId, or null. */
    public Bitmap getThumbnail(ContentResolver cr, long origId, int kind, BitmapFactory.Options options, boolean isVideo) {
        if (isVideo) {
            return MediaStore.Video.Thumbnails.getThumbnail(cr, origId, kind, options);
        }
        return MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, options);
    }
}
