/*
 * Each check asks ContextCompat whether one runtime permission is granted right now and returns a
 * plain boolean, without requesting it.
 */
package com.norvilia.yungo.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Whether the runtime permissions the app works with are granted.
 */
public class Permissions {

    public static boolean getContactPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checked anew on every call, so a permission revoked in settings reads false the next time.
     */
    public static boolean getMicrophonePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
